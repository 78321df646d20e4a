// Stands for the strato I/O driver, which this commit does not hold.
package drivers.strato;

public class Driver extends com.raldabex.driverBase {

	/**
	 * Called by the main loop on every pass while this driver is its heartbeat hook.
	 */
	public void hearbeat() {
		if (isVerboseLog())
			messageLog("strato: main loop heartbeat");
	}
}
