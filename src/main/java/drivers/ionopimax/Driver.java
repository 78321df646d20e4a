// Stands for the ionopimax I/O driver, which this commit does not hold.
package drivers.ionopimax;

public class Driver extends com.raldabex.driverBase {

	/**
	 * Called by the main loop on every pass while this driver is its heartbeat hook.
	 */
	public void hearbeat() {
		if (isVerboseLog())
			messageLog("ionopimax: main loop heartbeat");
	}
}
