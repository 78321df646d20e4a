package drivers.alert5;

// One device of an Alert5 area.
class Device {

	String desc;

	Device(String desc) {
		this.desc = desc;
	}
}
