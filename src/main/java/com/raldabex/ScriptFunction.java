package com.raldabex;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A JavaScript callback of an events file, "function name(p1,...) : {...}". id is the userCode
 * callback constant whose name is the upper-cased function name (STARTUPEVENT, IOEVENT, ...),
 * 0 when the name is no callback.
 */
class ScriptFunction {
	int id = 0;
	String filename;
	int line;
	String[] params;
	String body;

	ScriptFunction(String name, String filename, int line, String[] params, String body) {
		this.filename = filename;
		this.line = line;
		this.params = params;
		this.body = body;
		try {
			Field f = userCode.class.getDeclaredField(name.toUpperCase());
			int m = f.getModifiers();
			if (f.getType() == int.class && Modifier.isStatic(m) && Modifier.isFinal(m)) {
				int v = f.getInt(null);
				if (v > 0 && v < 38) id = v; // events.scriptFunctions has 38 slots
			}
		} catch (Exception e) {}
	}
}
