package plugins.wsmeasure;

// A sensor (a meter, breaker, station... at a unit of a gateway) as the polling keeps it, with its live state:
// the last energy meter read and its time (-1: none yet), the error flag (-1: unknown) and the breaker state.
class SensorCache {
	int sensorid, gatewayid, address, interfaceaddress, modelid, loadid;
	String gatewayname, gatewayaddress, name, subaddress, unit;
	double scale;
	int[] groupid;
	boolean enabled, nototals, noalerts, priority;
	long meter = -1, metertime;
	int error = -1;
	Integer breakerstate;

	SensorCache(int sensorid, int gatewayid, String gatewayname, String gatewayaddress, String name, int address,
			int interfaceaddress, String subaddress, double scale, String unit, int modelid, int loadid, int group1id,
			int group2id, int group3id, int group4id, int group5id, boolean enabled, boolean nototals, boolean noalerts,
			boolean priority) {
		this.sensorid = sensorid;
		this.gatewayid = gatewayid;
		this.gatewayname = gatewayname;
		this.gatewayaddress = gatewayaddress;
		this.name = name;
		this.address = address;
		this.interfaceaddress = interfaceaddress;
		this.subaddress = subaddress;
		this.scale = scale;
		this.unit = unit;
		this.modelid = modelid;
		this.loadid = loadid;
		this.groupid = new int[] { group1id, group2id, group3id, group4id, group5id };
		this.enabled = enabled;
		this.nototals = nototals;
		this.noalerts = noalerts;
		this.priority = priority;
	}
}
