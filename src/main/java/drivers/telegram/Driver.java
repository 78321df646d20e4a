/*
 * Links a named server instance to a Telegram bot. It long-polls for updates, publishes messages
 * from allowed senders as I/O values, and turns client commands into outgoing text, HTML or photo
 * messages. When a password is set, a sender is allowed by sending that password. Allowed ids are
 * kept in a per-server properties file, where a leading "-" on a key marks a disabled user, and
 * the file is reloaded whenever its modification time changes. The bot is created lazily in loop,
 * and any failure drops it back to offline so that a later pass reconnects.
 */
package drivers.telegram;

import com.raldabex.Configuration;
import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.util;

import drivers.telegram.requests.SendMessageRequest;
import drivers.telegram.requests.SendPhotoRequest;
import drivers.telegram.types.Message;
import drivers.telegram.types.ReplyKeyboardMarkup;
import drivers.telegram.types.ReplyMarkup;
import drivers.telegram.types.Update;
import drivers.telegram.types.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Driver extends driverBase {

  public static final int DEFAULTSOCKETPORT = 0;
  public static final int COMMANDSQUEUESIZE = 256;
  public static final boolean SHUTDOWNWHENSLAVE = true;

  /**
   * Long-poll wait, in seconds, passed to pollUpdates on each loop pass.
   */
  private static final int POLLING_TIMEOUT_SECONDS = 30;
  /**
   * Millisecond timeout used for getBotName and for every sendRequest.
   */
  private static final int READ_TIMEOUT_MILLIS = 10000;
  
  /**
   * Selects the temp-file prefix in usersFileSave, and whether the target must be deleted before
   * the rename.
   */
  public static final boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1;

  /**
   * Static, so a password set by command outlives the instance and overrides configuration when
   * init runs again for the same server name.
   */
  private static Properties passwords = new Properties();
  private static Properties tokens = new Properties();

  //--------------------------------------------------------------------
  private String serverName = null;
  /**
   * Stays null until the first successful connect; loop calls end only while this is true, so a
   * missing token reports offline just once.
   */
  private Boolean online = null;
  private String token = null;
  private String password = null;
  /**
   * Null means not connected, and the next loop pass builds a new bot from the token.
   */
  private TelegramBot telegram = null;
  /**
   * Next update id to request; it is null until the first update arrives.
   */
  private Integer offset = null;
  /**
   * Keys are user ids as decimal strings and values are display names, with "-" prefixing disabled
   * ids; the object also serves as the lock for file load and save.
   */
  private Properties users = new Properties();
  private File usersFile = null;
  /**
   * Starts at -1, which lastModified never returns, so the first check always loads or clears.
   */
  private long usersFileLastModified = -1;


  /*******************************************************
   * Initializes the driver from its configuration.      *
   *******************************************************/
  @Override
  public boolean init(String name, HashMap<String,String> config) {
    super.init(name);
    serverName = name;

    token = config.get("token");
    // A token stored by an earlier token command wins over the configured one.
    if (tokens.containsKey(serverName)) {
      token = tokens.getProperty(serverName);
    } else {
      token = config.get("token");
    }
    if (passwords.containsKey(serverName)) {
      password = passwords.getProperty(serverName);
    } else {
      password = config.get("password");
    }
    // For example, server "Bot1" uses telegram-bot1.ini in the working directory.
    usersFile = new File("telegram-"+serverName.toLowerCase()+".ini");
    // Users load only while a password is active; with no password every sender is accepted.
    if (password != null) usersFileCheckLoad();
    
    return true;
  }


  /************************************************************************************
   * Called repetitively to execute the driver internal loop.                         *
   ************************************************************************************/
  @Override
  public boolean loop() {
    try {
      if (token != null) {
        if (telegram != null) {
          List<Update> updates = telegram.pollUpdates(offset, null, POLLING_TIMEOUT_SECONDS);
          for (int i=0; i<updates.size(); i++) {
            Update update = updates.get(i);
            Message message = null;
            try {
              // An update whose getMessage throws is read as an edited message; if that also
              // fails, message stays null and the update only advances the offset.
              message = update.getMessage();
            } catch (JSONException e) {
              // Edited message
              try {
                message = new Message((JSONObject) update.get("edited_message"));
              } catch (JSONException e1) {}
            }
            // Update offset
            int updateId = update.getUpdateId();
            // Acknowledges the update so the next poll skips it; for example, after updates 41 and
            // 42 the offset becomes 43.
            if ((offset == null) || (updateId >= offset)) offset = updateId + 1;
            // Process message
            if (message != null) {
              String text = message.getText();
              User sender = message.getFrom();
              long id = sender.getId();
              if (Configuration.verboseLog) messageLog(serverName + ": Message: " + message.toString().replaceAll("[\\t\\n\\r]+"," "));
              // Reloads first so that hand edits to the users file take effect before this sender
              // is checked.
              if (password != null) usersFileCheckLoad();
              // The trimmed text must match the password exactly, and the password message itself
              // is never published.
              if ((password != null) && (text != null) && (password.equals(text.trim()))) {
                // Authenticate
                if (users.containsKey(Long.toString(id))) {
                  messageLog(serverName + ": User id: " + id + " already authenticated");
                } else if (!users.containsKey("-" + id)) {
                  synchronized(users) {
                    users.put(Long.toString(id), getUserFullName(sender));
                    usersFileSave();
                  }
                  messageLog(serverName + ": User id: " + id + " authenticated");
                } else {
                  errorLog(serverName + ": Authentication message rejected from disabled sender id: " + id + " (" + getUserFullName(sender) + ")");
                }
              } else if ((password != null) && (!users.containsKey(Long.toString(id)))) {
                // Reject
                if (Configuration.verboseLog) errorLog(serverName + ": Message rejected from unauthorized sender id: " + id + " (" + getUserFullName(sender) + ")");
              } else {
                // Publish message
                ioWriteForced("message.json", message.toString());
                if (text != null) ioWriteForced("message." + id, text);
              }
            }
          }
        } else {
          // Connect branch: getBotName checks the token, and if it throws, the catch below ends
          // the connection and the next pass retries.
          this.telegram = new TelegramBot(token);
          String botName = this.telegram.getBotName(READ_TIMEOUT_MILLIS);
          this.online = true;
          ioWrite("connection", "online");
          ioWrite("bot", botName);
        }
      } else {
        // With no token, report offline once and then idle five seconds per pass.
        if ((online != null) && online) end();
        sleep(5000);
      }
    } catch (Exception e) {
      // Any polling or connect error waits, then goes offline, so the next pass builds a fresh
      // bot.
      errorLog(serverName + ": Polling exception: " + e);
      sleep(5000);
      end();
    }
    return true;
  }


  /*************************************************
   * Closes the bot connection.                    *
   *************************************************/
  @Override
  public boolean end() {
    this.telegram = null;
    this.online = false;
    ioWrite("connection", "offline");
    ioWrite("bot", "");
    return true;
  }


  /*****************************************
   * Called when a client command is sent. *
   *****************************************/
  @Override
  public void command(String name, String value) {

    // Command names are matched case-insensitively.
    name = name.toLowerCase();
    String text = (value==null)?"":value.trim();

    try {

      if (name.startsWith("message.")) {

        // Get text and parse mode
        String parseMode;
        int messageId;
        // "message.html.12345.77" gives mode "html", recipient 12345 and a reply to message 77,
        // while "message.12345" gives no mode and reply id 0.
        String[] to = name.substring(8).split("[.]");
        if ((to[0].equals("html")) || (to[0].equals("image"))) {
          parseMode = to[0];
          to[0] = to[1];
          messageId = (to.length == 3) ? Integer.parseInt(to[2]) : 0;
        } else {
          parseMode = null;
          messageId = (to.length == 2) ? Integer.parseInt(to[1]) : 0;
        }

        // Check keyboard
        int keyboardStartIndex = text.indexOf('[');
        ReplyKeyboardMarkup replyKeyboard = null;
        // A trailing bracket block becomes a reply keyboard: "Pick [[Yes,No],[Cancel]]" sends
        // "Pick" with rows [Yes,No] and [Cancel]; the block starts at the first '['.
        if ((keyboardStartIndex >= 0) && text.endsWith("]")) {
          String keyboardText = text.substring(keyboardStartIndex + 1, text.length() - 1);
          text = text.substring(0, keyboardStartIndex).trim();
          String[][] keyboard = matrixParser(keyboardText);
          replyKeyboard = new ReplyKeyboardMarkup(keyboard, false, true, false);
        }

        // Send message to one or all enabled authenticated users
        if (to[0].equalsIgnoreCase("all")) {
          // "all" sends to every key without "-", with no reply id.
          if (password != null) usersFileCheckLoad();
          Enumeration<Object> e = users.keys();
          while (e.hasMoreElements()) {
            String u = (String) e.nextElement();
            if (!u.startsWith("-")) {
              send(Long.parseLong(u), text, parseMode, 0, replyKeyboard);
            }
          }
        } else {
          send(Long.parseLong(to[0]), text, parseMode, messageId, replyKeyboard);
        }

      } else if (name.equalsIgnoreCase("password")) {
        // An empty value clears the password, so all senders are accepted from then on.
        if (text.length() > 0) {
          password = new String(text);
          passwords.put(serverName, password);
        } else {
          password = null;
          passwords.remove(serverName);
        }
      } else if (name.equalsIgnoreCase("token")) {
        // Resending the same token does nothing; a new token ends the connection so loop
        // reconnects with it.
        if ((text.length() > 0) && !text.equals(token)) {
          end();
          token = new String(text);
          tokens.put(serverName, token);
        } else if (text.length() == 0) {
          end();
          token = null;
          tokens.remove(serverName);
        }
      } else if (name.equalsIgnoreCase("disable")) {
        // Disabling renames the key to "-id" and keeps the name; unknown ids are ignored, and the
        // value is used untrimmed.
        synchronized(users) {
          if (users.containsKey(value)) {
            String userName = users.getProperty(value);
            users.remove(value);
            users.put("-" + value, userName);
            usersFileSave();
            messageLog(serverName + ": User id: " + value + " disabled");
          }
        }
      } else if (name.equalsIgnoreCase("enable")) {
        // Reverses disable by moving the "-id" entry back to the plain id.
        synchronized(users) {
          if (users.containsKey("-" + value)) {
            String userName = users.getProperty("-" + value);
            users.remove("-" + value);
            users.put(value, userName);
            usersFileSave();
            messageLog(serverName + ": User id: " + value + " enabled");
          }
        }
      }

    } catch (Exception e) {
      // Errors such as a non-numeric id, or "html" with no recipient after it, are logged rather
      // than thrown.
      errorLog(serverName + ": Command exception: " + e);
    }

  }


  // ----------------------------------------------------------------------
  // -- Not driver methods -------------------------------------------------
  // ----------------------------------------------------------------------


  private void send(long chatId, String text, String parseMode, Integer replyToMessageId,
                    ReplyMarkup replyMarkup) throws Exception {
    Object r;
    // Image mode expects text starting with "cam:" or "file:"; any other image text sends nothing.
    if ("image".equals(parseMode)) {
      String textl = text.toLowerCase();
      // "cam:front Hello" takes the lowercased camera key "cam:front" and the caption "Hello".
      if (textl.startsWith("cam:")) {
        int i = text.indexOf(' ');
        File f;
        if (i == -1) {
          text="";
          f = util.getCameraTempFile(textl);
        } else {
          text = text.substring(i).trim();
          f = util.getCameraTempFile(textl.substring(0, i));
        }
        try {
          SendPhotoRequest sendPhotoRequest = new SendPhotoRequest(chatId, f.toPath(), text,
                                                                   replyToMessageId, replyMarkup);
          r = this.telegram.sendRequest(sendPhotoRequest, READ_TIMEOUT_MILLIS);
        } finally {
          // The camera temp file is deleted whether or not the send succeeded.
          f.delete();
        }
        if (Configuration.verboseLog) {
          messageLog(serverName + ": Message sent: " + r.toString().replaceAll("[\\t\\n\\r]+"," "));
        }
      } else if (textl.startsWith("file:")) {
        int i = text.indexOf(' ');
        File f;
        if (i == -1) {
          // "file:/tmp/a.jpg Look" sends /tmp/a.jpg, keeping the path's case, with the caption
          // "Look".
          f = new File(text.substring(5));
          text = "";
        } else {
          f = new File(text.substring(5, i));
          text = text.substring(i).trim();
        }
        SendPhotoRequest sendPhotoRequest = new SendPhotoRequest(chatId, f.toPath(), text,
                                                                 replyToMessageId, replyMarkup);
        r = this.telegram.sendRequest(sendPhotoRequest, READ_TIMEOUT_MILLIS);
        if (Configuration.verboseLog) {
          messageLog(serverName + ": Message sent: " + r.toString().replaceAll("[\\t\\n\\r]+"," "));
        }
      }
    } else {
      // Every other mode, including null and "html", is sent as a text message.
      SendMessageRequest sendMessageRequest = new SendMessageRequest(chatId, text, parseMode,
                                                                     false, replyToMessageId, replyMarkup);
      r = this.telegram.sendRequest(sendMessageRequest, READ_TIMEOUT_MILLIS);
      if (Configuration.verboseLog) {
        messageLog(serverName + ": Message sent: " + r.toString().replaceAll("[\\t\\n\\r]+"," "));
      }
    }
  }


  /**
   * Joins first and last name with a space only when both exist; if an exception occurs, the part
   * built so far is returned.
   */
  private String getUserFullName(User user) {
    StringBuffer sb = new StringBuffer();
    try {
      String first = user.getFirstName();
      String last = user.getLastName();
      if (first != null) sb.append(first);
      if ((first != null) && (last != null)) sb.append(" ");
      if (last != null) sb.append(last);
    } catch (Exception e) {}
    return sb.toString();
  }


  private void usersFileCheckLoad() {
    try {
      synchronized(users) {
        long t = usersFile.lastModified();
        // An unchanged modification time skips the reload.
        if (t == usersFileLastModified) return;
        usersFileLastModified = t;
        // lastModified returns 0 for a missing file, so deleting the file removes all users.
        if (t == 0) {
          users.clear();
          raldabex.messageLog(serverName + ": " + usersFile.getName() + " users file cleared");
        } else {
          FileInputStream fis = new FileInputStream(usersFile);
          // Reads into a fresh map so a failed read leaves the current users untouched.
          Properties loaded = new Properties();
          loaded.load(fis);
          fis.close();
          users.clear();
          users.putAll(loaded);
          raldabex.messageLog(serverName + ": " + usersFile.getName() + " users file reloaded");
        }
      }
    } catch (Exception e) {
      // Resets the stamp so the next call tries to load again.
      usersFileLastModified = -1;
      errorLog(serverName + ": " + usersFile.getName() + " users file load exception: " + e);
    }
  }


  private void usersFileSave() throws Exception {
    // Writes "_name" on Windows or ".~name" elsewhere, then renames it over the target so the
    // target is replaced only after a complete write; on Windows the target is deleted first.
    File tempFile = new File((isWindows ? "_" : ".~") + usersFile.getName());
    FileOutputStream fos = new FileOutputStream(tempFile);
    synchronized(users) {
      users.store(fos, "Generated by RALDABEX 3.9.0 BETA Build 0139 DEV 23");
      fos.flush();
      fos.close();
      if (isWindows) usersFile.delete();
      tempFile.renameTo(usersFile);
      // Makes the file writable for all users so that it can be edited by hand.
      usersFile.setWritable(true, false);
      // Stores the time of this write so the next check does not reload the file just saved.
      usersFileLastModified = usersFile.lastModified();
    }
  }

  // Matrix parser. Syntax: [item11,item12],[item21,item22]
  // Return null or String[][] array
  private static String[][] matrixParser(String text) {
    // State 0 is between rows and state 1 is inside a row.
    int state = 0;  // 0) out, 1) row
    Vector<Vector<String>> matrix = new Vector<Vector<String>>();
    Vector<String> row = null;
    StringBuffer item = null;
    try {
      for (int i=0; i<text.length(); i++) {
        char c = text.charAt(i);
        switch (c) {
          // Spaces inside an item are kept (items are trimmed later); spaces between rows are
          // ignored.
          case ' ':
            switch (state) {
              case 0:
                break;
              case 1:
                item.append(c);
                break;
              default:
                return null;
            }
            break;
          case '[':
            switch (state) {
              case 0:
                state = 1;
                row = new Vector<String>();
                item = new StringBuffer();
                break;
              default:
                return null;
            }
            break;
          case ']':
            switch (state) {
              case 1:
                state = 0;
                row.add(item.toString().trim());
                matrix.add(row);
                break;
              default:
                return null;
            }
            break;
          // Outside a row a comma only separates rows; inside a row it closes the current item.
          case ',':
            switch (state) {
              case 0:
                break;
              case 1:
                row.add(item.toString().trim());
                item = new StringBuffer();
                break;
              default:
                return null;
            }
            break;
          default:
            // A character before the first '[' has no item buffer, and the resulting exception
            // makes the parser return null.
            item.append(c);
        }
      }
      // Copies the rows into arrays: "[a, b],[c]" gives {{"a","b"},{"c"}}, and a final row with no
      // closing ']' is dropped.
      String[][] ret = new String[matrix.size()][];
      for (int i=0; i<ret.length; i++) {
        row = matrix.get(i);
        String[] retr = new String[row.size()];
        for (int j=0; j<retr.length; j++) {
          retr[j] = row.get(j);
        }
        ret[i] = retr;
      }
      return ret;
    }
    catch (Exception e) {}
    return null;
  }

}
