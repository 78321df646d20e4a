/*
 * Loads rule files in which each line pairs an event condition with a comma-separated list of
 * actions, and runs those actions when the program reports a trigger. Loading reads each
 * registered file and joins continued or braced multi-line actions. It tokenizes both halves,
 * dry-runs every action in test mode, and walks the condition once with the rule's position so
 * that each atom's trigger key is filed in EventsIndex. EventsList, ActionsList, EventsText and
 * EventsFile stay aligned, so one position addresses the same rule in each. At run time eventsExec
 * looks up the trigger key, copies the matching rules under eventsMonitor, evaluates each
 * condition with position -1, and then runs the actions of every match, committing a scratch
 * variable space after each rule. Braced actions run as scripts through per-file engine pairs, one
 * for test runs and one for real runs, and lines declared as functions are stored as script
 * functions under their id instead of as rules.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;

public class events {
    /**
     * Maps an upper-case trigger key, a keyword usually followed by a name (e.g. IO with name
     * kitchen gives IOKITCHEN), to the positions of every rule whose condition mentions that key.
     * eventAtomic fills it during loading and eventsExec reads it. A position appears at most once
     * per key because eventAtomic checks contains before adding.
     */
    final static private Hashtable<String,Vector<Integer>> EventsIndex = new Hashtable<String,Vector<Integer>>();
    /**
     * Tokenized condition of each rule. Element i belongs with element i of ActionsList,
     * EventsText and EventsFile, so every add or remove must touch all four at the same index, or
     * later positions in EventsIndex point at the wrong rule.
     */
    final static private Vector<Vector<Token>> EventsList = new Vector<Vector<Token>>();
    /**
     * For each rule, its actions in order, each action being a token list. A braced script action
     * is a single list holding one type 5 token.
     */
    final static private Vector<Vector<Vector<Token>>> ActionsList = new Vector<Vector<Vector<Token>>>();
    /**
     * Path of the file each rule came from. eventsExec passes it on to actionExec so that script
     * actions find the engine bundle stored under that path in scriptEngines.
     */
    final static private Vector<String> EventsFile = new Vector<String>();
    /**
     * Display form of each rule, '[path:line] condition', used in log messages when a rule matches
     * or its condition throws.
     */
    final static private Vector<String> EventsText = new Vector<String>();
    /**
     * Load errors as {file path, line number text, message}. The list is not aligned with the rule
     * vectors; it is cleared only at the start of a full reload, so eventsErrorsJSONGet can report
     * the entries per file until the next reload.
     */
    final static private Vector<String[]> EventsErrors = new Vector<String[]>();
    /**
     * Files to load, in registration order. It stays null until the first eventsFilesRegister
     * call, which puts events.txt first, so that file is always loaded before folder files.
     */
    static private Vector<File> eventsFiles = null;
    /**
     * Last seen modification time per registered file. New files are stored with -1, which differs
     * from any time lastModified reports for an existing file and from 0 for a missing one, so the
     * next check counts them as changed.
     */
    static private Hashtable<File,Long> eventsFileLastModified = null;
    /**
     * File the loader is reading right now, or null once it has left the load step.
     * eventsFileCheckLoad reads it after a timeout to decide which file stalled.
     */
    static private File eventsFileBeingLoaded = null;
    /**
     * Stalled file chosen for renaming. It is set before the exit thread starts, and that thread
     * renames it after its delay.
     */
    static private File eventsFileUnsafe = null;
    /**
     * Lock held by eventsExec only while it copies index entries and rule parts into local
     * buffers, so condition checks and actions, including nested eventsExec calls from actions,
     * run without holding it.
     */
    private static Object eventsMonitor = new Object();
    /**
     * One ScriptEngineBundle per rule file path, created on the first test run of a script from
     * that file and dropped on every reload. Scripts of one file therefore see what that file's
     * INIT scripts defined globally, but not what other files defined.
     */
    private static Hashtable<String, ScriptEngineBundle> scriptEngines = new Hashtable<String, ScriptEngineBundle>();
    /**
     * Script functions by id. Slot id holds every function registered under that id, in load
     * order. The array has 38 slots, so an id must lie in 0..37.
     */
    static private ScriptFunction[][] scriptFunctions = new ScriptFunction[38][];

    /**
     * Keyword text by type code. The index of each entry equals the constant of the same name
     * below, and trigger keys are built as Keywords[type] followed by a name. Slot 19 is null and
     * has no constant.
     */
    static final String[] Keywords =
            {"CAMERA",  // 0
                    "CAMERACOMMAND", // 1
                    "DAY", // 2
                    "DMX", // 3
                    "DMXSTART", // 4
                    "HSYCOSTART", // 5
                    "IO", // 6
                    "IOSTART", // 7
                    "IR", // 8
                    "NIGHT", // 9
                    "PBX", // 10
                    "SECURITY", // 11
                    "TIME", // 12
                    "USER", // 13
                    "CAMERAREC", // 14
                    "CAMERARECFULL", // 15
                    "COMM", // 16
                    "LOG", // 17
                    "MUSIC", // 18
                    null, // 19
                    "UISET", // 20
                    "WAIT", // 21
                    "SUNAZIMUTH", // 22
                    "SUNELEVATION", // 23
                    "POWER", // 24
                    "LOCATION", // 25
                    "TIMER", // 26
                    "PROGRAMTIMER", // 27
                    "MAIL", // 28
                    "PING", // 29
                    "DATALOGGER", // 30
                    "URL", // 31
                    "AUDIO", // 32
                    "LEAK", // 33
                    "FILELOG", // 34
                    "DATESET", // 35
                    "CAMERAVIEW", // 36
                    "UISESSIONSET", // 37
                    "HAACTIVE", // 38
                    "INIT", // 39
                    "PAGE", // 40
                    "HTTP", // 41
                    "USERTIMERSET", // 42
                    "LOCATIONBEACON", // 43
                    "NLP", // 44
                    "LOGIN", // 45
                    "LOGOUT", // 46
                    "LOCATIONGEO"};  // 47

    /**
     * Type code of a variable atom. It is negative, so it cannot equal a Keywords index, and in
     * registration eventAtomic files such atoms under the variable name alone.
     */
    public final static int $VAR = -2;
    /**
     * Each constant must equal the index of its word in Keywords, since eventAtomic and actionExec
     * build keys with Keywords[type] and compare token keys against these values.
     */
    public final static int CAMERA = 0;
    public final static int CAMERACOMMAND = 1;
    public final static int DAY = 2;
    public final static int DMX = 3;
    public final static int DMXSTART = 4;
    public final static int HSYCOSTART = 5;
    public final static int IO = 6;
    public final static int IOSTART = 7;
    public final static int IR = 8;
    public final static int NIGHT = 9;
    public final static int PBX = 10;
    public final static int SECURITY = 11;
    public final static int TIME = 12;
    public final static int USER = 13;
    public final static int CAMERAREC = 14;
    public final static int CAMERARECFULL = 15;
    public final static int COMM = 16;
    public final static int LOG = 17;
    public final static int MUSIC = 18;
    public final static int UISET = 20;
    public final static int WAIT = 21;
    public final static int SUNAZIMUTH = 22;
    public final static int SUNELEVATION = 23;
    public final static int POWER = 24;
    public final static int LOCATION = 25;
    public final static int TIMER = 26;
    public final static int PROGRAMTIMER = 27;
    public final static int MAIL = 28;
    public final static int PING = 29;
    public final static int DATALOGGER = 30;
    public final static int URL = 31;
    public final static int AUDIO = 32;
    public final static int LEAK = 33;
    public final static int FILELOG = 34;
    public final static int DATESET = 35;
    public final static int CAMERAVIEW = 36;
    public final static int UISESSIONSET = 37;
    public final static int HAACTIVE = 38;
    public final static int INIT = 39;
    public final static int PAGE = 40;
    public final static int HTTP = 41;
    public final static int USERTIMERSET = 42;
    public final static int LOCATIONBEACON = 43;
    public final static int NLP = 44;
    public final static int LOGIN = 45;
    public final static int LOGOUT = 46; 
    public final static int LOCATIONGEO = 47;

    /**
     * Finds the colon that splits condition from actions, skipping colons inside double quotes and
     * inside a $name$ variable reference. State 0 is plain text, 2 is inside quotes and 3 is
     * inside a variable. Example: '$a:b$ = 1 : log = x' returns the index of the colon after 1,
     * because the first colon falls in state 3. Returns -1 when there is no such colon; the caller
     * also rejects 0, so a line starting with ':' is an error.
     */
    private static int indexOfEventActionSeparator(String line) {
        int state = 0;
        try {
            for (int i=0 ; i<line.length() ; i++)
                switch (line.charAt(i)) {
                    case '"':
                        // A quote opens a string from plain text, and in any other state it
                        // returns to plain text, so a quote inside a variable reference also ends
                        // that reference.
                        state = (state == 0) ? 2 : 0;
                        break;
                    case ' ':
                        // A space ends a variable reference, so a lone '$' does not hide the rest
                        // of the line from the search.
                        if (state == 3) state = 0;
                        break;
                    case '$':
                        switch (state) {
                            case 0: state = 3; break;
                            case 3: state = 0; break;
                        }
                        break;
                    case ':':
                        if (state == 0) return i;
                        break;
                }
        } catch (Exception e) {}
        return -1;
    }

    /**
     * Strips a '#' comment from the trimmed line unless the '#' lies inside double quotes, then
     * trims again. Example: 'log = "a#b"  # note' gives 'log = "a#b"'. Quotes toggle with no
     * escape handling, so the result depends only on how many quotes precede the '#'.
     */
    private static String trimComments(String line) {
        String tline = line.trim();
        StringBuffer sb = new StringBuffer();
        int state = 0;
        char c;
        boolean trim = false;
        for (int i=0 ; i<tline.length() && !trim ; i++)
            switch (c = tline.charAt(i)) {
                case '"':
                    sb.append(c);
                    state = (state == 0) ? 2 : 0;
                    break;
                case '#':
                    // Inside quotes the '#' is ordinary text; outside them it sets trim, which
                    // ends the loop and drops the rest of the line.
                    if (state==2) sb.append(c);
                    else trim = true;
                    break;
                default:
                    sb.append(c);
                    break;
            }
        return sb.toString().trim();
    }

    /**
     * Validates one complete rule and appends it to the aligned rule vectors, or records an error
     * entry and leaves them as they were. Actions are tokenized first. A single braced script goes
     * through the script path; any other action list is dry-run action by action before the
     * condition is tokenized and registered. A condition equal to 'init', ignoring case, passes
     * INIT as the trigger key to the dry run.
     */
    private static void addLine(String eventText, String actions, String filename, int linenumber) throws Exception {
        Vector<Token> event = null;
        Vector<Vector<Token>> action = null;
        boolean actionerror = false;
        // A null or empty list means the action text did not tokenize, e.g. a quote directly after
        // a word or an unclosed quote, or the text was blank.
        action = actionTokenizer(actions);
        if (action == null || action.isEmpty()) {
            raldabex.errorLog("Error reading " + filename + ": action format error, line: " + linenumber + " [" + actions + "]");
            EventsErrors.add(new String[] {filename, Integer.toString(linenumber), "action format error: " + actions});
            return;
        }
        // actionTokenizer produces type 5 only for text that starts with '{' and ends with '}',
        // and then as the sole action, so checking the first token of the first action is enough.
        if (action.elementAt(0).elementAt(0).type == 5) { // IS A SCRIPT
            // A condition of the exact form 'function name(a, b)' turns the line into a script
            // function instead of a rule; any other condition gives null and the script becomes
            // the rule's action.
            ScriptFunction function = scriptFunctionParser(filename, linenumber, eventText, actions);
            if (function == null) { // NOT A JS FUNCTION
                // The rule is appended before its condition is walked, because eventAtomic records
                // the new last position, EventsList.size()-1, under each key. A null token list
                // from a malformed condition makes eventCondition throw, which the catch below
                // turns into an error entry.
                event = eventTokenizer(eventText);
                EventsList.add(event);
                ActionsList.add(action);
                EventsText.add(new StringBuilder().append('[').append(filename).append(':').append(linenumber).append("] ").append(eventText).toString());
                EventsFile.add(filename);
                // A position other than -1 puts eventCondition in registration mode: atoms are not
                // evaluated but filed under their trigger keys, and an atom whose key cannot be
                // built throws.
                try {eventCondition(null, 0, 0, null, event, EventsList.size()-1);}
                catch (Exception e) {
                    if (!EventsList.isEmpty()) {
                        // Undo the append: index entries for the last position are removed first,
                        // then that slot is dropped from all four aligned vectors, which leaves
                        // positions of earlier rules unchanged.
                        int pointer = EventsList.size()-1;
                        eventsIndexRemove(pointer);
                        EventsList.remove(pointer);
                        ActionsList.remove(pointer);
                        EventsText.remove(pointer);
                        EventsFile.remove(pointer);
                    }
                    raldabex.errorLog("Error reading " + filename + ": event format error, line: " + linenumber + " [" + eventText + "]");
                    EventsErrors.add(new String[] {filename, Integer.toString(linenumber), "event format error: " + eventText});
                    return;
                }
                // The script is test-run only after the condition has been registered, so a
                // failing script removes a rule that is already indexed. For a script error
                // actionExec has already logged and recorded the message, so this branch only
                // removes the rule.
                if (!actionExec(null,action.elementAt(0), true, null, eventText.equalsIgnoreCase("init") ? "INIT":null,null, filename, linenumber)) {
                    if (!EventsList.isEmpty()) {  // REMOVE BAD EVENT
                        int pointer = EventsList.size()-1;
                        eventsIndexRemove(pointer);
                        EventsList.remove(pointer);
                        ActionsList.remove(pointer);
                        EventsText.remove(pointer);
                        EventsFile.remove(pointer);
                    }
                }
            } else { // A JS FUNCTION
                try {
                    // The body is test-run once with every parameter bound to an empty string. A
                    // script error makes scriptFunctionExec log it and throw, which skips storing
                    // and registering the function; the empty catch adds nothing more.
                    String[] p = new String[function.params.length];
                    String empty = new String();
                    for (int i = 0; i < p.length; i++) p[i] = empty;
                    scriptFunctionExec(function, true, null, p);
                    scriptFunctionAdd(function.id, function);
                    userCode.registerEventsCallbackScript(function.id);
                } catch (Exception e) {
                }    
            }
        } else { // NOT A SCRIPT
            // Dry-run each action in test mode, stopping at the first failure; one bad action
            // rejects the whole line and nothing is added.
            for (int a=0 ; a<action.size() && !actionerror ; a++)
                actionerror = !actionExec(null,action.elementAt(a), true, null,eventText.equalsIgnoreCase("init") ? "INIT":null,null, filename, linenumber);
            if (actionerror) {
                raldabex.errorLog("Error reading " + filename + ": action format error, line: " + linenumber + " [" + actions + "]");
                EventsErrors.add(new String[] {filename, Integer.toString(linenumber), "action format error: " + actions});
            } else {
                // Unlike the script branch, the rule is appended only after every action passed,
                // so here only a bad condition needs the undo below.
                event = eventTokenizer(eventText);
                EventsList.add(event);
                ActionsList.add(action);
                EventsText.add(new StringBuilder().append('[').append(filename).append(':').append(linenumber).append("] ").append(eventText).toString());
                EventsFile.add(filename);
                try {eventCondition(null, 0, 0, null, event, EventsList.size()-1);}
                catch (Exception e) {
                    if (!EventsList.isEmpty()) { // REMOVE BAD EVENT
                        int pointer = EventsList.size()-1;
                        eventsIndexRemove(pointer);
                        EventsList.remove(pointer);
                        ActionsList.remove(pointer);
                        EventsText.remove(pointer);
                        EventsFile.remove(pointer);
                    }
                    raldabex.errorLog("Error reading " + filename + ": event format error, line: " + linenumber + " [" + eventText + "]");
                    EventsErrors.add(new String[] {filename, Integer.toString(linenumber), "event format error: " + eventText});
                }
            }
        }
    }

    /**
     * Drops one position from every key's list. Integer.valueOf makes Vector.remove match by
     * value; an int argument would remove by index instead. Callers in this class pass only the
     * last position, so no other positions need shifting.
     */
    private static void eventsIndexRemove(int position) {
        for (Vector<Integer> positions : EventsIndex.values()) positions.remove(Integer.valueOf(position));
    }

    /**
     * Adds newly found rule files to eventsFiles without ever removing vanished ones: events.txt
     * in the working directory, each .txt file in the events folder, and for every plugin folder
     * its events.txt and the .txt files in its events folder. Names starting with '~' or '.' and
     * names ending in _unsafe.txt are skipped, which keeps a file renamed by unsafeFile out of the
     * list. Each new file gets -1 as last-modified so the next check reloads. The method is
     * synchronized, so concurrent calls run one at a time.
     */
    static synchronized void eventsFilesRegister() {
        File f;
        try {
            // events.txt is added only on the first call, which also creates both collections. It
            // is added even when it does not exist; the loader skips a missing file.
            if (eventsFiles==null) {
                eventsFiles = new Vector<File>();
                eventsFileLastModified = new Hashtable<File,Long>();
                f = new File("events.txt");
                eventsFiles.add(f);
                eventsFileLastModified.put(f,-1L);
            }
            f = new File("events");
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                // listFiles gives no defined order, so the order of files within one folder
                // follows whatever the file system returns.
                for (int i=0 ; i<children.length ; i++) {
                    f = children[i];
                    String name = f.getName();
                    if (f.isFile() && !name.startsWith("~") && !name.startsWith(".") && name.endsWith(".txt") &&
                            !name.endsWith("_unsafe.txt") && !eventsFileLastModified.containsKey(f)) {
                        eventsFiles.add(f);
                        eventsFileLastModified.put(f,-1L);
                    }
                }
            }
            f = new File("plugins");
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                for (int i=0 ; i<children.length ; i++) {
                    if (children[i].isDirectory()) {
                        f = new File(children[i],"events.txt");
                        if (f.isFile() && !eventsFileLastModified.containsKey(f)) {
                            eventsFiles.add(f);
                            eventsFileLastModified.put(f,-1L); 
                        }  
                        f = new File(children[i],"events");
                        if (f.isDirectory()) {
                            File[] pluginChildren = f.listFiles();
                            for (int j=0 ; j<pluginChildren.length ; j++) {
                                f = pluginChildren[j];
                                String name = f.getName();
                                if (f.isFile() && !name.startsWith("~") && !name.startsWith(".") && name.endsWith(".txt") &&
                                        !name.endsWith("_unsafe.txt") && !eventsFileLastModified.containsKey(f)) {
                                    eventsFiles.add(f);
                                    eventsFileLastModified.put(f,-1L);
                                }
                            }
                        }
                    }
                }                
            }
        } catch (Exception e) {raldabex.errorLog("Events registration failed");}
    }

    /**
     * Runs the check-and-reload on a separate thread and waits at most
     * Configuration.eventsLoadTimeout ms for it. If the thread is still running while a file is
     * being read, the load counts as stalled: that file is chosen for renaming to its _unsafe
     * name, the loader thread is stopped, an error entry is filed, and an exit thread is started.
     * Other exceptions are ignored.
     */
    public static void eventsFileCheckLoad() {
        Thread t;
        Runnable r = new Runnable() {public void run() {eventsFileCheckLoadInternal();}};
        // Started only after a stall: waits 20 s, renames the stalled file, then sets
        // SystemState.exitRequest. The rename sits inside the try and the exit request does not,
        // so a failed rename still leads to the exit request.
        Runnable exit = new Runnable() {public void run() {
            try {
                Thread.sleep(20000);
                eventsFileUnsafe.renameTo(unsafeFile(eventsFileUnsafe));
            } catch (Exception e) {}
            SystemState.exitRequest = true;
        }};
        try {
            t = new Thread(r);
            t.start();
            // join returns after the timeout even if loading goes on; a timeout of 0 makes it wait
            // without limit.
            t.join(Configuration.eventsLoadTimeout);
            // A null eventsFileBeingLoaded means the loader already left the load step, so nothing
            // is renamed even if the thread is still alive.
            if (t.isAlive() && eventsFileBeingLoaded!=null) {
                eventsFileUnsafe = eventsFileBeingLoaded;
                File unsafe = unsafeFile(eventsFileBeingLoaded);
                raldabex.messageLog("UNRECOVERABLE ERROR: " + eventsFileBeingLoaded.getPath() +
                        " file reload timeout. " +
                        eventsFileBeingLoaded.getName() +
                        " renamed to " + unsafe.getName());
                t.stop();
                // The entry is filed under the name events.txt with line 'unknown', so
                // eventsErrorsJSONGet with a null or 'events.txt' name reports it whichever file
                // stalled.
                EventsErrors.add(new String[] {"events.txt", "unknown",
                        "UNRECOVERABLE ERROR: " + eventsFileBeingLoaded.getPath() +
                                " file reload timeout. " +
                                eventsFileBeingLoaded.getName() +
                                " renamed to " + unsafe.getName() +
                                " - RALDABEX will restart now"
                });
                // The exit thread is not joined, so this method returns at once and the rename
                // happens later.
                t = new Thread(exit);
                t.start();
            }
        } catch (Exception e) {}
    }

    /**
     * Builds the renamed path in the same folder: the last '.txt' in the name becomes
     * '_unsafe.txt', or '_unsafe' is appended when there is none. Example: rules.txt becomes
     * rules_unsafe.txt, which eventsFilesRegister then skips. For a bare name the parent is null,
     * and File then resolves the new name in the working directory.
     */
    private static File unsafeFile(File f) throws Exception {
        String name = f.getName();
        int i = name.lastIndexOf(".txt");
        name = (i==-1) ? name + "_unsafe" : name.substring(0,i) + "_unsafe.txt";
        return new File(f.getParentFile(),name);
    }

    /**
     * Reloads every rule file when any registered file's modification time differs from the stored
     * one. It returns 1 after a reload, 0 when nothing changed and -1 when reading failed. A
     * reload clears all rule vectors, the error list, the engines and the script functions, then
     * parses every file in order, so rules from unchanged files are rebuilt too. After the last
     * file it fires the INIT trigger.
     */
    private static int eventsFileCheckLoadInternal() {
        BufferedReader fis = null;
        String fl = null;
        File file;
        boolean reload = false;
        boolean multilineaction = false;
        int scriptindentlevel = 0;
        StringBuffer actionbuffer = null;
        String eventstring = null;
        String actionstring = null;
        int line = 0, eventsline = 0;
        long t;
        Long ts;
        eventsFilesRegister();
        // Every file's time is stored even after the first change is seen, so the next check
        // compares against this pass.
        for (int i=0 ; i<eventsFiles.size() ; i++) {
            file = eventsFiles.get(i);
            t = file.lastModified();
            ts = eventsFileLastModified.get(file);
            // A missing file reports 0 from lastModified, so a file that disappears also counts as
            // a change and causes a reload.
            if (ts==null || t!=ts) {
                reload = true;
                eventsFileLastModified.put(file, t);
            }
        }
        if (reload) {
            // A full reload starts from nothing. Clearing the engines and script functions means
            // INIT scripts and function test runs happen again for every file.
            EventsList.clear();
            ActionsList.clear();
            EventsIndex.clear();
            EventsText.clear();
            EventsFile.clear();
            EventsErrors.clear();
            scriptEngines.clear();
            scriptFunctionClear();
            for (int i=0 ; i<eventsFiles.size() ; i++) {
                file = eventsFiles.get(i);
                // Set before opening, so a stall on this file is blamed on it by
                // eventsFileCheckLoad.
                eventsFileBeingLoaded = file;
                try {
                    // Files are read as UTF-8, line by line. line counts physical lines, while
                    // eventsline keeps the line where the current rule began, so errors and script
                    // line offsets point to the rule's first line.
                    fis = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
                    line = 0;
                    eventsline = 0;
                    while ((fl=fis.readLine())!=null) {
                        line++;
                        // Comments and surrounding blanks are removed first, so a line holding
                        // only a comment counts as empty.
                        fl = trimComments(fl);
                        if (fl.length()>0) {
                            // Continuation mode: after a rule whose action text ended with ',' or
                            // was empty, following lines are appended with no separator until one
                            // does not end in ','. Example: 'io a : io b = on,' then 'io c = off'
                            // gives the action text 'io b = on,io c = off'.
                            if (multilineaction) {
                                actionbuffer.append(fl);
                                if (!fl.endsWith(",")) {
                                    multilineaction = false;
                                    addLine(eventstring,actionbuffer.toString(),file.getPath(), eventsline);
                                }
                            } else {
                                // Script mode: a braced action whose braces did not balance on its
                                // first line collects further lines joined by newlines, adding
                                // each line's brace balance, until the depth returns to 0.
                                // Newlines are kept so script line numbers map back to file lines.
                                if (scriptindentlevel > 0) {
                                    actionbuffer.append('\n');
                                    actionbuffer.append(fl);
                                    scriptindentlevel += scriptCodeIndentCounter(fl);
                                    if (scriptindentlevel == 0) {
                                        // Depth 0 with a last line not ending in '}' means text
                                        // followed the closing brace, e.g. '} x', which
                                        // actionTokenizer would not treat as a script, so the rule
                                        // is dropped with an error.
                                        if (fl.endsWith("}"))
                                            addLine(eventstring,actionbuffer.toString(),file.getPath(), eventsline);
                                        else {
                                            raldabex.errorLog("Error reading " + file.getPath() + ": action script incomplete, line: " + line);
                                            EventsErrors.add(new String[] {file.getPath(), Integer.toString(line), "action script incomplete"});
                                        }
                                    }
                                } else {
                                    // A line seen outside both modes starts a new rule; its number
                                    // is kept for every message about that rule.
                                    eventsline = line;
                                    int sep = indexOfEventActionSeparator(fl);
                                    // sep > 0 also rejects a line beginning with ':', which has no
                                    // condition.
                                    if (sep > 0) {
                                        eventstring = fl.substring(0,sep).trim();
                                        actionstring = fl.substring(sep+1).trim();
                                        // A trailing comma or an empty action means the actions
                                        // continue on the next lines.
                                        if (actionstring.endsWith(",") || actionstring.length() == 0) {
                                            actionbuffer = new StringBuffer(actionstring);
                                            multilineaction = true;
                                        } else {
                                            // A '{' starts a script; depth 0 after the first line
                                            // means the whole script is on this line.
                                            if (actionstring.startsWith("{")) {
                                                scriptindentlevel = scriptCodeIndentCounter(actionstring);
                                                if (scriptindentlevel==0) addLine(eventstring,actionstring,file.getPath(), eventsline);
                                                else
                                                    actionbuffer = new StringBuffer(actionstring);
                                            } else addLine(eventstring,actionstring,file.getPath(), eventsline);
                                        }
                                    } else {
                                        raldabex.errorLog("Error reading " + file.getPath() + ": missing event : action separator, line: " + eventsline + " [" + fl + "]");
                                        EventsErrors.add(new String[] {file.getPath(), Integer.toString(eventsline), "missing event : action separator: " + fl});
                                    }
                                }
                            }
                        } else if (scriptindentlevel > 0) actionbuffer.append('\n');
                    }
                    // End of file inside a pending rule: the rule is dropped with an error and
                    // both modes are reset, so the next file starts clean.
                    if (multilineaction || scriptindentlevel > 0) {
                        raldabex.errorLog("Error reading " + file.getPath() + ": action incomplete, line: " + line);
                        EventsErrors.add(new String[] {file.getPath(), Integer.toString(line), "action incomplete"});
                        multilineaction = false;
                        scriptindentlevel = 0;
                    }
                    raldabex.messageLog("ALERT: " + file.getPath()+ " file reloaded");
                } catch (FileNotFoundException e) { // missing files are skipped
                } catch (Exception e) {
                    // Any other failure, such as a runtime exception from addLine or a read error,
                    // discards every rule loaded so far, including those from earlier files, and
                    // returns -1 without firing INIT. The error list is kept, so the failure entry
                    // stays readable. The stored modification times were already updated, so later
                    // checks do not retry until a file changes again.
                    EventsList.clear();
                    ActionsList.clear();
                    EventsIndex.clear();
                    EventsText.clear();
                    EventsFile.clear();
                    scriptEngines.clear();
                    scriptFunctionClear();
                    // fl is null when the failure happened before any line of this file was read,
                    // so no line text is added to the message.
                    if (fl==null) {
                        raldabex.errorLog("Error reading " + file.getPath() + ": unrecoverable error, line: " + line);
                        EventsErrors.add(new String[] {file.getPath(), Integer.toString(line), "unrecoverable error"});
                    } else {
                        raldabex.errorLog("Error reading " + file.getPath() + ": unrecoverable error, line: " + line + " [" + fl + "]");
                        EventsErrors.add(new String[] {file.getPath(), Integer.toString(line), "unrecoverable error: " + fl});
                    }
                    eventsFileBeingLoaded = null;
                    return -1;
                } finally {
                    // fis is still null when opening failed; the resulting exception from close is
                    // ignored.
                    try {fis.close();} catch (Exception e) {}
                }
            }
            // INIT fires only after every file has loaded. Rules filed under the key INIT run
            // here, while INIT script actions are skipped at run time because they already ran
            // during loading.
            eventsExec("INIT",0,0,null);
            SystemState.haFilesChangeNotify();
            eventsFileBeingLoaded = null;
            return 1;
        }
        eventsFileBeingLoaded = null;
        return 0;
    }

    /**
     * Returns the load errors recorded for one file as JSON:
     * {"timestamp":T,"errors":[["line","message"],...]}, where T is the stored modification time.
     * A null name means events.txt, and the name must equal the path the file was registered with,
     * as File.getPath gives it, e.g. events/a.txt, since it is matched both against the File key
     * and the stored path text. An unknown file, or any exception, gives {"errors":[]} without a
     * timestamp.
     */
    public static String eventsErrorsJSONGet(String filename) {
        StringBuffer retJSON = new StringBuffer("{\"timestamp\":");
        Long ts;
        String[] e;
        boolean errors = false;
        try {
            if (filename==null) filename = "events.txt";
            ts = eventsFileLastModified.get(new File(filename));
            if (ts==null) return "{\"errors\":[]}";
            retJSON.append(ts);
            retJSON.append(",\"errors\":[");
            for (int i=0 ; i<EventsErrors.size() ; i++) {
                e = EventsErrors.get(i);
                if (filename.equals(e[0])) {
                    if (errors) retJSON.append(',');
                    else errors = true;
                    retJSON.append("[\"");
                    retJSON.append(e[1]);
                    retJSON.append("\",\"");
                    // Messages are URL-encoded, which also turns quotes and backslashes into %
                    // escapes so they cannot break the JSON string; the line number text is
                    // inserted as it is.
                    retJSON.append(URLEncoder.encode(e[2],"UTF-8"));
                    retJSON.append("\"]");
                }
            }
            retJSON.append("]}");
            return retJSON.toString();
        } catch (Exception ex) {return "{\"errors\":[]}";}
    }

    /**
     * Fires one trigger. The key is upper-cased and looked up in EventsIndex; state1, state2 and
     * state3 carry the trigger's values in whatever form each atom type reads, e.g. a level in
     * state1 or text in state3. Returns 1 if at least one rule's condition held, 0 if none did,
     * and -1 if a condition threw, in which case no action runs at all, not even for rules that
     * had already matched.
     */
    public static int eventsExec(String eventkey, int state1, int state2, String state3) {
        final String KEY = eventkey.toUpperCase();
        final String STATE3 = (state3==null) ? null : state3.toUpperCase();
        Vector<Vector<Token>> eventsbuffer = new Vector<Vector<Token>>();
        Vector<Vector<Vector<Token>>> actionsbuffer = new Vector<Vector<Vector<Token>>>();
        Vector<String> filenamebuffer = new Vector<String>();
        Vector<Vector<Token>> execbuffer = new Vector<Vector<Token>>();
        Vector<String> execfilenamebuffer = new Vector<String>();
        Vector<Integer> indexbuffer = new Vector<Integer>();
        boolean matchedcondition = false;
        int x=0, j=0;
        Vector<Token> eventTokens;
        Vector<Vector<Token>> actions;
        Vector<Integer> index;

        Thread currentThread = Thread.currentThread();
        String currentThreadName = currentThread.getName();
        try {
            // The thread name gets a suffix naming the trigger while rules run, and the finally
            // block restores it even on an early return.
            currentThread.setName(currentThreadName+"-events-"+eventkey.toLowerCase());
            // Copy references to the rule parts of the listed positions while holding the monitor;
            // evaluation and actions then work from these buffers without the lock.
            synchronized (eventsMonitor) {
                index = EventsIndex.get(KEY);
                if (index!=null) {
                    for (j=0 ; j<index.size() ; j++) {
                        x = index.elementAt(j);
                        // A position past the end of the vectors throws and is skipped without a
                        // message.
                        try {
                            eventTokens = EventsList.elementAt(x);
                            actions = ActionsList.elementAt(x);
                            eventsbuffer.add(eventTokens);
                            actionsbuffer.add(actions);
                            filenamebuffer.add(EventsFile.elementAt(x));
                            indexbuffer.add(x);
                        } catch (Exception e) {}
                    }
                }
            }
            // All conditions are evaluated before any action runs, so actions of an earlier rule
            // cannot change whether a later rule of the same trigger matches.
            for (int i=0 ; i<eventsbuffer.size() ; i++) {
                String filename = filenamebuffer.elementAt(i);
                try {
                    eventTokens = eventsbuffer.elementAt(i);
                    // Position -1 selects evaluation mode in eventCondition and eventAtomic.
                    if (eventCondition(KEY,state1,state2,STATE3,eventTokens, -1)) {
                        matchedcondition = true;
                        actions = actionsbuffer.elementAt(i);
                        // With user logging on, each matching rule is logged by its '[path:line]
                        // condition' text.
                        if (Configuration.userLog) raldabex.messageLog("EVENTS: " + EventsText.elementAt(indexbuffer.elementAt(i)));
                        // CALLING EVENT ACTIONS
                        for (int a=0 ; a<actions.size() ; a++) {
                            execbuffer.add(actions.elementAt(a));
                            execfilenamebuffer.add(filename);
                        }
                        // A null entry marks the end of one rule's actions and is the signal to
                        // commit that rule's variable changes.
                        execbuffer.add(null);
                        execfilenamebuffer.add(null);
                    }
                } catch (Exception e) {
                    StringBuffer sb = new StringBuffer("EVENTS EXCEPTION: ");
                    sb.append(EventsText.elementAt(indexbuffer.elementAt(i)));
                    sb.append(" [");
                    sb.append(e.getLocalizedMessage());
                    sb.append(']');
                    raldabex.errorLog(sb.toString());
                    return -1;
                }
            }
            // Actions receive alternateSpace for variable reads and writes. At each rule's null
            // marker it is passed to SystemState.varCommit and then emptied, so every rule's
            // variable changes are committed as one batch before the next rule's actions run.
            Hashtable<String, String> alternateSpace = new Hashtable<String,String>();
            for (j=0 ; j<execbuffer.size() ; j++) {
                Vector<Token> exec = execbuffer.elementAt(j);
                if (exec!=null) {
                    // Scripts receive state3 as trigger value when it is present, otherwise state1
                    // as text; line number 0 is passed because run-time errors are not reported
                    // per line.
                    actionExec(alternateSpace,exec, false, null, KEY, (STATE3==null) ? Integer.toString(state1) : STATE3, execfilenamebuffer.elementAt(j), 0);
                }
                else {
                    SystemState.varCommit(alternateSpace);
                    alternateSpace.clear();
                }
            }
            return matchedcondition?1:0;
        } finally {currentThread.setName(currentThreadName);}
    }

    /**
     * Same as the four-argument eventsExec, except that session is passed to every action, so
     * UISESSIONSET and the sessionId seen by scripts get it; the four-argument form passes null.
     */
    public static int eventsExec(String eventkey, int state1, int state2, String state3, String session) {
        final String KEY = eventkey.toUpperCase();
        final String STATE3 = (state3==null) ? null : state3.toUpperCase();
        Vector<Vector<Token>> eventsbuffer = new Vector<Vector<Token>>();
        Vector<Vector<Vector<Token>>> actionsbuffer = new Vector<Vector<Vector<Token>>>();
        Vector<String> filenamebuffer = new Vector<String>();
        Vector<Vector<Token>> execbuffer = new Vector<Vector<Token>>();
        Vector<String> execfilenamebuffer = new Vector<String>();
        Vector<Integer> indexbuffer = new Vector<Integer>();
        boolean matchedcondition = false;
        int x=0, j=0;
        Vector<Token> eventTokens;
        Vector<Vector<Token>> actions;
        Vector<Integer> index;

        Thread currentThread = Thread.currentThread();
        String currentThreadName = currentThread.getName();
        try {
            currentThread.setName(currentThreadName+"-events-"+eventkey.toLowerCase());
            synchronized (eventsMonitor) {
                index = EventsIndex.get(KEY);
                if (index!=null) {
                    for (j=0 ; j<index.size() ; j++) {
                        x = index.elementAt(j);
                        try {
                            eventTokens = EventsList.elementAt(x);
                            actions = ActionsList.elementAt(x);
                            eventsbuffer.add(eventTokens);
                            actionsbuffer.add(actions);
                            filenamebuffer.add(EventsFile.elementAt(x));
                            indexbuffer.add(x);
                        } catch (Exception e) {}
                    }
                }
            }
            for (int i=0 ; i<eventsbuffer.size() ; i++) {
                String filename = filenamebuffer.elementAt(i);
                try {
                    eventTokens = eventsbuffer.elementAt(i);
                    if (eventCondition(KEY,state1,state2,STATE3,eventTokens, -1)) {
                        matchedcondition = true;
                        actions = actionsbuffer.elementAt(i);
                        if (Configuration.userLog) raldabex.messageLog("EVENTS: " + EventsText.elementAt(indexbuffer.elementAt(i)));
                        // CALLING EVENT ACTIONS
                        for (int a=0 ; a<actions.size() ; a++) {
                            execbuffer.add(actions.elementAt(a));
                            execfilenamebuffer.add(filename);
                        }
                        execbuffer.add(null);
                        execfilenamebuffer.add(null);
                    }
                } catch (Exception e) {
                    StringBuffer sb = new StringBuffer("EVENTS EXCEPTION: ");
                    sb.append(EventsText.elementAt(indexbuffer.elementAt(i)));
                    sb.append(" [");
                    sb.append(e.getLocalizedMessage());
                    sb.append(']');
                    raldabex.errorLog(sb.toString());
                    return -1;
                }
            }
            Hashtable<String, String> alternateSpace = new Hashtable<String,String>();
            for (j=0 ; j<execbuffer.size() ; j++) {
                Vector<Token> exec = execbuffer.elementAt(j);
                if (exec!=null) {
                    // The only difference from the other overload: session is passed where the
                    // other passes null.
                    actionExec(alternateSpace,exec, false, session, KEY, (STATE3==null) ? Integer.toString(state1) : STATE3, execfilenamebuffer.elementAt(j), 0);
                }
                else {
                    SystemState.varCommit(alternateSpace);
                    alternateSpace.clear();
                }
            }
            return matchedcondition?1:0;
        } finally {currentThread.setName(currentThreadName);}
    }

    /**
     * Runs every function stored under an id, in load order, with the same parameters and returns
     * the first non-null result; later functions still run and their results are discarded. A slot
     * with nothing stored is null, so its length lookup throws NullPointerException.
     */
    static Object scriptFunctionExec(int functionid, boolean test, String session, Object[] params) throws Exception {
        Object r;
        Object retvalue = null;
        for (int i=0 ; i<scriptFunctions[functionid].length ; i++) {
            r = scriptFunctionExec(scriptFunctions[functionid][i], test, session, params);
            if (r != null && retvalue == null) retvalue = r;
        }
        return retvalue; // first non-null result wins
    }

    /**
     * Evaluates a function body inside a wrapper function in the engine bundle of the function's
     * file, with sessionId and each named parameter bound in fresh bindings. With test true it
     * uses the test engine, creating the bundle if the file has none, logs script errors with file
     * line numbers and rethrows them. With test false it uses the run engine, logs errors only
     * when user or verbose logging is on, and returns null; the bundle must already exist then, or
     * a NullPointerException escapes.
     */
    static Object scriptFunctionExec(ScriptFunction function, boolean test, String session, Object[] params) throws Exception {
        Bindings b;
        int i;
        ScriptEngineBundle bundle = scriptEngines.get(function.filename);
        if (test) {
            // A new bundle loads scriptFunctions.js into both engines and makes each engine's own
            // scope its global scope, so code loaded there stays visible to every later evaluation
            // with fresh bindings. __run is '1' in the run engine and '0' in the test engine. The
            // test engine also defines sessionId, triggerKey and triggerValue as null globally, so
            // scripts reading them still find the names during a dry run.
            if (bundle==null) { //ADD ENGINE CODE BEFORE TEST RUN
                bundle = new ScriptEngineBundle();
                scriptEngines.put(function.filename, bundle);
                bundle.engine.eval(new String(new RaldabexFile("scriptFunctions.js",null).getBytes())); //* CODE
                bundle.engine.setBindings(bundle.engine.getBindings(ScriptContext.ENGINE_SCOPE),ScriptContext.GLOBAL_SCOPE); //* BINDING
                bundle.engine.put("__run","1"); //* BINDING
                bundle.engineTest.eval(new String(new RaldabexFile("scriptFunctions.js",null).getBytes())); //* CODE
                bundle.engineTest.setBindings(bundle.engineTest.getBindings(ScriptContext.ENGINE_SCOPE),ScriptContext.GLOBAL_SCOPE); //* BINDING
                bundle.engineTest.put("__run","0"); //* BINDING
                bundle.engineTest.put("sessionId",null); //* BINDING
                bundle.engineTest.put("triggerKey",null); //* BINDING
                bundle.engineTest.put("triggerValue",null); //* BINDING
            }
            try {
                b = bundle.engineTest.createBindings();
                b.put("sessionId",session);
                for (i=0 ; i<function.params.length ; i++) b.put(function.params[i],params[i]);
                // The body, which brings its own braces, becomes the body of __$wrapper$__, so a
                // 'return' in it gives the eval result. Example: body '{ return a; }' with a bound
                // to '' evaluates to ''.
                return bundle.engineTest.eval(new StringBuilder().append("function __$wrapper$__() ").append(function.body).append("; __$wrapper$__();").toString(),b); //* CODE   
            } catch (ScriptException e) {
                String message = e.getMessage();
                try {
                    // The engine message is cut to the text between its first ':' and its last
                    // '(', dropping the prefix and the trailing position. Example: 'X: bad token
                    // (at 1)' gives 'bad token'. If the cut fails, the message becomes 'Script
                    // error.'.
                    i=message.lastIndexOf('(');
                    if (i>0) message=message.substring(message.indexOf(':') + 1, i).trim();
                    else message = message.substring(message.indexOf(':')+1).trim();
                } catch (Exception ex) {message="Script error.";}
                int line = e.getLineNumber();
                raldabex.errorLog("Error reading " + function.filename + ": action script error, line: " + (function.line+line-1) + " [" + message + "]");
                EventsErrors.add(new String[] {function.filename, Integer.toString(function.line+line-1), "action script error: " + message});
                // Rethrown so that addLine's catch skips storing the function.
                throw new Exception(e);   // REMOVE BAD EVENT
            }
        }
        try {
            // The run engine has no null globals for sessionId and the trigger names. A
            // ScriptException here is not rethrown; it returns null, the same as a script that
            // returns nothing.
            b = bundle.engine.createBindings();
            b.put("sessionId",session);
            for (i=0 ; i<function.params.length ; i++) b.put(function.params[i],params[i]);
            return bundle.engine.eval(new StringBuilder().append("function __$wrapper$__() ").append(function.body).append("; __$wrapper$__();").toString(),b); //* CODE   
        } catch (ScriptException e) {
            if (Configuration.userLog || Configuration.verboseLog) {
                String message = e.getMessage();
                try {
                    i=message.lastIndexOf('(');
                    if (i>0) message=message.substring(message.indexOf(':') + 1, i).trim();
                    else message = message.substring(message.indexOf(':')+1).trim();
                } catch (Exception ex) {message="Script error.";}
                raldabex.errorLog("EVENTS: run-time script error: " + message);
            }
            return null;           
        }
    }

    private static int scriptCodeIndentCounter(String code) {
        int state = 0;
        int level = 0;
        boolean escape = false;
        boolean comment = false;
        boolean commentoneline = false;
        boolean slash = false;
        boolean star = false;

        char c;
        for (int i=0 ; i<code.length() ; i++)
            switch (c = code.charAt(i)) {
                case '\n':
                    if (commentoneline) {
                        commentoneline = false;
                        comment = false;
                    }
                    slash = false;
                    break;
                case '\'':
                    if (!comment) {   
                        if (escape) escape = false;
                        else { 
                            if (state == 0) state = 1;
                            else {
                                if (state == 1) state = 0;
                            }
                        }
                    }
                    slash = false;
                    break;
                case '"':
                    if (!comment) {
                        if (escape) escape = false;
                        else { 
                            if (state == 0) state = 2;
                            else {
                                if (state == 2) state = 0;
                            }
                        }
                    }
                    slash = false;
                    break;
                case '/':
                    // Inside a block comment, a '/' after a '*' seen in that comment closes it;
                    // outside comments, two slashes in a row start a line comment. Slashes inside
                    // strings are ignored.
                    if (!commentoneline && state==0) {
                        if (comment) {
                            if (star) {
                                comment = false;
                                star = false;
                            }
                        } else {
                            if (slash) {
                                slash = false;
                                commentoneline = true;
                                comment = true;
                            } else slash = true;
                        }
                    }
                    break;
                case '*':
                    // A '*' right after a '/' outside a comment opens a block comment; inside a
                    // block comment it arms the close.
                    if (!commentoneline) {
                        if (comment) star = true;
                        else {
                            if (slash) comment = true;
                            commentoneline = false;
                        }
                    }
                    slash = false;
                    break;
                case '{':
                    if (!comment) {
                        escape = false;
                        if (state==0) level++;
                    }
                    slash = false;
                    break;
                case '}':
                    if (!comment) {
                        escape = false;
                        if (state==0) level--;
                    }
                    slash = false;
                    break; 
                // A backslash matters only inside a string, where two in a row cancel each other.
                case '\\':
                    if (!comment) {
                        if (state!=0) escape = !escape;
                    }
                    slash = false;
                    break;
                default:
                    escape = false;
                    slash = false;
                    break;
            }
        return level;
    }

    /**
     * Accepts a condition of the exact form 'function name(p1, p2, ...)'. There must be exactly
     * one space between the word and the name, a single '(' and a single ')' as the last
     * character. 'function' is matched ignoring case, and the name is lower-cased. Each parameter
     * must be an identifier; '()' gives no parameters. Any other shape, including an empty
     * parameter as in 'f(a,,b)', returns null, which makes addLine treat the line as an ordinary
     * rule.
     */
    private static ScriptFunction scriptFunctionParser(String filename, int line, String text, String body) {
        int paramopenidx;
        int paramcloseidx;
        try {
            text = text.trim();
            paramopenidx = text.indexOf('(');
            paramcloseidx = text.indexOf(')');
            // indexOf finds the first ')', so requiring it to be the last character also rules out
            // a second ')'. Example: 'function Alarm(zone, level)' gives the name alarm and the
            // parameters zone and level.
            if (paramopenidx==-1 || paramcloseidx!=text.length()-1 || paramopenidx>paramcloseidx || text.indexOf('(',paramopenidx+1)!=-1) return null;
            String[] fn = text.substring(0,paramopenidx).split(" ");
            if (fn.length!=2) return null;
            if (!fn[0].trim().equalsIgnoreCase("function")) return null;
            String function = fn[1].trim().toLowerCase();
            String[] params = text.substring(paramopenidx+1,paramcloseidx).split(",");
            if (params.length!=1 || params[0].length()!=0) {
                for (int i=0 ; i<params.length ; i++) {
                    String param = params[i].trim();
                    if (param.length()==0) return null;
                    // The first character must be '_', '$' or a letter; the rest may be '$' or
                    // word characters, so 'a1' passes and '1a' returns null.
                    if (!param.matches("[_$a-zA-Z][$\\w]*")) return null;
                    params[i] = param;
                }
            } else params = new String[0];
            return new ScriptFunction(function, filename, line, params, body);
        } catch (Exception e) {return null;}    
    }

    /**
     * Appends a function to the array stored under id, creating a one-element array on first use,
     * so several lines can share an id and all of them run.
     */
    private static void scriptFunctionAdd(int id, ScriptFunction function) {
        ScriptFunction[] functions = scriptFunctions[id];
        if (functions==null) {
            functions = new ScriptFunction[1];
            functions[0] = function;
        } else {
            scriptFunctions[id] = Arrays.copyOf(functions, functions.length+1);
            functions = Arrays.copyOf(functions, functions.length+1);
            functions[functions.length-1] = function;
        }
        scriptFunctions[id] = functions;    
    }


    /**
     * Unregisters the script callbacks from userCode and empties every slot; a reload calls it
     * before functions are registered again.
     */
    private static void scriptFunctionClear() {
        userCode.unregisterEventsCallbackScript();
        for (int i=0 ; i<scriptFunctions.length ; i++) scriptFunctions[i] = null;
    }

    // token types: 0 name, 1 comparison, 2 quoted string, 3 bracket
    private static Vector<Token> eventTokenizer(String event) {
        // Splits a condition into tokens created as type 0 for words, 1 for comparison operators
        // (=, <, >, * and their '=' forms), 2 for double-quoted strings and 3 for parentheses.
        // Spaces and tabs separate words. State 0 is between tokens, 1 inside a word and 2 inside
        // quotes. Returns null for an unclosed quote, a quote right after a word, or an operator
        // as the last character, where the look-ahead throws.
        int state = 0;
        char c;
        StringBuffer sb = null;
        String compop;
        Vector<Token> tokens = new Vector<Token>();

        try {
            for (int i=0 ; i<event.length() ; i++)
                switch (c = event.charAt(i)) {
                    case ' ':
                    case '\t':
                        switch (state) {
                            case 0:
                                break;
                            case 1:
                                state = 0;
                                tokens.add(new Token(sb.toString(),0));
                                break;
                            case 2:
                                sb.append(c);
                                break;
                        }
                        break;
                    case '=':
                    case '<':
                    case '>':
                    case '*':
                        // A following '=' joins the operator: '==' becomes '=', while '<=', '>='
                        // and '*=' keep both characters.
                        if (event.charAt(i+1)=='=') {
                            i++;
                            compop=(c=='=')?"=":Character.toString(c)+"=";
                        } else compop=Character.toString(c);
                        switch (state) {
                            case 0:
                                // An operator ends any word in progress, so 'a>5' splits into a, >
                                // and 5 without spaces.
                                tokens.add(new Token(compop,1));
                                break;
                            case 1:
                                state = 0;
                                tokens.add(new Token(sb.toString(),0));
                                tokens.add(new Token(compop,1));
                                break;	
                            case 2:
                                sb.append(c);
                                break;
                        }
                        break;
                    case '(':
                    case ')':
                        switch (state) {
                            case 0:
                                tokens.add(new Token(Character.toString(c),3));
                                break;
                            case 1:
                                state = 0;
                                tokens.add(new Token(sb.toString(),0));
                                tokens.add(new Token(Character.toString(c),3));
                                break;	
                            case 2:
                                sb.append(c);
                                break;
                        }
                        break;
                    case '"':
                        switch (state) {
                            case 0:
                                state = 2;
                                sb = new StringBuffer();
                                break;
                            case 1:
                                // A quote directly after a word is rejected, e.g. 'abc"d"'.
                                return null;
                            case 2:
                                state = 0;
                                tokens.add(new Token(sb.toString(),2));
                                break;
                        }
                        break;
                    default:
                        switch (state) {
                            case 0:
                                state = 1;
                                sb = new StringBuffer();
                                sb.append(c);
                                break;
                            case 1:
                            case 2:
                                sb.append(c);
                                break;
                        }
                        break;
                }
            // A word still open at the end is flushed; an open quote returns null.
            switch (state) {
                case 0:
                    return tokens;
                case 1:
                    tokens.add(new Token(sb.toString(),0));
                    return tokens;
                default:
                    return null;
            }
        } catch (Exception e) {return null;}
    }

    // a whole {...} action becomes a single script token (type 5)
    private static Vector<Vector<Token>> actionTokenizer(String actionstring) {
        // Splits action text on commas outside quotes into a list of actions, each a token list of
        // words (type 0), '=' operators (type 1) and quoted strings (type 2). Only '=' is an
        // operator here, so '+' or '>' stay words. Example: 'io a = on, log = "x, y"' gives [io,
        // a, =, on] and [log, =, "x, y" as one string]. Returns null on the same quote errors as
        // eventTokenizer.
        int state = 0;
        char c;
        StringBuffer sb = null;
        Vector<Vector<Token>> actions = new Vector<Vector<Token>>();
        Vector<Token> action = new Vector<Token>();

        try {
            // Text wrapped in braces becomes one script action, kept whole with its newlines as a
            // single type 5 token; nothing inside it is tokenized.
            if (actionstring.startsWith("{") && actionstring.endsWith("}")) {
                action.add(new Token(actionstring,5));
                actions.add(action);
                return actions;
            }
            for (int i=0 ; i<actionstring.length() ; i++)
                switch (c = actionstring.charAt(i)) {
                    case ' ':
                    case '\t':
                        switch (state) {
                            case 0:
                                break;
                            case 1:
                                state = 0;
                                action.add(new Token(sb.toString(),0));
                                break;
                            case 2:
                                sb.append(c);
                                break;
                        }
                        break;
                    case '=':
                        switch (state) {
                            case 0:
                                action.add(new Token(Character.toString(c),1));
                                break;
                            case 1:
                                state = 0;
                                action.add(new Token(sb.toString(),0));
                                action.add(new Token(Character.toString(c),1));
                                break;	
                            case 2:
                                sb.append(c);
                                break;
                        }
                        break;
                    case '"':
                        switch (state) {
                            case 0:
                                state = 2;
                                sb = new StringBuffer();
                                break;
                            case 1:
                                return null;
                            case 2:
                                state = 0;
                                action.add(new Token(sb.toString(),2));
                                break;
                        }
                        break;
                    case ',':
                        switch (state) {
                            case 0:
                                // Leading or repeated commas add nothing, because only a non-empty
                                // action is stored.
                                if (action.size()>0) {
                                    actions.add(action);
                                    action = new Vector<Token>();
                                }
                                break;
                            case 1:
                                state = 0;
                                action.add(new Token(sb.toString(),0));
                                actions.add(action);
                                action = new Vector<Token>();
                                break;
                            case 2:
                                sb.append(c);
                                break;
                        }
                        break;	
                    default:
                        switch (state) {
                            case 0:
                                state = 1;
                                sb = new StringBuffer();
                                sb.append(c);
                                break;
                            case 1:
                            case 2:
                                sb.append(c);
                                break;
                        }
                        break;
                }
            switch (state) {
                case 0:
                    // A trailing comma leaves an empty last action, which is dropped here.
                    if (action.size()>0) actions.add(action);
                    return actions;
                case 1:
                    action.add(new Token(sb.toString(),0));
                    actions.add(action);
                    return actions;
                default:
                    return null;
            }
        } catch (Exception e) {return null;}
    }

    /**
     * Walks a condition's tokens as atoms joined by AND, OR and NOT, evaluates parenthesized
     * groups recursively, and reduces the result with accumulatorComputer. With position -1 each
     * atom is evaluated by eventAtomic against the trigger; with any other position eventAtomic
     * files the atom's key for that rule and returns true, so the walk then mainly checks syntax.
     * An atom is a keyword followed by up to a name, an operator and one or two values, and a
     * malformed sequence throws.
     */
    private static boolean eventCondition(String trigger, int state1, int state2, String state3, Vector<Token> event, int position) throws Exception {
        Vector<Integer> accumulator = new Vector<Integer>();
        Vector<Token> innerevent = null;
        Token token;
        int type = -1;
        String left = null, oper = null, right1 = null, right2 = null;
        // state 0 expects an atom or NOT/AND/OR, 1 follows a keyword, 2 follows its name, 3
        // follows an operator, 4 follows the first value and 10 follows a variable. bracket counts
        // open parentheses while tokens are collected into innerevent.
        int state = 0, bracket = 0, tpos = 0;

        while (tpos<event.size()) {
            token = event.elementAt(tpos++);
            // Inside parentheses tokens are only collected, and nested pairs are counted so that
            // the matching ')' closes the group. Example: '(a or (b)) and c' collects 'a or (b)'
            // and adds its 0/1 result as one atom.
            if (bracket>0) {
                if (token.type==3) {
                    if (token.data.equals("(")) {
                        innerevent.add(token);
                        bracket++;
                    }
                    else {
                        if (bracket==1) {
                            // whole bracketed condition as a single atom
                            accumulator.add(eventCondition(trigger,state1,state2,state3,innerevent, position)?1:0);
                            bracket=0;
                        }
                        else {
                            innerevent.add(token);
                            bracket--;
                        }
                    }
                } else innerevent.add(token);
            } else
                switch (token.type) {
                    case 0: // name
                        switch(state) {
                            case 0:
                                // NOT, AND and OR become the markers -2, -3 and -4 for
                                // accumulatorComputer; any other word starts an atom, and its
                                // token key gives the atom type.
                                if (token.data.equalsIgnoreCase("NOT")) accumulator.add(-2);
                                else if (token.data.equalsIgnoreCase("AND")) accumulator.add(-3);
                                else if (token.data.equalsIgnoreCase("OR")) accumulator.add(-4);
                                else {
                                    state = 1;
                                    type = token.key;
                                }
                                break;
                            // After a keyword, NOT throws, AND or OR closes an atom that has only
                            // the keyword (e.g. 'day and ...'), and any other word becomes the
                            // name.
                            case 1:
                                if (token.data.equalsIgnoreCase("NOT")) throw new Exception();
                                else if (token.data.equalsIgnoreCase("AND")) {
                                    state = 0;
                                    accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,null,null,null,null)?1:0);
                                    accumulator.add(-3);
                                } else if (token.data.equalsIgnoreCase("OR")) {
                                    state = 0;
                                    accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,null,null,null,null)?1:0);
                                    accumulator.add(-4);
                                } else {
                                    left = new String(token.data);
                                    state = 2;
                                }
                                break;
                            case 2:
                                if (token.data.equalsIgnoreCase("AND")) {
                                    state = 0;
                                    accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,left,null,null,null)?1:0);
                                    left = null;
                                    accumulator.add(-3);
                                } else if (token.data.equalsIgnoreCase("OR")) {
                                    state = 0;
                                    accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,left,null,null,null)?1:0);
                                    left = null;
                                    accumulator.add(-4);
                                } else throw new Exception();
                                break;
                            // The first value after an operator may be a word, a quoted string or
                            // a variable.
                            case 3:
                                state = 4;
                                right1 = new String(token.data);
                                break;
                            // After the first value, a word other than AND or OR is a second value
                            // and completes the atom, e.g. 'security x = on 1'.
                            case 4:
                                if (token.data.equalsIgnoreCase("AND")) {
                                    state = 0;
                                    accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,left,oper,right1,null)?1:0);
                                    right1 = null;
                                    oper = null;
                                    left = null;
                                    accumulator.add(-3);	
                                } else if (token.data.equalsIgnoreCase("OR")) {
                                    state = 0;
                                    accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,left,oper,right1,null)?1:0);
                                    right1 = null;
                                    oper = null;
                                    left = null;
                                    accumulator.add(-4);
                                }
                                else {
                                    state = 0;
                                    right2 = new String(token.data);
                                    accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,left,oper,right1,right2)?1:0);
                                    right2 = null; // atom complete
                                    right1 = null;
                                    oper = null;
                                    left = null;
                                }
                                break;
                            // A variable atom with no operator is closed by AND or OR and
                            // evaluated with only its name.
                            case 10:
                                if (token.data.equalsIgnoreCase("AND")) {
                                    state = 0;
                                    accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,left,null,null,null)?1:0);
                                    accumulator.add(-3);
                                } else if (token.data.equalsIgnoreCase("OR")) {
                                    state = 0;
                                    accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,left,null,null,null)?1:0);
                                    accumulator.add(-4);
                                } else throw new Exception();
                                break;
                            default:
                                throw new Exception();
                        }
                        break;
                    case 3: // bracket
                        // A group may start only where a new atom is expected.
                        if ((state==0)&&(token.data.equals("("))) {
                            innerevent = new Vector<Token>();
                            bracket=1;
                        } else {throw new Exception();}
                        break;
                    case 1: // comparison
                        // An operator may follow a keyword, its name or a variable. After a bare
                        // keyword the name stays null, which TIME accepts: 'time >= 0800' compares
                        // the clock.
                        switch (state) {
                            case 1:
                            case 2:
                            case 10:
                                state = 3;
                                oper = new String(token.data);
                                break;
                            default:
                                throw new Exception(); 
                        }
                        break;
                    case 2: // quoted string
                        // A quoted string can be the name or either value.
                        switch (state) {
                            case 1:
                                state = 2;
                                left = new String(token.data);
                                break;
                            case 3:
                                state = 4;
                                right1 = new String(token.data);
                                break;	
                            case 4:
                                state = 0;
                                right2 = new String(token.data);
                                accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,left,oper,right1,right2)?1:0);
                                right2 = null;
                                right1 = null;
                                oper = null;
                                left = null;
                                break;
                            default:
                                throw new Exception(); 
                        }
                        break;
                    // A variable can start an atom (state 10) or be a value; as a value its
                    // current contents are read through operand while walking, in registration
                    // mode too.
                    case 4: // variable
                        switch (state) {
                            case 0:
                                state = 10;
                                type = token.key;
                                left = new String(token.data);
                                break;
                            case 3:
                                state = 4;
                                right1 = operand(null,token,null);
                                break;	
                            case 4:
                                state = 0;
                                right2 = operand(null,token,null);
                                accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,left,oper,right1,right2)?1:0);
                                right2 = null; // atom complete
                                right1 = null;
                                oper = null;
                                left = null;
                                break;
                            default:
                                throw new Exception(); 
                        }
                        break;
                }
        }	
        // An unclosed '(' is a syntax error.
        if (bracket!=0) {throw new Exception();}
        // An atom left open at the end is closed here; state 3, an operator with no value, throws.
        switch (state) {
            case 0:
                break;
            case 1:
            case 2:
            case 10:
                accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,left,null,null,null)?1:0);
                break;
            case 4:
                accumulator.add(eventAtomic(trigger,state1,state2,state3,position,type,left,oper,right1,null)?1:0);
                break;
            default:
                throw new Exception();
        }
        // Any reduction error becomes a plain Exception, which callers treat as a malformed
        // condition.
        try {return accumulatorComputer(accumulator);}
        catch (Exception e) {throw new Exception();}
    }

    // -2 NOT, -3 AND, -4 OR, 0/1 atom results
    private static boolean accumulatorComputer(Vector<Integer> accumulator) throws Exception {
        // Reduces the marker list strictly left to right, with no precedence: AND and OR combine
        // the running result with the next atom, and each NOT toggles the negation of the next
        // atom, so two NOTs cancel. Example: [1, -4, 0, -3, 0] gives (1 OR 0) AND 0 = false, not 1
        // OR (0 AND 0). An operator with no left value, a NOT just before an operator, a dangling
        // operator or NOT at the end, and an empty list all throw.
        int buffer = -1;
        int operator = -1;
        int not = -1;
        int y;

        for (int i=0 ; i<accumulator.size() ; i++)
            switch (y = accumulator.elementAt(i)) {			
                case -2:
                    not = (not == 1) ? 0 : 1;
                    break;
                case -3:
                case -4:
                    if ((operator!=-1)||(not!=-1)||(buffer==-1)) throw new Exception();
                    operator=y;
                    break;
                case 1:
                    switch (operator) {
                        case -1:
                            // not==1 inverts the atom: a 1 under NOT counts as 0, and in the AND
                            // and OR formulas the test not!=1 stands for the atom's effective
                            // value.
                            buffer = (not == 1) ? 0 : 1;
                            break;
                        case -3:
                            buffer = (buffer==1 && not!=1) ? 1 : 0;
                            break;
                        case -4:
                            buffer = ((buffer==1)||(not!=1)) ? 1 : 0;
                            break;
                        default:
                            break;
                    }
                    not = -1;
                    operator = -1;
                    break;
                case 0:
                    switch (operator) {
                        case -1:
                            buffer = (not == 1) ? 1 : 0;
                            break;
                        case -3:
                            // For an atom 0 the test not==1 stands for its effective value, so '1
                            // AND NOT 0' keeps 1 while '1 AND 0' gives 0.
                            buffer = (buffer==1 && not==1) ? 1 : 0;
                            break;
                        case -4:
                            buffer = ((buffer==1)||(not==1)) ? 1 : 0;
                            break;
                        default:
                            break;
                    }
                    not = -1;
                    operator = -1;
                    break;
                default:
                    throw new Exception();
            }
        // After the last atom no NOT or operator may be pending, and buffer must hold 0 or 1,
        // which requires at least one atom.
        if ((operator!=-1)||(not!=-1)) throw new Exception();
        switch (buffer) {
            case 1:
                return true;
            case 0:
                return false;
            default:
                throw new Exception();
        }
    }	

    /**
     * Returns a token's text, or for a variable token (type 4) its value from SystemState.varGet
     * with alternateSpace passed along, using defaultValue when that gives null. Any exception
     * yields null.
     */
    private static String operand(Hashtable<String, String> alternateSpace, Token token, String defaultValue) {
        try {
            if (token.type==4) {
                String value = SystemState.varGet(alternateSpace,token.data);
                return value==null?defaultValue:value;
            } else {return new String(token.data);}
        } catch (Exception e) {return null;}
    }

    /**
     * Compares two values with =, ==, <, >, <=, >= or *=: numerically when both parse as doubles,
     * as case-insensitive text otherwise. A trailing '%' first turns a value into a fraction, so
     * '50%' = '0.5' holds. 'off' counts as 0 when the other side is a number, so '0' = 'off'
     * holds. A null right side is always false and a null left side counts as empty text; *= tests
     * case-insensitive containment in both modes, and any other operator gives false.
     */
    private static boolean comparator(String left, String operator, String right) {
        if (right==null) return false;
        if (left==null) left = "";
        if (left.endsWith("%"))
            try {left = Double.toString(Double.parseDouble(left.substring(0,left.length()-1).trim())/100.0);}
            catch (Exception e) {}
        if (right.endsWith("%"))
            try {right = Double.toString(Double.parseDouble(right.substring(0,right.length()-1).trim())/100.0);}
            catch (Exception e) {}
        double dl,dr;
        boolean leftisnumber,rightisnumber;
        // Example: '10' > '9' is true as numbers, while 'b10' > 'b9' compares as text and is false
        // because '1' sorts before '9'.
        try {dl = Double.parseDouble(left); leftisnumber = true;} catch (Exception e) {dl = 0.0; leftisnumber = false;}
        try {dr = Double.parseDouble(right); rightisnumber = true;} catch (Exception e) {dr = 0.0; rightisnumber = false;}
        if (leftisnumber && !rightisnumber && right.equalsIgnoreCase("off")) {dr = 0.0; rightisnumber=true;}
        if (rightisnumber && !leftisnumber && left.equalsIgnoreCase("off")) {dl = 0.0; leftisnumber=true;}
        if (leftisnumber && rightisnumber) {
            if (operator.equals("=")) return (dl==dr) ? true : false;
            if (operator.equals("==")) return (dl==dr) ? true : false;
            if (operator.equals(">")) return (dl>dr) ? true : false;
            if (operator.equals("<")) return (dl<dr) ? true : false;
            if (operator.equals(">=")) return (dl>=dr) ? true : false;
            if (operator.equals("<=")) return (dl<=dr) ? true : false;
            if (operator.equals("*=")) return left.toUpperCase().contains(right.toUpperCase());
        } else {
            if (operator.equals("=")) return left.equalsIgnoreCase(right);
            if (operator.equals("==")) return left.equalsIgnoreCase(right);
            if (operator.equals(">")) return (left.toUpperCase().compareTo(right.toUpperCase())>0) ? true : false;
            if (operator.equals("<")) return (left.toUpperCase().compareTo(right.toUpperCase())<0) ? true : false;
            if (operator.equals(">=")) return (left.toUpperCase().compareTo(right.toUpperCase())>=0) ? true : false;
            if (operator.equals("<=")) return (left.toUpperCase().compareTo(right.toUpperCase())<=0) ? true : false;
            if (operator.equals("*=")) return left.toUpperCase().contains(right.toUpperCase());
        }
        return false;
    }

    // position -1: evaluate the atom; otherwise register the atom's trigger key in the index
    private static boolean eventAtomic(String trigger, int state1, int state2, String state3, int position, int type, String left, String oper, String right1, String right2) throws Exception {
        // Handles one atom given its type and up to four parsed parts. In evaluation mode
        // (position -1) it compares the trigger key and state values with the atom, and for most
        // types falls back to the current state from SystemState when the trigger is for something
        // else; any exception gives false. In registration mode it builds the key eventsExec will
        // be called with, throws when the atom's shape is not allowed for its type, files position
        // under the key and returns true.
        String key, lname, stringvalue;
        int intvalue, i, schedstate;
        boolean triggermatch;
        if (position==-1) try { //EVENT TEST
            switch (type) {
                // variable
                case $VAR:
                    // With an operator, state3 is compared when this variable is the trigger,
                    // otherwise its stored value; without one, only the trigger match counts.
                    triggermatch = trigger.equalsIgnoreCase(left);
                    if (oper==null) return triggermatch;
                    if (triggermatch) return comparator(state3,oper,right1);
                    return comparator(SystemState.varGet(left),oper,right1);
                // With a value, state3 must equal it and the camera must be recording now; without
                // one, only cameraRecStatus for the current time counts, whatever the trigger was.
                case CAMERA:
                    if (right1!=null) {
                        if (right1.equalsIgnoreCase(state3) && SystemState.cameraRecStatus(System.currentTimeMillis(),Configuration.getCameraIndex(left.toLowerCase()))) return true;
                    }
                    else return SystemState.cameraRecStatus(System.currentTimeMillis(),Configuration.getCameraIndex(left.toLowerCase()));
                    return false;
                case PBX:
                case IR:
                case CAMERACOMMAND:
                    // These match on the trigger key alone, e.g. IR with name tv gives IRTV, plus
                    // a case-insensitive match of state3 when a value is given.
                    key = Keywords[type]+left;
                    if (right1==null) return key.equalsIgnoreCase(trigger);
                    else return (key.equalsIgnoreCase(trigger)&&right1.equalsIgnoreCase(state3));

                case USER:
                    // A value also matches when state3 contains '/REPEAT/' and the value equals
                    // state3 cut just before that marker's last '/'. Example: state3 'UP/REPEAT/3'
                    // is cut to 'UP/REPEAT', so the value 'up/repeat' matches. A null state3 with
                    // a value makes indexOf throw, which gives false.
                    key = Keywords[type]+left;
                    if (right1==null) return key.equalsIgnoreCase(trigger);
                    i = state3.indexOf("/REPEAT/");
                    if (i==-1) return (key.equalsIgnoreCase(trigger)&&right1.equalsIgnoreCase(state3));
                    return key.equalsIgnoreCase(trigger) && (right1.equalsIgnoreCase(state3) || right1.equalsIgnoreCase(state3.substring(0,i+7)));

                    //CASE DAY & NIGHT
                case DAY:
                    // DAY and NIGHT ignore the trigger: daylightGet returning 1 is day, any other
                    // value is night.
                    if (SystemState.daylightGet()==1) return true;
                    return false;

                case NIGHT:
                    if (SystemState.daylightGet()!=1) return true;
                    return false;

                    //CASE DMX
                case DMX:
                    // The name must be a channel number. state1 is the level when this channel
                    // triggered, otherwise the current level is read, and -1 is false. Without an
                    // operator only the trigger match counts. '= ON' on the triggering channel
                    // also needs state2 <= 0: state1 40 with state2 0 holds, while 40 with state2
                    // 20 does not.
                    key = Keywords[type]+Integer.parseInt(left.toUpperCase());
                    triggermatch = key.equalsIgnoreCase(trigger);
                    if (triggermatch) intvalue = state1; else {intvalue = SystemState.dmxGet(Integer.parseInt(left));}				
                    if (intvalue==-1) return false;						
                    if (oper==null) return triggermatch;
                    if (oper.equals("=")) {
                        if (right1.equalsIgnoreCase("ON")) {
                            if (triggermatch) return (intvalue>0 && state2<=0);
                            else return (intvalue>0);
                        }
                        if (right1.equalsIgnoreCase("OFF")) return (intvalue==0) ? true : false;
                        else return comparator(Integer.toString(intvalue),oper,right1);
                    } else {return comparator(Integer.toString(intvalue),oper,right1);}
                    //SIMPLE ATOMS
                case DMXSTART:
                case IOSTART:
                    // A missing name or '0' matches the bare keyword, e.g. IOSTART; any other name
                    // is appended upper-cased.
                    key = (left!=null && !left.equals("0")) ? Keywords[type]+left.toUpperCase() : Keywords[type];				
                    return (key.equalsIgnoreCase(trigger));

                case LOGIN:
                case LOGOUT:
                    key = Keywords[type]+left;
                    return (key.equalsIgnoreCase(trigger));

                case HSYCOSTART:
                    return (Keywords[type].equalsIgnoreCase(trigger));

                    // IO
                case IO:
                    // state3 holds the value when this IO point triggered, otherwise the current
                    // value is read; a null value is false, and without an operator only the
                    // trigger match counts.
                    key =   Keywords[type]+left.toUpperCase();
                    triggermatch =  key.equalsIgnoreCase(trigger);
                    if (triggermatch) stringvalue = state3; else {stringvalue = SystemState.ioGet(left);}
                    if (stringvalue==null) return false;                        
                    if (oper==null) return triggermatch;
                    return comparator(stringvalue, oper, right1);

                    // CASE TIME
                case TIME:
                    // Bare TIME matches the TIME trigger. 'time op v' compares the clock with v as
                    // HHmm when v has 4 characters and as Unix seconds otherwise; 'time name'
                    // holds during the minute whose HHmm equals the name. Example: at 07:30, 'time
                    // >= 0700' compares '0730' with '0700' numerically and holds.
                    if (left==null) {
                        if (oper==null) return (Keywords[type].equalsIgnoreCase(trigger));
                        else {
                            String t;
                            if (right1.length()==4) {
                                t =  new SimpleDateFormat("HHmm").format(System.currentTimeMillis());
                                return comparator(t,oper,right1);
                            }
                            else {
                                t =  String.valueOf(System.currentTimeMillis()/1000);
                                return comparator(t,oper,right1);
                            }
                        }
                    }
                    else {
                        String t = new SimpleDateFormat("HHmm").format(System.currentTimeMillis());
                        return t.equals(left);
                    }

                case SUNAZIMUTH:
                case SUNELEVATION:
                    // Without name and operator only the trigger match counts; otherwise state1 on
                    // the trigger, or else the current azimuth or elevation, is compared as an
                    // integer.
                    triggermatch = Keywords[type].equalsIgnoreCase(trigger);
                    if (left==null&&oper==null) return triggermatch;
                    intvalue = triggermatch ? state1 : type==SUNAZIMUTH?SystemState.sunAzimuthGet():SystemState.sunElevationGet();
                    return comparator(String.valueOf(intvalue),oper,right1);

                case POWER:
                    // On the POWER trigger state1 is compared, or any value matches when there is
                    // no operator; otherwise the current powerGet value is compared.
                    key = Keywords[type];
                    if (key.equalsIgnoreCase(trigger)) return oper!=null ? comparator(String.valueOf(state1),oper,right1) : true;
                    return comparator(String.valueOf(SystemState.powerGet()),oper,right1);

                case LOCATION:
                    // OFF tests for no zone (-1) and ON for any zone (>= 0) of the named client,
                    // or state1 0 or 1 on its own trigger. Any other value is compared with the
                    // zone's configured name, or with state3 on the trigger.
                    key = Keywords[type]+left.toUpperCase();
                    triggermatch = key.equalsIgnoreCase(trigger);
                    if (right1.equalsIgnoreCase("OFF"))
                        return triggermatch ? (state1==0) : (SystemState.locationClientGetZone(left.toLowerCase())==-1);
                    if (right1.equalsIgnoreCase("ON"))
                        return triggermatch ? (state1==1) : (SystemState.locationClientGetZone(left.toLowerCase())>=0);
                    try {
                        return triggermatch ? right1.equalsIgnoreCase(state3) :
                                right1.equalsIgnoreCase(Configuration.getLocationName(SystemState.locationClientGetZone(left.toLowerCase())));
                    } catch (Exception e) {return false;}
                case LOCATIONGEO:
                    // Only a 'name = value' atom can be true, and then only when state1 is 1; the
                    // trigger key is not compared here.
                    if (left!=null && oper!=null && right1!=null && oper.equals("=")) {
                        if (state1==1) return true;
                        return false;
                    }
                    return false;

                case PROGRAMTIMER:
                    // True only on its own trigger key.
                    key = Keywords[type]+left.toUpperCase();
                    return key.equalsIgnoreCase(trigger);

                case TIMER:
                    // Uses state1 on the trigger, otherwise the scheduler state, falling back to
                    // the user timer flag when UserScheduler.state reports -1. 0 counts as OFF and
                    // any other state as ON, and the value must be ON or OFF to match.
                    key = Keywords[type]+left.toUpperCase();
                    triggermatch = key.equalsIgnoreCase(trigger);
                    if (triggermatch) intvalue = state1;
                    else {
                        lname = left.toLowerCase();
                        schedstate = UserScheduler.state(lname);
                        if (schedstate==-1) intvalue = SystemState.userTimerGetState(lname) ? 1 : 0;
                        else intvalue = schedstate;
                    }
                    return right1.equalsIgnoreCase(intvalue==0 ? "OFF" : "ON");
                    
                case LOCATIONBEACON:
                    if (oper==null) return SystemState.locationBeaconIsZoneOccupied(left);
                    else if (oper.equals("=")) {
                        if (SystemState.locationBeaconGetZone(left, right1) != null) return true;
                        return false;
                    }
                    return false;
                    
                //CASE MUSIC
                case MUSIC:
                    // Status codes read here: 0 is OFF, 2 is PAUSE, 3 is PLAY, and ON is any
                    // status other than 0 and -1. The player name must be numeric unless this is
                    // the trigger. Any other value breaks out to the shared key test after the
                    // switch.
                    key = Keywords[type]+left.toUpperCase();

                    // Int value
                    if (key.equalsIgnoreCase(trigger))
                        intvalue = state1;
                    else intvalue = SystemState.musicPlayerGetStatus(Integer.parseInt(left));

                    // Check ON
                    if (right1.equalsIgnoreCase("ON")) {
                        if (intvalue==0 || intvalue==-1) return false;
                        else return true;
                    }

                    // Check OFF
                    if (right1.equalsIgnoreCase("OFF")) {
                        if (intvalue==0) return true;
                        else return false;
                    }

                    // Check PLAY
                    if (right1.equalsIgnoreCase("PLAY")) {
                        if (intvalue==3) return true;
                        else return false;
                    }

                    // Check PAUSE
                    if (right1.equalsIgnoreCase("PAUSE")) {
                        if (intvalue==2) return true;
                        else return false;
                    }
                    break;

                case SECURITY:
                    // The plugin type of the name selects which IO points are read: type 1 uses
                    // partition disarmed and alarm flags, type 2 program status and alarm, type 3
                    // area mode and status, and right2 names the partition, program or area. Any
                    // other type, or a missing second value, is false.
                    switch (PluginsWrapper.getPlugInType(left)) {
                        case 1: 
                            if (right1!=null && right2!=null) {
                                if (right1.equalsIgnoreCase("ON")) return SystemState.ioGet(left.toLowerCase() + ".partition." + right2 + ".disarmed").equals("0");
                                if (right1.equalsIgnoreCase("OFF")) return SystemState.ioGet(left.toLowerCase() + ".partition." + right2 + ".disarmed").equals("1");
                                if (right1.equalsIgnoreCase("ALARM")) return SystemState.ioGet(left.toLowerCase() + ".partition." + right2 + ".alarm").equals("1");
                            }
                            return false;
                        case 2:
                            if (right1!=null && right2!=null) {
                                if (right1.equalsIgnoreCase("ON")) return !SystemState.ioGet(left.toLowerCase() + ".program." + right2 + ".status").equals("off");
                                if (right1.equalsIgnoreCase("OFF")) return SystemState.ioGet(left.toLowerCase() + ".program." + right2 + ".status").equals("off");
                                if (right1.equalsIgnoreCase("ALARM")) return SystemState.ioGet(left.toLowerCase() + ".program." + right2 + ".alarm").equals("1");
                            }
                            return false;
                        case 3: 
                            if (right1!=null && right2!=null) {
                                if (right1.equalsIgnoreCase("ON")) return !SystemState.ioGet(left.toLowerCase() + ".area." + right2 + ".mode").equals("disarmed");
                                if (right1.equalsIgnoreCase("OFF")) return SystemState.ioGet(left.toLowerCase() + ".area." + right2 + ".mode").equals("disarmed");
                                if (right1.equalsIgnoreCase("ALARM")) return SystemState.ioGet(left.toLowerCase() + ".area." + right2 + ".status").equals("alarm");
                            }
                            return false;
                        default : return false;
                    }

                case INIT:
                    return Keywords[type].equalsIgnoreCase(trigger);

                // PAGE breaks out to the shared key test: 'page x = y' holds when the trigger is
                // PAGEX=Y, ignoring case.
                case PAGE:
                    break;

                // LEAK CASE
                case LEAK:
                    // On its own trigger state1 is the state, 1 for leak and 0 for none; otherwise
                    // LeakDetector.isactive is asked. Values 'on'/'1' and 'off'/'0' are accepted.
                    // Without an operator only the trigger match counts.
                    key = Keywords[type]+left.toUpperCase();
                    if (key.equalsIgnoreCase(trigger)) {
                        if (oper!=null) {
                            switch (state1) {
                                case  0:
                                    if (right1.equalsIgnoreCase("off") || right1.equals("0")) return (true);
                                    else return (false);
                                case 1:
                                    if (right1.equalsIgnoreCase("on") || right1.equals("1")) return (true);
                                    else return (false);
                                default:
                                    return (false);    
                            }
                        } else return true;
                    } else {
                        if (oper!=null) {
                            if (LeakDetector.isactive(left)) {
                                if (right1.equalsIgnoreCase("on") || right1.equals("1")) return (true);
                                else return (false); 
                            } else {
                                if (right1.equalsIgnoreCase("off") || right1.equals("0")) return (true);
                                else return (false);
                            }
                        } else return (false);
                    }

                // Same scheme as LEAK, except that only '=' compares and the current state comes
                // from cameraViewStatus.
                case CAMERAVIEW:
                    key = Keywords[type]+left.toUpperCase();
                    if (key.equalsIgnoreCase(trigger)) {
                        if (oper!=null && oper.equals("=")) {
                            switch (state1) {
                                case 0:
                                    if (right1.equalsIgnoreCase("off") || right1.equals("0")) return true;
                                    else return false;
                                case 1:
                                    if (right1.equalsIgnoreCase("on") || right1.equals("1")) return true;
                                    else return false;
                                default:
                                    return false;
                            }
                        } else return true;
                    } else {
                        if (oper!=null && oper.equals("=")) {
                            if (SystemState.cameraViewStatus(left.toLowerCase())) {
                                if (right1.equalsIgnoreCase("on") || right1.equals("1")) return true;
                                else return false;
                            } else {
                                if (right1.equalsIgnoreCase("off") || right1.equals("0")) return true;
                                else return false;
                            }
                        } else return false;
                    }

                // Ignores the trigger and reports the current active state.
                case HAACTIVE:
                    return SystemState.haActiveStateGet();

                case PING:
                    // Only its own trigger can match: state1 1 matches on, 1 or ok, and 0 matches
                    // off, 0 or error.
                    key = Keywords[type]+left.toUpperCase();
                    if (key.equalsIgnoreCase(trigger)) {
                        switch (state1) {
                            case 0:
                                if (right1.equalsIgnoreCase("off") || right1.equals("0") || right1.equalsIgnoreCase("error")) return true;
                                else return false;
                            case 1:
                                if (right1.equalsIgnoreCase("on") || right1.equals("1") || right1.equalsIgnoreCase("ok")) return true;
                                else return false;
                            default:
                                return false;
                        }
                    } else return false;

                case URL:
                    // Only its own trigger can match. '= n' compares the response code in state1
                    // with the integer n; '*= text' searches the response body in state3, ignoring
                    // case.
                    key =   Keywords[type]+left.toUpperCase();
                    if (!key.equalsIgnoreCase(trigger)) return false;
                    if (oper.equals("=")) {
                        try {
                            intvalue = Integer.parseInt(right1);
                            if (state1==intvalue) return true;
                            else return false;
                        } catch (Exception e) {return false;}
                    } else if (oper.equals("*=")) {
                        return state3.toUpperCase().contains(right1.toUpperCase());
                    }
                    return false;

                case HTTP:
                    key =   Keywords[type]+left;
                    return key.equalsIgnoreCase(trigger);

                default:
                    return false;
            }
            // Shared test for types that break out of the switch (PAGE, and MUSIC with another
            // value): the trigger must equal keyword, name, '=' and value joined, ignoring case.
            key = Keywords[type]+left+"="+right1;
            return key.equalsIgnoreCase(trigger);
        } catch (Exception e) {return false;}
        else {
            // Registration. Action-only keywords such as LOG, WAIT or MAIL reach the default and
            // throw, so they cannot appear in a condition.
            switch (type) {
                case $VAR:
                    // A variable atom is filed under its name alone, upper-cased.
                    key = left.toUpperCase();
                    break;
                case CAMERA:
                case CAMERAVIEW:
                    // A camera name unknown to Configuration rejects the rule at load time.
                    if (Configuration.getCameraIndex(left.toLowerCase())==-1) throw new Exception();
                    key = Keywords[type]+left.toUpperCase();
                    break;
                case CAMERACOMMAND:
                case IR:
                case PBX:
                case USER:
                    // Only 'name' or 'name = value' is allowed. The key leaves the value out, so
                    // every rule for that name is evaluated and the value is checked then.
                    if (right1==null) {if (oper!=null) throw new Exception();}
                    else if (!oper.equals("=")) throw new Exception();
                    key = Keywords[type]+left.toUpperCase();
                    break;
                case DAY:
                case HSYCOSTART:
                case NIGHT:
                case TIME:
                case HAACTIVE:
                case INIT:
                    // Filed under the bare keyword; DAY and NIGHT are thus evaluated only when
                    // their own trigger fires or when they share a rule with another atom whose
                    // key fires.
                    key = Keywords[type];
                    break;
                case DMX:
                    // parseInt normalizes the channel, so 'dmx 007' is filed as DMX7, the same key
                    // evaluation builds.
                    key = Keywords[type]+Integer.parseInt(left.toUpperCase());
                    break;
                case DMXSTART:
                case IOSTART:
                case SECURITY:
                case POWER:
                    // A name other than '0' is appended upper-cased; a missing name or '0' gives
                    // the bare keyword.
                    if (left!=null && !left.equals("0")) key = Keywords[type]+left.toUpperCase();
                    else key = Keywords[type];
                    break;
                case IO:
                case MUSIC:
                case LOCATION:
                case TIMER:
                case PROGRAMTIMER:
                case PING:
                case LEAK:
                    key = Keywords[type]+left.toUpperCase();
                    break;
                case SUNAZIMUTH:
                case SUNELEVATION:
                    // 'sunelevation > 10' and a bare name are accepted; a name together with an
                    // operator throws.
                    if (left!=null && oper!=null) throw new Exception();
                    key = Keywords[type];
                    break;
                case URL:
                    // URL needs '= n' with an integer n, checked by parseInt here, or '*= text';
                    // any other operator throws, and a missing one makes equals throw.
                    if (oper.equals("=")) {
                        intvalue = Integer.parseInt(right1);
                        key = Keywords[type]+left.toUpperCase();
                    } else if (oper.equals("*=")) {
                        key = Keywords[type]+left.toUpperCase();
                    } else throw new Exception();
                    break;
                case PAGE:
                    // The value is part of the key: 'page home = main' is filed as PAGEHOME=MAIN.
                    if (right1!=null&&"=".equals(oper))
                        key = Keywords[type]+left.toUpperCase()+"="+right1.toUpperCase();
                    else throw new Exception();
                    break;
                case HTTP:
                    if (oper==null && right1==null) key = Keywords[type]+left.toUpperCase();
                    else throw new Exception();
                    break;
                case LOCATIONBEACON:
                    // With a value, keyword, zone and value are joined into one key, e.g.
                    // LOCATIONBEACON + A + B gives LOCATIONBEACONAB.
                    if (oper==null) key = Keywords[type]+left.toUpperCase();
                    else if (oper.equals("=") && right1!=null)
                        key = Keywords[type]+left.toUpperCase()+right1.toUpperCase();
                    else throw new Exception();
                    break;
                case LOGIN:
                case LOGOUT:
                    key = Keywords[type]+left.toUpperCase();
                    break;
                case LOCATIONGEO:
                    if (left==null || oper==null || right1==null||!oper.equals("=")) throw new Exception();
                    key = Keywords[type]+left.toUpperCase()+right1.toUpperCase();
                    break;
                default:
                    throw new Exception();
            }
            // Each position is added once per key; the list is changed in place, so the put only
            // stores the same list again.
            if (EventsIndex.containsKey(key)) {
                Vector<Integer> positions = EventsIndex.get(key);
                if (!positions.contains(position)) {
                    positions.add(position);
                    EventsIndex.put(key,positions);
                }
            } else {
                Vector<Integer> positions = new Vector<Integer>(); 
                positions.add(position);
                EventsIndex.put(key,positions);
            }
            return true;
        }
    }

    /**
     * Validates (test true) or performs (test false) one action given as tokens; the first token's
     * type, and for words its keyword, selects the handler. Test mode checks the shape of the
     * action and also runs scripts in the test engine. Run mode performs the command, often for
     * each name before the '=' in turn, and many device commands are skipped while
     * SystemState.haEventCommandsDisabled is true. A malformed action, any exception and an
     * OutOfMemoryError all give false.
     */
    @SuppressWarnings("deprecation")
    private static boolean actionExec(Hashtable<String, String> alternateSpace, Vector<Token> tokens, boolean test, String session, String triggerKey, String triggerValue, String filename, int linenumber) {
        int action = 0, operatorindex = -1, param = -1;
        String left = null, right1 = null, right2 = null, value = null, name;
        int rightdevice,device,sep, state, multiflip, key;
        try {
            switch (tokens.elementAt(0).type) {
                // Variable action '$v$ op value'. The test accepts 'round d' with a single digit,
                // 'format ...', and any one-character operator among = + - * / %, but a quoted
                // value only with '=' or '+'.
                case 4: // variable assignment
                    if (test) {
                        if (tokens.size()==3 && tokens.elementAt(1).type==0 && tokens.elementAt(1).data.equalsIgnoreCase("round")) {
                            if (tokens.elementAt(2).data.length()==1 && Character.isDigit(tokens.elementAt(2).data.charAt(0))) return true;
                            return false;
                        }
                        if (tokens.size()==3 && tokens.elementAt(1).type==0 && tokens.elementAt(1).data.equalsIgnoreCase("format")) return true;
                        if (tokens.elementAt(2).type==2 && "=+".indexOf(tokens.elementAt(1).data)==-1) return false;
                        if (tokens.elementAt(1).data.length()==1 && "=+-*/%".indexOf(tokens.elementAt(1).data)!=-1) return true;        
                        return false;
                    } else { //EXECUTE VAR ACTION
                        StringBuffer sb = new StringBuffer();
                        // Run: when the third token is the IO or DMX keyword, the value is read
                        // from that point or channel; otherwise all remaining tokens are
                        // concatenated, e.g. '$x$ = "a" $y$' gives a followed by y's value.
                        if (tokens.elementAt(2).type==0 && tokens.elementAt(2).key == IO) {
                            value = SystemState.ioGet(operand(alternateSpace,tokens.elementAt(3),""));
                            if (value!=null) sb.append(value);
                        } else if (tokens.elementAt(2).type==0 && tokens.elementAt(2).key == DMX) {
                            int intvalue = SystemState.dmxGet(Integer.parseInt(operand(alternateSpace,tokens.elementAt(3),"")));
                            if (intvalue!=-1) sb.append(intvalue);
                        }
                        else {
                            for (int i=2 ; i<tokens.size() ; i++)
                                sb.append(operand(alternateSpace,tokens.elementAt(i),""));   
                        }
                        value = sb.toString();
                        if (tokens.elementAt(1).data.equals("=")) {
                            SystemState.varSet(alternateSpace,tokens.elementAt(0).data,value);
                            return true;
                        }
                        // A quoted value with '+' is passed with the operator '.' instead of '+';
                        // every other operator, including round and format, is passed to varSet as
                        // written.
                        if (tokens.elementAt(2).type==2 && tokens.elementAt(1).data.equals("+")) {
                            SystemState.varSet(alternateSpace,tokens.elementAt(0).data, value, ".");
                            return true;
                        }
                        SystemState.varSet(alternateSpace,tokens.elementAt(0).data, value, tokens.elementAt(1).data);
                        return true;
                    }
                // Script action. Test mode creates the file's engine bundle if needed, as
                // scriptFunctionExec does, then either evaluates an INIT rule's script directly in
                // both engines' global scope, so what it defines stays visible to later scripts of
                // the file, or runs the script once in the test engine inside a wrapper function.
                case 5: // script
                    try {
                        ScriptEngineBundle bundle = scriptEngines.get(filename);
                        if (test) {
                            if (bundle==null) { //ADD ENGINE CODE BEFORE TEST RUN
                                bundle = new ScriptEngineBundle();
                                scriptEngines.put(filename, bundle);
                                bundle.engine.eval(new String(new RaldabexFile("scriptFunctions.js",null).getBytes())); //* CODE
                                bundle.engine.setBindings(bundle.engine.getBindings(ScriptContext.ENGINE_SCOPE),ScriptContext.GLOBAL_SCOPE); //* BINDING
                                bundle.engine.put("__run","1"); //* BINDING
                                bundle.engineTest.eval(new String(new RaldabexFile("scriptFunctions.js",null).getBytes())); //* CODE
                                bundle.engineTest.setBindings(bundle.engineTest.getBindings(ScriptContext.ENGINE_SCOPE),ScriptContext.GLOBAL_SCOPE); //* BINDING
                                bundle.engineTest.put("__run","0"); //* BINDING
                                bundle.engineTest.put("sessionId",null); //* BINDING
                                bundle.engineTest.put("triggerKey",null); //* BINDING
                                bundle.engineTest.put("triggerValue",null); //* BINDING
                            }
                            try {
                                // INIT scripts run here during loading and are skipped in run mode
                                // below, so their code runs once per load in each engine.
                                if ("INIT".equals(triggerKey)) {
                                    bundle.engine.eval(tokens.elementAt(0).data,bundle.engine.getBindings(ScriptContext.GLOBAL_SCOPE));  //* CODE
                                    bundle.engineTest.eval(tokens.elementAt(0).data,bundle.engineTest.getBindings(ScriptContext.GLOBAL_SCOPE)); //* CODE
                                    return true;
                                }
                                Bindings b = bundle.engineTest.createBindings();
                                bundle.engineTest.eval(new StringBuilder().append("function __$wrapper$__() ").append(tokens.elementAt(0).data).append("; __$wrapper$__();").toString(),b); //* CODE   
                                return true;
                            } catch (ScriptException e) {
                                String message = e.getMessage();
                                try {
                                    int i=message.lastIndexOf('(');
                                    if (i>0) message=message.substring(message.indexOf(':') + 1, i).trim();
                                    else message = message.substring(message.indexOf(':')+1).trim();
                                } catch (Exception ex) {message="Script error.";}
                                int line = e.getLineNumber();
                                raldabex.errorLog("Error reading " + filename + ": action script error, line: " + (linenumber+line-1) + " [" +message + "]");
                                EventsErrors.add(new String[] {filename, Integer.toString(linenumber+line-1), "action script error: " + message});
                                return false;   // REMOVE BAD EVENT
                            }
                        } else { // RUN SCRIPT
                            try {
                                // Run mode binds triggerKey, triggerValue and sessionId in fresh
                                // bindings for each run. A run-time error is logged only with user
                                // or verbose logging, and the action still returns true.
                                if (!"INIT".equals(triggerKey)) {
                                    Bindings b = bundle.engine.createBindings();
                                    b.put("triggerKey",triggerKey);
                                    b.put("triggerValue",triggerValue);
                                    b.put("sessionId",session);
                                    bundle.engine.eval(new StringBuilder().append("function __$wrapper$__() ").append(tokens.elementAt(0).data).append("; __$wrapper$__();").toString(),b); //* CODE
                                }
                                return true;  
                            } catch (ScriptException e) {
                                if (Configuration.userLog || Configuration.verboseLog) {
                                    String message = e.getMessage();
                                    try {
                                        int i=message.lastIndexOf('(');
                                        if (i>0) message=message.substring(message.indexOf(':') + 1, i).trim();
                                        else message = message.substring(message.indexOf(':')+1).trim();
                                    } catch (Exception ex) {message="Script error.";}
                                    raldabex.errorLog("EVENTS: run-time script error: " + message);
                                }
                                return true;
                            }
                        }
                    } catch (Exception e) {return false;}
                default:
                    // Command actions. Most handlers find the last '=' by scanning backward and
                    // treat the tokens between the keyword and it as target names, so 'io a b =
                    // on' acts on both a and b.
                    switch (key=tokens.elementAt(0).key) {
                        case CAMERA:
                            action = -1;
                            // ON and OFF switch the camera mode, RECON and RECOFF the recording
                            // mode, and a non-negative number triggers a recording with that
                            // number; anything else fails even in test mode. An unset variable
                            // value defaults to 'off'.
                            for (int i=tokens.size()-1 ; i>1 && operatorindex==-1 ; i--) {
                                if (tokens.elementAt(i).data.equals("=")) {operatorindex = i;}
                            }
                            // operatorindex < 2 means no target name precedes the '='; the scan
                            // stops above index 1, so an '=' right after the keyword is never
                            // found. Nothing after the '=' makes the value lookup throw, which
                            // gives false.
                            if (operatorindex<2) {return false;}
                            right1 = operand(alternateSpace,tokens.elementAt(operatorindex+1),"off");
                            if (right1.equalsIgnoreCase("ON")) action = 1;
                            else if (right1.equalsIgnoreCase("OFF")) action = 2;
                            else if (right1.equalsIgnoreCase("RECON")) action = 3;
                            else if (right1.equalsIgnoreCase("RECOFF")) action = 4;
                            else {
                                try {
                                    param = Integer.parseInt(right1);
                                    action = 0;
                                } catch (Exception e) {return false;}
                                if (param<0) return false;
                            }
                            if (!test) {
                                for(int i=1 ; i<operatorindex ; i++) {
                                    left = operand(alternateSpace,tokens.elementAt(i),"").toLowerCase();
                                    switch (action) {
                                        case 0:
                                            SystemState.cameraRecTrigger(left.toLowerCase(), "EVENTS", param, false);
                                            break;
                                        case 1:
                                            SystemState.cameraMode(left.toLowerCase(), true);
                                            break;
                                        case 2:
                                            SystemState.cameraMode(left.toLowerCase(), false);
                                            break;
                                        case 3:
                                            SystemState.cameraRecMode(left.toLowerCase(), true);
                                            break;
                                        case 4:
                                            SystemState.cameraRecMode(left.toLowerCase(), false);
                                            break;
                                    }
                                }
                                return true;
                            }
                            return true;

                        case CAMERAREC:
                        case CAMERARECFULL:
                            // The value must be a non-negative integer; CAMERARECFULL passes true
                            // as the last argument of cameraRecTrigger and CAMERAREC false.
                            for (int i=tokens.size()-1 ; i>1 && operatorindex==-1 ; i--) {
                                if (tokens.elementAt(i).data.equals("=")) {operatorindex = i;}
                            }
                            if (operatorindex<2) {return false;}
                            try {
                                right1 = operand(alternateSpace,tokens.elementAt(operatorindex+1),"0");
                                param = Integer.parseInt(right1);
                                if (param<0) return false;
                            } catch (Exception e) {return false;}
                            if (!test) {
                                for(int i=1 ; i<operatorindex ; i++) {
                                    left = operand(alternateSpace,tokens.elementAt(i),"");
                                    SystemState.cameraRecTrigger(left.toLowerCase(), "EVENTS",param,key==CAMERARECFULL);
                                }
                                return true;
                            }
                            return true;

                        case IO:
                            for (int i=tokens.size()-1 ; i>1 && operatorindex==-1 ; i--) {
                                if (tokens.elementAt(i).data.equals("=")) {operatorindex = i;}
                            }
                            if (operatorindex<2) {return false;}
                            // A single value after '=' is ON or OFF (lower-cased), FLIP, or copied
                            // as it is. Several values are concatenated into one string, unless
                            // the first is the IO keyword, in which case the current value of the
                            // IO point named next is copied, e.g. 'io a = io b'.
                            if (operatorindex+1==tokens.size()-1) {
                                right1 = operand(alternateSpace,tokens.elementAt(operatorindex+1),"off");
                                if (right1.equalsIgnoreCase("ON")) value = "on";
                                else if (right1.equalsIgnoreCase("OFF")) value = "off";
                                else if (right1.equalsIgnoreCase("FLIP")) {
                                    // FLIP computes the opposite of the first target's current
                                    // state only and sends it to every target: 0 and 1, off and on
                                    // swap; unknown becomes off; up or down becomes stop; offup
                                    // and offdown become down and up; a number or percentage above
                                    // 0 becomes off and 0 becomes on. For the one IO type named in
                                    // the test below the literal 'flip' is sent, and a target with
                                    // no value gets '0'.
                                    name = tokens.elementAt(1).data.toLowerCase();
                                    String iostate = SystemState.ioGet(name);
                                    if ("knx".equals(SystemState.ioGetType(name))) value = "flip";
                                    else if (iostate!=null) {
                                        if (iostate.equals("0")) value = "1";
                                        else if (iostate.equals("1")) value = "0";
                                        else if (iostate.equals("off")) value = "on";
                                        else if (iostate.equals("on")) value = "off";
                                        else if (iostate.equals("up")) value = "stop";
                                        else if (iostate.equals("down")) value = "stop";
                                        else if (iostate.equals("offup")) value = "down";
                                        else if (iostate.equals("offdown")) value = "up";
                                        else if (iostate.equals("unknown")) value = "off";
                                        else if (iostate.endsWith("%")) {
                                            try {
                                                if (Integer.parseInt(iostate.substring(0,iostate.length()-1))>0) value = "off";
                                                else value = "on";
                                            } catch (Exception e) {return false;}
                                        } else {
                                            try {
                                                if (Integer.parseInt(iostate)>0) value = "off";
                                                else value = "on";
                                            } catch (Exception e) {return false;}
                                        }
                                    } else value = "0";
                                } else value = operand(alternateSpace,tokens.elementAt(operatorindex+1),"");
                            } else if (!operand(alternateSpace,tokens.elementAt(operatorindex+1),"").equalsIgnoreCase("IO")) {
                                StringBuffer sb = new StringBuffer();
                                for (int i=operatorindex+1 ; i<tokens.size() ; i++)
                                    sb.append(operand(alternateSpace,tokens.elementAt(i),""));
                                value = sb.toString();
                            } else {
                                // right2 names the IO point to copy from; a null result leaves
                                // value null, and then nothing is sent.
                                right2 = operand(alternateSpace,tokens.elementAt(operatorindex+2),"");
                                value = SystemState.ioGet(right2.toLowerCase());
                            }
                            for (int i=1 ; i<operatorindex ; i++) {
                                try {
                                    left = operand(alternateSpace,tokens.elementAt(i),"").toLowerCase();
                                } catch (Exception e) {return false;}
                                // Nothing is sent in test mode, for a null value, or while event
                                // commands are disabled; the action still returns true.
                                if (!test && value!=null && !SystemState.haEventCommandsDisabled()) SystemState.ioSet(left,value);
                            }
                            return true;

                        case IR:
                            // Only 'ir name = code' is accepted; the name may be a variable, while
                            // the code token is used as written.
                            if (tokens.size()==4 && tokens.elementAt(2).data.equals("=")) {
                                if (!test && !SystemState.haEventCommandsDisabled()) {
                                    left = operand(alternateSpace,tokens.elementAt(1),"");
                                    raldabex.irtransCommand(left.toLowerCase(), tokens.elementAt(3).data);
                                }
                                return true;
                            }
                            return false;

                        case LOG:
                            // 'log = parts' concatenates the parts, resolving variables, and
                            // writes them to the message log.
                            if (tokens.elementAt(1).data.equals("=")) {
                                if (!test) {
                                    StringBuffer sb = new StringBuffer();
                                    for (int i=2 ; i<tokens.size() ; i++)
                                        sb.append(operand(alternateSpace,tokens.elementAt(i),""));
                                    raldabex.messageLog(sb.toString());
                                    return true;
                                }
                                return true;
                            }
                            return false;

                        case MUSIC:
                            for (int i=tokens.size()-1 ; i>1 && operatorindex==-1 ; i--) {
                                if (tokens.elementAt(i).data.equals("=")) {operatorindex = i;}
                            }
                            if (operatorindex<2) {return false;}
                            // OFF, ON and PLAY send a fixed button command to each player; other
                            // values, PAUSE included, fail even in test mode.
                            right1 = operand(alternateSpace,tokens.elementAt(operatorindex+1),"off");
                            action = -1;
                            if (right1.equalsIgnoreCase("OFF")) action = 0;
                            else if (right1.equalsIgnoreCase("ON")) action = 1;
                            else if (right1.equalsIgnoreCase("PLAY")) action = 2;
                            else return false;
                            if (!test && !SystemState.haEventCommandsDisabled()) {
                                for (int i=1 ; i<operatorindex ; i++) {
                                    left = operand(alternateSpace,tokens.elementAt(i),"").toLowerCase();
                                    switch (action) {
                                        case 0:
                                            raldabex.slimButton(left,"x_poweroff");
                                            break;
                                        case 1:
                                            raldabex.slimButton(left,"x_poweron");
                                            break;
                                        case 2:
                                            raldabex.slimButton(left,"now_playing;play");
                                            break;
                                    }
                                }
                                return true;
                            }
                            return true;

                        case PROGRAMTIMER:
                            // Unlike most handlers the scan reaches index 1, so an '=' right after
                            // the keyword is accepted and the loop below then has no targets. SET,
                            // REPEAT and RESET need a non-negative number after the command word,
                            // CLEAR none; a missing or non-numeric number throws, which gives
                            // false.
                            for (int i=tokens.size()-1 ; i>0 && operatorindex==-1 ; i--) {
                                if (tokens.elementAt(i).data.equals("=")) {operatorindex = i;}
                            }
                            if (operatorindex<1) {return false;}
                            name = tokens.elementAt(operatorindex+1).data;
                            if (name.equalsIgnoreCase("SET")) {
                                action = 0;
                                param = Integer.parseInt(operand(alternateSpace,tokens.elementAt(operatorindex+2),"0"));
                                if (param<0) return false;
                            }
                            else if (name.equalsIgnoreCase("CLEAR")) {
                                action = 1;
                            }
                            else if (name.equalsIgnoreCase("REPEAT")) {
                                action = 2;
                                param = Integer.parseInt(operand(alternateSpace,tokens.elementAt(operatorindex+2),"0"));
                                if (param<0) return false;
                            }
                            else if (name.equalsIgnoreCase("RESET")) {
                                action = 3;
                                param = Integer.parseInt(operand(alternateSpace,tokens.elementAt(operatorindex+2),"0"));
                                if (param<0) return false;
                            }
                            else return false;
                            if (test) {return true;}
                            for (int d=1 ; d<operatorindex ; d++) {
                                switch (action) {
                                    case 0:
                                        SystemState.programTimerSet(operand(alternateSpace,tokens.elementAt(d),"").toLowerCase(), param);
                                        break;
                                    case 1:
                                        SystemState.programTimerClear(operand(alternateSpace,tokens.elementAt(d),"").toLowerCase());
                                        break;
                                    case 2:
                                        SystemState.programTimerRepeat(operand(alternateSpace,tokens.elementAt(d),"").toLowerCase(), param);
                                        break;
                                    case 3:
                                        SystemState.programTimerReset(operand(alternateSpace,tokens.elementAt(d),"").toLowerCase(), param);
                                        break;
                                }
                            }
                            return true;

                        case UISET:
                            // Form 'uiset id.attr = value...'. With nothing after '=' the
                            // attribute is set to empty text; IO or DMX as the first value copies
                            // that point's current value; otherwise the parts are concatenated.
                            // The target is split at its first '.', so 'panel.color' gives id
                            // panel and attr color, and a target without '.' makes substring throw
                            // and the action fail.
                            if (tokens.size() >= 3 && tokens.elementAt(2).data.equals("=")) {
                                if (tokens.size()==3) {
                                    left = operand(alternateSpace,tokens.elementAt(1),".");
                                    sep = left.indexOf('.');
                                    String id = left.substring(0, sep).toLowerCase();
                                    String attr = left.substring(sep + 1).toLowerCase();
                                    if (!test) {
                                        if (!SystemState.uiSet(id, attr,""))
                                            return false;
                                        return true;
                                    }
                                    if (id.length()<1 || attr.length()<1) return false;
                                    return true;
                                } else if (tokens.elementAt(3).type == 0 && tokens.elementAt(3).key == IO) {
                                    left = operand(alternateSpace,tokens.elementAt(1),".");
                                    sep = left.indexOf('.');
                                    String id = left.substring(0, sep).toLowerCase();
                                    String attr = left.substring(sep + 1).toLowerCase();
                                    if (!test && !SystemState.uiSet(id, attr, SystemState.ioGet(operand(alternateSpace,tokens.elementAt(4),"")))) return false; 
                                    return true;  
                                } else if (tokens.elementAt(3).type == 0 && tokens.elementAt(3).key == DMX) {
                                    left = operand(alternateSpace,tokens.elementAt(1),".");
                                    sep = left.indexOf('.');
                                    String id = left.substring(0, sep).toLowerCase();
                                    String attr = left.substring(sep + 1).toLowerCase();
                                    if (!test && !SystemState.uiSet(id, attr,Integer.toString(SystemState.dmxGet(Integer.parseInt(operand(alternateSpace,tokens.elementAt(4),""))))))  return false;
                                    return true;
                                } else {
                                    left = operand(alternateSpace,tokens.elementAt(1),".");
                                    sep = left.indexOf('.');
                                    String id = left.substring(0, sep).toLowerCase();
                                    String attr = left.substring(sep + 1).toLowerCase();
                                    if (!test) {
                                        StringBuffer sb = new StringBuffer();
                                        for (int i=3 ; i<tokens.size() ; i++)
                                            sb.append(operand(alternateSpace,tokens.elementAt(i),""));
                                        if(!SystemState.uiSet(id, attr, sb.toString()))
                                            return false; 
                                        return true;  
                                    } 
                                    return true;   
                                }
                            }
                            return false;

                        case DMX:
                            // Targets before '=' are channel numbers or ranges 'from-to', expanded
                            // in order, e.g. '1-3 5' gives 1, 2, 3 and 5. This scan runs forward,
                            // so the first '=' is used. A channel below 1 fails the action only
                            // when its turn comes, after earlier channels were already set.
                            ArrayList<Integer> channels = new ArrayList<Integer>();

                            for (int i=1 ; i<tokens.size() && operatorindex==-1 ; i++) {
                                // assignment to channel list
                                if (tokens.elementAt(i).data.equals("=")) {operatorindex = i;}
                                else {
                                    left = operand(alternateSpace,tokens.elementAt(i),"0");
                                    sep = left.indexOf('-');
                                    if (sep>0) {  // range
                                        int from = Integer.parseInt(left.substring(0,sep).trim());
                                        int to = Integer.parseInt(left.substring(sep+1).trim());
                                        for (int j=from ; j<=to ; j++) channels.add(j);
                                    } else channels.add(Integer.parseInt(left));
                                }
                            }
                            // assignment not found
                            if (operatorindex<2) {return false;}

                            // ON restores each channel's remembered level from dmxMemGet, OFF
                            // sends -1, a number sets that level, 'dmx n' copies channel n's
                            // current level, and MERGE and UNMERGE become the markers -2 and -4.
                            right1 = operand(alternateSpace,tokens.elementAt(operatorindex+1),"off");

                            // check on multiple flip
                            multiflip = -1;
                            if (right1.equalsIgnoreCase("FLIP") && channels.size()>1) {
                                multiflip = 1;
                                for (int i=0 ; i<channels.size() ; i++)
                                    if (SystemState.dmxGet(channels.get(i))>0) {
                                        multiflip = 0;
                                        break;
                                    }
                                if (multiflip==1) {
                                    multiflip=2;
                                    for (int i=0 ; i<channels.size() ; i++)
                                        if (SystemState.dmxMemGet(channels.get(i))>0) {
                                            multiflip=1;
                                            break;
                                        }
                                }
                            }

                            for (int i=0 ; i<channels.size() ; i++) {
                                try {
                                    device = channels.get(i);
                                    if (device < 1) return false;
                                    // copy from memory
                                    if (right1.equalsIgnoreCase("ON")) {
                                        state = SystemState.dmxMemGet(device);
                                    }
                                    // set zero
                                    else if (right1.equalsIgnoreCase("OFF")) {
                                        state = -1;
                                    }
                                    // flip
                                    else if (right1.equalsIgnoreCase("FLIP")) {
                                        switch (multiflip) {
                                            case 2 : state = 255; break;
                                            case 1 : state = SystemState.dmxMemGet(device); break;
                                            case 0 : state = -1; break;
                                            case -1: if (SystemState.dmxGet(device)==0) state = SystemState.dmxMemGet(device);
                                            else state = -1;
                                            break;
                                            default : return false;
                                        }
                                    }
                                    // merge
                                    else if (right1.equalsIgnoreCase("MERGE")) {
                                        state = -2;
                                    }
                                    // unmerge
                                    else if (right1.equalsIgnoreCase("UNMERGE")) {
                                        state = -4;
                                    }
                                    // copy from another channel
                                    else {
                                        if (right1.toUpperCase().startsWith("DMX")) {
                                            right2 = operand(alternateSpace,tokens.elementAt(operatorindex+2),"0");
                                            rightdevice = Integer.parseInt(right2);
                                            if (rightdevice <= 0) return false;
                                            state = SystemState.dmxGet(rightdevice);
                                        }
                                        // set to specific value
                                        else {
                                            try {state = Integer.parseInt(right1);}
                                            catch (Exception e) {return false;}
                                        } 
                                    }
                                } catch (Exception e) {return false;}

                                // The markers become dmxMerge calls; every other state, including
                                // -1 for off, goes to dmxSet.
                                if (!test && !SystemState.haEventCommandsDisabled())
                                {
                                    if (state == -2) SystemState.dmxMerge(device,true);
                                    else if (state == -4) SystemState.dmxMerge(device,false);
                                    else SystemState.dmxSet(device,state);
                                }
                            }
                            return true;		

                        case WAIT:
                            // 'wait = seconds' sleeps the running thread for that time rounded to
                            // whole milliseconds, delaying the later actions of the same trigger;
                            // e.g. 1.5 sleeps 1500 ms. Test mode only checks that the value
                            // parses, and a negative value makes Thread.sleep throw, which gives
                            // false.
                            if (tokens.size()==3 && tokens.elementAt(1).data.equals("=")) {
                                right1 = operand(alternateSpace,tokens.elementAt(2),"0");
                                long millis;
                                try {
                                    millis = Math.round(Double.parseDouble(right1)*1000);
                                } catch (Exception e) {return false;}
                                if (!test) Thread.sleep(millis);
                                return true;
                            } 
                            return false;
                        case AUDIO:
                            // Test mode only checks 'audio target = kind ...' with at least five
                            // tokens. In run mode the target picks the branch: speaker and targets
                            // with the first set of prefixes accept 'file path' or 'voice[:name]
                            // text...'; targets with the last prefix need a ':' at index 2 or
                            // later followed by at least one character.
                            if (test) {
                                if (tokens.elementAt(2).data.equals("=") && tokens.size()>4) {
                                    return true;
                                }
                                return false;
                            }
                            if (!SystemState.haEventCommandsDisabled()) {
                                left = operand(alternateSpace,tokens.elementAt(1),"").toLowerCase();
                                right1 = operand(alternateSpace,tokens.elementAt(3),"").toLowerCase();

                                if (left.equals("speaker") || left.startsWith("web") || left.startsWith("axis@") ||
                                        left.startsWith("io@") || left.startsWith("rovio@")) {   	
                                    if (right1.equals("file")) {
                                        if (tokens.size()==5) {
                                            if (!test) AudioServer.file(left, operand(alternateSpace,tokens.elementAt(4),""));
                                            return true;
                                        }
                                        return false;
                                    } else if (right1.startsWith("voice")) {
                                        StringBuffer sb = new StringBuffer();
                                        String voice;
                                        // 'voice' alone passes a null voice; 'voice:name' selects
                                        // a voice, e.g. 'voice:en' gives en; any other suffix
                                        // fails.
                                        if (right1.length()==5)
                                            voice = null;
                                        else if (right1.charAt(5)==':' && right1.length()>6)
                                            voice = right1.substring(6);
                                        else return false;
                                        if (tokens.size()>4) {
                                            if (!test) {
                                                for (int i=4 ; i<tokens.size() ; i++)
                                                    sb.append(operand(alternateSpace,tokens.elementAt(i),""));
                                                AudioServer.voice(left,voice,sb.toString());
                                                return true;
                                            }
                                            return true;
                                        }
                                        return false;
                                    }
                                    return false;
                                } else if (left.startsWith("snom@")) {
                                    // s < 2 rejects a ':' at index 0 or 1, and the length test
                                    // requires at least one character after the ':'.
                                    int s = left.indexOf(':');
                                    if (s<2 || left.length()<s+2) return false;
                                    if (right1.equals("file")) {
                                        if (tokens.size()==5) {
                                            if (!test) AudioServer.file(left, operand(alternateSpace,tokens.elementAt(4),""));
                                            return true;
                                        }
                                        return false;
                                    } else if (right1.startsWith("voice")) {
                                        StringBuffer sb = new StringBuffer();
                                        String voice;
                                        if (right1.length()==5)
                                            voice = null;
                                        else if (right1.charAt(5)==':' && right1.length()>6)
                                            voice = right1.substring(6);
                                        else return false;
                                        if (tokens.size()>4) {
                                            if (!test) {
                                                for (int i=4 ; i<tokens.size() ; i++)
                                                    sb.append(operand(alternateSpace,tokens.elementAt(i),""));
                                                AudioServer.voice(left,voice,sb.toString());
                                                return true;
                                            }
                                            return true;
                                        }
                                        return false;
                                    }
                                    return false;
                                }
                                return false;
                            }
                            break;
                                
                        case LEAK:
                            // 'leak name = ...' accepts clear, 'period v', 'deviation v', 'io
                            // point' or a single reading. When LeakDetector.update returns a
                            // non-null flag, the LEAK trigger for that name fires at once with
                            // state1 1 or 0, nested inside this action and before the rule's
                            // remaining actions.
                            if (tokens.size()>3 && tokens.elementAt(2).type==1 && tokens.elementAt(2).data.equals("=")) {
                                name = tokens.elementAt(1).data;
                                if (tokens.elementAt(3).data.equalsIgnoreCase("clear") && tokens.size()==4) {
                                    if (!test) LeakDetector.clear(name);
                                    return true;
                                } else if (tokens.elementAt(3).data.equalsIgnoreCase("period") && tokens.size()==5) {
                                    if (!test) {
                                        return LeakDetector.options(name,"period",operand(alternateSpace,tokens.elementAt(4),""));
                                    } 
                                    return true;
                                } else if (tokens.elementAt(3).data.equalsIgnoreCase("deviation") && tokens.size()==5) {
                                    if (!test) {
                                        return LeakDetector.options(name,"deviation",operand(alternateSpace,tokens.elementAt(4),""));
                                    } 
                                    return true;
                                } else if (tokens.elementAt(3).type==0 && tokens.elementAt(3).key == IO && tokens.size()==5) {
                                    if (!test) {
                                        Boolean active;
                                        try {
                                            active = LeakDetector.update(name,Double.parseDouble(SystemState.ioGet(operand(alternateSpace,tokens.elementAt(4),""))));
                                            if (active!=null) eventsExec(Keywords[LEAK]+name,(active?1:0),0,null);
                                            return true;
                                        } catch (Exception e) {return false;}
                                    }
                                    return true;
                                } else if (tokens.size()==4) {
                                    if (!test) {
                                        Boolean active;
                                        try {
                                            active = LeakDetector.update(name,Double.parseDouble(operand(alternateSpace,tokens.elementAt(3),"")));
                                            if (active!=null) eventsExec(Keywords[LEAK]+name,(active?1:0),0,null);
                                            return true;
                                        } catch (Exception e) {return false;}
                                    }
                                    return true;
                                }
                            }
                            return false;

                        case COMM:
                            // Everything before the first '=' is concatenated into the port name
                            // and everything after it into the data, so 'comm port1 = "AT" $x$'
                            // writes AT followed by x's value. Both parts must be non-empty; the
                            // name is lower-cased and the data is not.
                            right1 = "";
                            left = "";
                            for (int i=1 ; i<tokens.size() ; i++) {
                                if (operatorindex==-1) {
                                    if (tokens.elementAt(i).type==1 && tokens.elementAt(i).data.equals("=")) {
                                        operatorindex = i;
                                    }
                                    else left += operand(alternateSpace,tokens.elementAt(i),"");
                                } else right1 += operand(alternateSpace,tokens.elementAt(i),"");
                            }
                            if (operatorindex==-1 || left.length()<1 || right1.length()<1) return false;
                            if (!test && !SystemState.haEventCommandsDisabled()) util.writeComm(left.toLowerCase(),right1);
                            return true;

                        case USER:
                            // Key and value are built from the parts around the first '=' as for
                            // COMM, and one of them may be empty. Unless
                            // PluginsWrapper.interceptUserKeys returns non-null, the command goes
                            // to the user handler picked by Configuration.userCommandMode, then to
                            // userCode, and then re-enters eventsExec with the USER trigger,
                            // passing the value as state3 when it is non-empty.
                            if (tokens.size() < 2) return false;
                            right1 = "";
                            left = "";
                            for (int i=1 ; i<tokens.size() ; i++) {
                                if (operatorindex==-1) {
                                    if (tokens.elementAt(i).type==1 && tokens.elementAt(i).data.equals("=")) {
                                        operatorindex = i;
                                    }
                                    else left += operand(alternateSpace,tokens.elementAt(i),"");
                                } else right1 += operand(alternateSpace,tokens.elementAt(i),"");
                            }
                            if (left.length()<1 && right1.length()<1) return false;
                            if (!test && PluginsWrapper.interceptUserKeys(null, null, left, right1, null)==null) {
                                switch (Configuration.userCommandMode) {
                                    case 1 : user.userCommand(left, right1); break;
                                    case 2 : user.userCommand(null, left, right1); break;
                                    case 3 : user.userCommand(null, null, left, right1); break;
                                    case 4 : user.userCommand(null, null, left, right1); break;
                                    default : user.virtualRemote(left, right1); break;
                                }
                                userCode.userCommand(null, null, left, right1);
                                if (right1.length()>0) eventsExec(Keywords[USER]+left,0,0,right1);
                                else eventsExec(Keywords[USER]+left,0,0,null);
                            }
                            return true;

                        case POWER:
                            // 'power = value' or 'power = io point' sets the power value,
                            // truncating decimals, e.g. 2.9 becomes 2; the IO point name is used
                            // as written, not resolved as a variable.
                            if (tokens.elementAt(1).data.equals("=")) {
                                if (!test) {
                                    if (tokens.elementAt(2).key == IO) {
                                        value = SystemState.ioGet(tokens.elementAt(3).data);
                                    }
                                    else value = operand(alternateSpace,tokens.elementAt(2),"0");
                                    SystemState.powerSet((int) Double.parseDouble(value));
                                }
                                return true;
                            }
                            return false;

                        case URL:
                            // 'url get address' and 'url get user:password address' perform a GET;
                            // 'url post address p data' and 'url post user:password address p
                            // data' perform a POST, with p passed to util.httpPostRead and the
                            // data URL-decoded first. The response then fires the URL trigger for
                            // the upper-cased address, with the status code as state1 and the body
                            // as state3.
                            if (tokens.size()>2 && tokens.elementAt(1).data.equalsIgnoreCase("get")) {
                                if (tokens.size()==3) {
                                    if (!test && !SystemState.haEventCommandsDisabled()) {
                                        String urlString = operand(alternateSpace,tokens.elementAt(2),"");
                                        java.net.URL url = new java.net.URL(urlString);
                                        HttpResponse response = util.httpGet(url,null,null);
                                        if (Configuration.verboseLog) raldabex.messageLog("EVENTS: URL: [" + urlString + "] RESPONSE CODE: " + response.code + " CONTENT: [" + response.content + "]");
                                        eventsExec(Keywords[URL]+urlString.toUpperCase(),response.code,0,response.content);
                                    }
                                    return true;
                                } else if (tokens.size()==4) {
                                    if (!test && !SystemState.haEventCommandsDisabled()) {
                                        String[] sa = operand(alternateSpace,tokens.elementAt(2),"").split(":");
                                        // Credentials must split on ':' into exactly two non-empty
                                        // parts, so a password containing ':' fails the action.
                                        if (sa.length==2 && sa[0].length()>0 && sa[1].length()>0) {
                                            String urlString = operand(alternateSpace,tokens.elementAt(3),"");
                                            java.net.URL url = new java.net.URL(urlString);
                                            HttpResponse response = util.httpGet(url,sa[0],sa[1]);
                                            if (Configuration.verboseLog) raldabex.messageLog("EVENTS: URL: [" + urlString + "] RESPONSE CODE: " + response.code + " CONTENT: [" + response.content + "]");
                                            eventsExec(Keywords[URL]+urlString.toUpperCase(),response.code,0,response.content);
                                        } else return false;
                                    }
                                    return true;
                                }
                                return false;
                            } else if (tokens.size()>4 && tokens.elementAt(1).data.equalsIgnoreCase("post")) {
                                if (tokens.size()==5) {
                                    if (!test && !SystemState.haEventCommandsDisabled()) {
                                        String urlString = operand(alternateSpace,tokens.elementAt(2),"");
                                        java.net.URL url = new java.net.URL(urlString);
                                        String data = URLDecoder.decode(operand(alternateSpace,tokens.elementAt(4),""),"UTF-8");
                                        HttpResponse response = util.httpPostRead(url,operand(alternateSpace,tokens.elementAt(3),""),data,null,null);
                                        if (Configuration.verboseLog) raldabex.messageLog("EVENTS: URL: [" + urlString + "] DATA: [" + data + "] RESPONSE CODE: " + response.code + " CONTENT: [" + response.content + "]");
                                        eventsExec(Keywords[URL]+urlString.toUpperCase(),response.code,0,response.content);
                                    }
                                    return true;
                                } else if (tokens.size()==6) {
                                    if (!test && !SystemState.haEventCommandsDisabled()) {
                                        String[] sa = operand(alternateSpace,tokens.elementAt(2),"").split(":");
                                        if (sa.length==2 && sa[0].length()>0 && sa[1].length()>0) {
                                            String urlString = operand(alternateSpace,tokens.elementAt(3),"");
                                            java.net.URL url = new java.net.URL(urlString);
                                            String data = URLDecoder.decode(operand(alternateSpace,tokens.elementAt(5),""),"UTF-8");
                                            HttpResponse response = util.httpPostRead(url,operand(alternateSpace,tokens.elementAt(4),""),data,sa[0],sa[1]);
                                            if (Configuration.verboseLog) raldabex.messageLog("EVENTS: URL: [" + urlString + "] DATA: [" + data + "] RESPONSE CODE: " + response.code + " CONTENT: [" + response.content + "]");
                                            eventsExec(Keywords[URL]+urlString.toUpperCase(),response.code,0,response.content);
                                        } else return false;
                                    }
                                    return true;
                                }
                                return false;
                            }
                            return false;

                        case MAIL:
                            // 'mail to... = from subject body...' needs at least three tokens
                            // after '='; each recipient before '=' gets a mail with the same
                            // sender, subject and body lines.
                            for (int i=tokens.size()-1 ; i>1 && operatorindex==-1 ; i--) {
                                if (tokens.elementAt(i).data.equals("=")) {operatorindex = i;}
                            }
                            if (operatorindex<2 || tokens.size()-operatorindex<4) return false;
                            else {
                                String from = operand(alternateSpace,tokens.elementAt(operatorindex+1),"");
                                String subject = operand(alternateSpace,tokens.elementAt(operatorindex+2),"");
                                Vector<String> body = new Vector<String>();
                                for (int i=operatorindex+3 ; i<tokens.size() ; i++)
                                    body.add(operand(alternateSpace,tokens.elementAt(i),""));
                                if (!test) {
                                    for (int i=1 ; i<operatorindex ; i++)
                                        userBase.sendMail(operand(alternateSpace,tokens.elementAt(i),""), from, subject, body);
                                    return true;
                                }
                                return true;
                            }

                        case PING:
                            // 'ping host... [= timeout]' uses 200 ms by default; a non-positive
                            // timeout fails and an unparsable one keeps 200. Each host is probed
                            // with InetAddress.isReachable and fires the PING trigger with state1
                            // 1 or 0, so the probes and the rules they fire run one after another
                            // inside this action. A host that cannot be resolved fires nothing.
                            if (tokens.size()>1) {
                                int timeout = 200;

                                if (tokens.elementAt(tokens.size()-2).data.equals("=")) {
                                    try {
                                        int t = Integer.parseInt(tokens.elementAt(tokens.size()-1).data);
                                        if (t<=0) return false;
                                        timeout = t;
                                    } catch (Exception e) {}
                                }

                                if (!test) {
                                    for (int i=1 ; i<tokens.size() && !tokens.elementAt(i).data.equals("=") ; i++) {
                                        String netname = tokens.elementAt(i).data;
                                        try {if (InetAddress.getByName(netname).isReachable(timeout)) eventsExec(Keywords[PING]+netname,1,0,null);
                                        else eventsExec(Keywords[PING]+netname,0,0,null);
                                        } catch (Exception e) {}
                                    }
                                    return true;
                                }
                                return true;
                            }

                            return false;

                        case DATALOGGER:
                            // Subcommands after '=': 'options param value', 'refresh', 'clear',
                            // 'file type path...', or a single value or 'io point' that updates
                            // each named logger. 'refresh' is only validated and does nothing in
                            // run mode.
                            for (int i=tokens.size()-1 ; i>1 && operatorindex==-1 ; i--) {
                                if (tokens.elementAt(i).data.equals("=")) {operatorindex = i;}
                            }
                            if (operatorindex<2) {return false;}
                            String optionsParam; String optionsValue;
                            if (tokens.elementAt(operatorindex+1).data.equalsIgnoreCase("options")) {
                                if (tokens.size()-operatorindex==4) {
                                    optionsParam = operand(alternateSpace,tokens.elementAt(operatorindex+2),"");
                                    optionsValue = operand(alternateSpace,tokens.elementAt(operatorindex+3),"");
                                    if (!test) {
                                        for (int i=1 ; i<operatorindex ; i++) 
                                            SystemState.dataLoggerOptions(operand(alternateSpace,tokens.elementAt(i),""), optionsParam, optionsValue);
                                        return true;
                                    }
                                    return true;
                                }
                                return false;
                            } else if (tokens.elementAt(operatorindex+1).data.equalsIgnoreCase("refresh")) {
                                if (tokens.size()-operatorindex!=2) {return false;}
                                return true;
                            }  else if (tokens.elementAt(operatorindex+1).data.equalsIgnoreCase("clear")) {
                                if (tokens.size()-operatorindex==2) {
                                    if (!test) {
                                        for (int i=1 ; i<operatorindex ; i++) 
                                            SystemState.dataLoggerClear(operand(alternateSpace,tokens.elementAt(i),""));
                                        return true;
                                    }
                                    return true;
                                }
                                return false;
                            } else if (tokens.elementAt(operatorindex+1).data.equalsIgnoreCase("file")) {
                                // For 'file', type log may end with the word timestamp, which is
                                // then not part of the path; stat, csvread and csvreadover take
                                // all remaining tokens as path; csvwrite may carry options. The
                                // timestamp flag is read from the last token for every type, but
                                // only log leaves it out of the path.
                                String filetype = tokens.elementAt(operatorindex+2).data;
                                StringBuffer path = new StringBuffer();
                                boolean timestamp = tokens.elementAt(tokens.size()-1).data.equalsIgnoreCase("timestamp");

                                if (filetype.equalsIgnoreCase("log")) {
                                    for (int i=operatorindex+3 ; i<(timestamp ? tokens.size()-1 : tokens.size()) ; i++)
                                        path.append(operand(alternateSpace,tokens.elementAt(i),""));
                                    if (path.length()==0) return false;
                                } else if (filetype.equalsIgnoreCase("stat") || filetype.equalsIgnoreCase("csvread") || filetype.equalsIgnoreCase("csvreadover")) {
                                    for (int i=operatorindex+3 ; i<tokens.size() ; i++)
                                        path.append(operand(alternateSpace,tokens.elementAt(i),""));
                                    if (path.length()==0) return false;
                                } else if (filetype.equalsIgnoreCase("csvwrite")) {
                                    int fromLabel = 0;
                                    int fromValue = 0;
                                    int toLabel = 0;
                                    int toValue = 0;  
                                    int groupbyLabel = 0;
                                    int groupbyValue = 0;
                                    int pathLabel = 0;
                                    String s;
                                    // Labels are recorded by position, and the token right after a
                                    // label must be its value, otherwise the label is forgotten.
                                    // 'from 123456789012' is kept, while 'from x' drops the from
                                    // option; groupby accepts year, month, day or hour.
                                    for (int i=operatorindex+3 ; i<tokens.size() ; i++) {
                                        s = tokens.elementAt(i).data;
                                        if (s.equalsIgnoreCase("from")) {
                                            fromLabel = i;
                                        } else if (s.equalsIgnoreCase("to")) {
                                            toLabel = i;
                                        } else if (s.equalsIgnoreCase("groupby")) {
                                            groupbyLabel = i;
                                        } else if (s.equalsIgnoreCase("path")) {
                                            pathLabel = i;
                                        } else if (fromLabel > 0 && fromValue == 0) {
                                            if (s.length()==12 && s.matches("\\d+")) fromValue = i;
                                            else fromLabel = 0;
                                        } else if (toLabel > 0 && toValue == 0) {
                                            if (s.length()==12 && s.matches("\\d+")) toValue = i;
                                            else toLabel = 0;
                                        } else if (groupbyLabel > 0 && groupbyValue == 0) {
                                            if (s.equalsIgnoreCase("year") || s.equalsIgnoreCase("month") || s.equalsIgnoreCase("day") || s.equalsIgnoreCase("hour")) groupbyValue = i;
                                            else groupbyLabel = 0;
                                        }
                                    }
                                    // The options are folded into the type string, e.g. 'csvwrite
                                    // from F to T groupby day', and the path is made of the tokens
                                    // after 'path'. Without both a valid from and a path label,
                                    // all tokens after the type form the path.
                                    if (fromLabel > 0 && fromValue > 0 && pathLabel > 0) {
                                        filetype = new StringBuilder().append(filetype).append(" from ").append(tokens.elementAt(fromValue).data).toString();
                                        if (toValue > 0) filetype = new StringBuilder().append(filetype).append(" to ").append(tokens.elementAt(toValue).data).toString();
                                        if (groupbyValue > 0) filetype = new StringBuilder().append(filetype).append(" groupby ").append(tokens.elementAt(groupbyValue).data).toString();
                                        for (int i=pathLabel+1 ; i<tokens.size() ; i++)
                                        path.append(operand(alternateSpace,tokens.elementAt(i),""));
                                    }
                                    else {
                                        for (int i=operatorindex+3 ; i<tokens.size() ; i++)
                                            path.append(operand(alternateSpace,tokens.elementAt(i),""));
                                    }
                                    if (path.length()==0) return false;
                                }
                                else return false;
                                // Logger names are the raw tokens between the keyword and '=', not
                                // resolved as variables.
                                String[] names = new String[operatorindex-1];
                                for (int i=0 ; i<names.length ; i++)
                                    names[i] = tokens.elementAt(i+1).data;
                                if (!test) { 
                                    SystemState.dataLoggerSave(filetype, names, path.toString(), timestamp);
                                    return true;
                                } 
                                return true;
                            } else if (tokens.size()-operatorindex==2) {
                                Double updatevalue;
                                if (!test) {
                                    try {
                                        updatevalue = Double.parseDouble(operand(alternateSpace,tokens.elementAt(operatorindex+1),null));
                                    } catch (Exception e) {updatevalue = null;}
                                    for (int i=1 ; i<operatorindex ; i++) 
                                        SystemState.dataLoggerUpdate(operand(alternateSpace,tokens.elementAt(i),""), updatevalue);
                                    return true;
                                }
                                return true; 
                            } else if (tokens.size()-operatorindex==3) {
                                if (!test) {
                                    Token token = tokens.elementAt(operatorindex+1);
                                    // 'logger = io point' reads the point's current value; an
                                    // unparsable value updates with null, and any other two-token
                                    // form fails in run mode while the test accepts it.
                                    if (token.type == 0 && token.key == IO) {
                                        Double updatevalue;
                                        try {
                                            updatevalue = Double.parseDouble(SystemState.ioGet(operand(alternateSpace,tokens.elementAt(operatorindex+2),null)));
                                        } catch (Exception e) {updatevalue = null;}
                                        for (int i=1 ; i<operatorindex ; i++)
                                            SystemState.dataLoggerUpdate(operand(alternateSpace,tokens.elementAt(i),""), updatevalue);
                                        return true;
                                    }
                                    return false;
                                } else return true;
                            }
                            return false;
                            
                        case DATESET:
                            // 'dateset = parts' concatenates the parts, or 'dateset = io point'
                            // reads the point, and passes the text to SystemTime.execDate.
                            if (tokens.elementAt(1).data.equals("=") && tokens.size()>2) {
                                if (!test) {
                                    if (tokens.elementAt(2).key != IO) {
                                        StringBuffer sb = new StringBuffer();
                                        for (int i=2 ; i<tokens.size() ; i++)
                                            sb.append(operand(alternateSpace,tokens.elementAt(i),""));
                                        value = sb.toString();
                                    } else value = SystemState.ioGet(tokens.elementAt(3).data);
                                    SystemTime.execDate(value);
                                }
                                return true;
                            }
                            return false;
                            
                        case NLP: 
                            // Same forms as DATESET; the text goes to NLPEngine.languageProcessor
                            // with null for its first two arguments.
                            if (tokens.elementAt(1).data.equals("=")) {
                                if (!test) {
                                    if (tokens.elementAt(2).key != IO) {
                                        StringBuffer sb = new StringBuffer();
                                        for (int i=2 ; i<tokens.size() ; i++)
                                            sb.append(operand(alternateSpace,tokens.elementAt(i),""));
                                        value = sb.toString();
                                    } else value = SystemState.ioGet(tokens.elementAt(3).data);
                                    NLPEngine.languageProcessor(null, null, value);
                                }
                                return true;
                            }
                            return false;
                            
                        case UISESSIONSET:
                            // Same forms as UISET, but the change applies to the session passed
                            // into actionExec, which is null unless the five-argument eventsExec
                            // was used.
                            if (tokens.size() >= 3 && tokens.elementAt(2).data.equals("=")) {
                                if (tokens.size()==3) {
                                    left = operand(alternateSpace,tokens.elementAt(1),".");
                                    sep = left.indexOf('.');
                                    String id = left.substring(0, sep).toLowerCase();
                                    String attr = left.substring(sep + 1).toLowerCase();
                                    if (!test) {
                                        if (!SystemState.uiSet(session, id, attr,""))
                                            return false;
                                        return true;
                                    }
                                    if (id.length()<1 || attr.length()<1) return false;
                                    return true;
                                } else if (tokens.elementAt(3).type == 0 && tokens.elementAt(3).key == IO) {
                                    left = operand(alternateSpace,tokens.elementAt(1),".");
                                    sep = left.indexOf('.');
                                    String id = left.substring(0, sep).toLowerCase();
                                    String attr = left.substring(sep + 1).toLowerCase();
                                    if (!test && !SystemState.uiSet(session, id, attr, SystemState.ioGet(operand(alternateSpace,tokens.elementAt(4),"")))) return false; 
                                    return true;  
                                } else if (tokens.elementAt(3).type == 0 && tokens.elementAt(3).key == DMX) {
                                    left = operand(alternateSpace,tokens.elementAt(1),".");
                                    sep = left.indexOf('.');
                                    String id = left.substring(0, sep).toLowerCase();
                                    String attr = left.substring(sep + 1).toLowerCase();
                                    if (!test && !SystemState.uiSet(session, id, attr,Integer.toString(SystemState.dmxGet(Integer.parseInt(operand(alternateSpace,tokens.elementAt(4),""))))))  return false;
                                    return true;
                                } else {
                                    left = operand(alternateSpace,tokens.elementAt(1),".");
                                    sep = left.indexOf('.');
                                    String id = left.substring(0, sep).toLowerCase();
                                    String attr = left.substring(sep + 1).toLowerCase();
                                    if (!test) {
                                        StringBuffer sb = new StringBuffer();
                                        for (int i=3 ; i<tokens.size() ; i++)
                                            sb.append(operand(alternateSpace,tokens.elementAt(i),""));
                                        if(!SystemState.uiSet(session, id, attr, sb.toString()))
                                            return false; 
                                        return true;  
                                    } 
                                    return true;   
                                }
                            }
                            return false;

                        case HAACTIVE:
                            break;

                        case FILELOG:
                            // 'filelog path = parts' concatenates the parts and passes them to
                            // util.fileLog with the path, which may be a variable; an empty or
                            // unset path writes nothing but still returns true. The test requires
                            // at least one part.
                            if (tokens.elementAt(2).data.equals("=")) {
                                if (!test) {
                                    StringBuffer sb = new StringBuffer();
                                    for (int i=3 ; i<tokens.size() ; i++)
                                        sb.append(operand(alternateSpace,tokens.elementAt(i),""));
                                    String pathname = operand(alternateSpace,tokens.elementAt(1),null);
                                    if (pathname!=null && pathname.length()>0) util.fileLog(pathname,sb.toString());
                                    return true;
                                }
                                if (tokens.size()>3) return true;
                            }
                            return false;

                        case USERTIMERSET:
                            // Exactly 'usertimerset name = on hour minutes duration days'; each
                            // part may be empty or 'null' to leave it unset. The mode is set only
                            // when userTimerSet returned 1 and an on value was given, and the
                            // action returns true only when the last call returned 1.
                            if (tokens.size() == 8 && tokens.elementAt(2).data.equals("=")) {
                                if (!test) {
                                    String v = operand(alternateSpace,tokens.elementAt(3),null);
                                    Boolean on = (v==null || v.length()==0 || v.equalsIgnoreCase("null")) ? null : Boolean.parseBoolean(v);
                                    v = operand(alternateSpace,tokens.elementAt(4),null);
                                    Integer hour = (v==null || v.length()==0 || v.equalsIgnoreCase("null")) ? null : Integer.parseInt(v);
                                    v = operand(alternateSpace,tokens.elementAt(5),null);
                                    Integer minutes = (v==null || v.length()==0 || v.equalsIgnoreCase("null")) ? null : Integer.parseInt(v);
                                    v = operand(alternateSpace,tokens.elementAt(6),null);
                                    Integer duration = (v==null || v.length()==0 || v.equalsIgnoreCase("null")) ? null : Integer.parseInt(v);
                                    v = operand(alternateSpace,tokens.elementAt(7),null);
                                    String days = (v==null || v.length()==0 || v.equalsIgnoreCase("null")) ? null : v;
                                    int ret = SystemState.userTimerSet(tokens.elementAt(1).data,hour,minutes,duration,days);
                                    if (ret==1&&on!=null) ret = SystemState.userTimerSetMode(tokens.elementAt(1).data,on);
                                    if (ret==1) return true;
                                    return false;
                                }
                                return true;
                            }
                            return false;

                        default:
                            return false;
                    }
                    // HAACTIVE, and AUDIO when event commands are disabled
                    if (tokens.size()==3 && tokens.elementAt(1).data.equals("=")) {
                        if (!test) {
                            String v = operand(alternateSpace,tokens.elementAt(2),"");
                            if ("true".equalsIgnoreCase(v) || "1".equals(v)) {
                                SystemState.haForceInactiveStateSet(false);
                            } else if ("false".equalsIgnoreCase(v) || "0".equals(v)) {
                                SystemState.haForceInactiveStateSet(true);
                            } else return false;
                        }
                        return true;
                    }
                    return false;
            }
        } catch (OutOfMemoryError e) {return false;}
        catch (Exception e) {
            return false;
        } 
    } 
}
