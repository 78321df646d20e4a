package com.raldabex;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * The two JavaScript engines of one events file: engine runs the scripts, engineTest test-runs them
 * when the file is loaded. They share no state.
 */
class ScriptEngineBundle {
	final ScriptEngine engine;
	final ScriptEngine engineTest;

	ScriptEngineBundle() {
		NashornScriptEngineFactory factory = new NashornScriptEngineFactory();
		engine = factory.getScriptEngine();
		engineTest = factory.getScriptEngine();
	}
}
