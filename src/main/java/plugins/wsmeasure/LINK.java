package plugins.wsmeasure;

// A link between two EMS modules: the object ids (null for none) and Modbus addresses of its two sides.
class LINK {
	String objIdLeft, objIdRight;
	int modbusAddressLeft, modbusAddressRight;

	LINK(String objIdLeft, int modbusAddressLeft, String objIdRight, int modbusAddressRight) {
		this.objIdLeft = objIdLeft;
		this.modbusAddressLeft = modbusAddressLeft;
		this.objIdRight = objIdRight;
		this.modbusAddressRight = modbusAddressRight;
	}
}
