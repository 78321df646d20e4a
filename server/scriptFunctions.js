// Evaluated into every script engine before the scripts of an events file (events.java).
// Helpers that event scripts call. __run is "1" in the engine that runs the events and "0" in
// the engine that test-runs each script when the file is loaded: there the helpers that change
// something do nothing, and the readers still read.

function __host() { return Java.type("com.raldabex.userBase"); }
function __str(v) { return v == null ? null : String(v); }

function ioGet(name) { return __host().ioGet(__str(name)); }
function ioSet(name, value) { if (__run == "1") __host().ioSet(__str(name), __str(value)); }
function varGet(name) { return __host().varGet(__str(name)); }
function varSet(name, value) { if (__run == "1") __host().varSet(__str(name), __str(value)); }
function uiGet(id, attr) { return __host().uiGet(__str(id), __str(attr)); }
function uiSet(id, attr, value) { if (__run == "1") __host().uiSet(__str(id), __str(attr), __str(value)); }
function messageLog(text) { if (__run == "1") __host().messageLog(__str(text)); }
function errorLog(text) { if (__run == "1") __host().errorLog(__str(text)); }
