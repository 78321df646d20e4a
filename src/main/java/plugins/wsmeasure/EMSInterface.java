package plugins.wsmeasure;

// An EMS interface module: its Modbus unit id and the gateway it sits behind.
class EMSInterface {
	int address;
	String gatewayname, gatewayaddress;

	EMSInterface(int address, String gatewayname, String gatewayaddress) {
		this.address = address;
		this.gatewayname = gatewayname;
		this.gatewayaddress = gatewayaddress;
	}
}
