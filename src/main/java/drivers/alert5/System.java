package drivers.alert5;

import java.util.HashMap;

// One Alert5 "apparato" (supervised system) with its areas by IdArea; this name hides java.lang.System in the package.
class System {

	String desc;
	String type;
	HashMap<Integer, Area> areas = new HashMap<Integer, Area>();

	System(String desc, String type) {
		this.desc = desc;
		this.type = type;
	}
}
