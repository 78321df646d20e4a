/*
 * Routes the keys of put, get, containsKey and both getProperty overloads through lower(), so that
 * "Foo" and "FOO" store and read the same entry.
 */
package com.raldabex;

import java.util.Properties;

// Properties whose String keys are case-insensitive: they are stored and looked up lower-cased
class PropertiesLowerCase extends Properties {
	private static final long serialVersionUID = 1L;

	/**
	 * Only String keys change; other keys and null pass through as they are.
	 */
	private static Object lower(Object key) {
		return key instanceof String ? ((String)key).toLowerCase() : key;
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		return super.put(lower(key), value);
	}

	@Override
	public Object get(Object key) {
		return super.get(lower(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(lower(key));
	}

	@Override
	public String getProperty(String key) {
		return super.getProperty(key == null ? null : key.toLowerCase());
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// The default applies only when the lower-cased lookup finds nothing.
		String v = getProperty(key);
		return v == null ? defaultValue : v;
	}
}
