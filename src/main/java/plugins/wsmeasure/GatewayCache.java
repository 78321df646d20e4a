/*
 * Holds one gateway's identity, rack and sensor links together with cached runtime fields, set to
 * fixed starting values in the constructor.
 */
package plugins.wsmeasure;

class
GatewayCache {

	int						gatewayid;
	String					name;
	String					address;
	int						rackid;
	int						eqsensorid;
	int						eqsensormodel;
	SensorCache[]			sensors;
	long					syncframeintervalts;
	boolean					enabled;
	int						error;

	public
	GatewayCache(
		int gatewayId,
		String gatewayName,
		String gatewayAddress,
		int rackId,
		int eqSensorId,
		boolean gatewayEnabled
	) {

		gatewayid = gatewayId;
		name = new String(gatewayName);
		address = new String(gatewayAddress);
		rackid = rackId;
		eqsensorid = eqSensorId;
		// -1 for the model and the error, null sensors and a zero interval are the starting values
		// before anything is cached.
		eqsensormodel = -1;
		sensors = null;
		syncframeintervalts = 0;
		enabled = gatewayEnabled;
		error = -1;

	}

} // class GatewayCache
