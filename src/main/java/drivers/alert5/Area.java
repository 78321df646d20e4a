package drivers.alert5;

import java.util.HashMap;

// One area of an Alert5 system with its devices by IdDispositivo.
class Area {

	String desc;
	HashMap<Integer, Device> devices = new HashMap<Integer, Device>();

	Area(String desc) {
		this.desc = desc;
	}
}
