package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Stands in for a GreenUp charging station together with its built-in meter (the registers the metering plug-in's
 * GreenUpMeasure reads): a ChargeStation whose lines are metered at 230 V and a power factor of 1. 32-bit input
 * registers: 0x5000-0x5005 I1-I3 (0.01 A), 0x503A-0x503B P (0.01 W), 0x5047-0x504C P1-P3 (0.01 W), 0x5070-0x5071 the
 * active energy drawn (Wh).
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.GreenUpMeter <port> [<model>]: the station (model 96 by
 * default, 16 A, not waiting for a charge controller) at unit 2; stdin lines: "plug", "unplug", "demand <A>".
 */
public class GreenUpMeter extends ChargeStation {

	public static final double VOLTS = 230;
	double wh;

	public GreenUpMeter(int model, int ratedAmps) {
		super(model, ratedAmps);
	}

	public static void main(String[] args) throws Exception {
		GreenUpMeter s = MeterGateway.start(Integer.parseInt(args[0])).add(2, new GreenUpMeter(args.length > 1 ? Integer.parseInt(args[1]) : 96, 16));
		s.managed = false;
		System.out.println("GreenUpMeter on 127.0.0.1:" + args[0] + " unit 2, model " + s.model);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("plug")) s.plug(false, null);
			else if (w[0].equals("unplug")) s.unplug();
			else if (w[0].equals("demand")) s.demand = Double.parseDouble(w[1]);
			System.out.println(s.status() + " " + s.current() + " A, " + s.energy() + " Wh");
		}
	}

	public synchronized long energy() {
		advance();
		return Math.round(wh);
	}

	// the station's current stays the same between two of its advances
	@Override
	synchronized void advance() {
		wh += VOLTS * (line(0) + line(1) + line(2)) * (System.currentTimeMillis() - since) / 3.6e6;
		super.advance();
	}

	@Override
	Integer register(int table, int a) {
		long v;
		if (table != 4) return super.register(table, a);
		if (a >= 0x5000 && a <= 0x5005) v = Math.round(100 * line((a - 0x5000) / 2));
		else if (a == 0x503A || a == 0x503B) v = Math.round(100 * VOLTS * (line(0) + line(1) + line(2)));
		else if (a >= 0x5047 && a <= 0x504C) v = Math.round(100 * VOLTS * line((a - 0x5047) / 2));
		else if (a == 0x5070 || a == 0x5071) v = Math.round(wh);
		else return super.register(table, a);
		int base = a >= 0x5047 && a <= 0x504C ? 0x5047 : 0x5000;
		return (int) ((a - base) % 2 == 0 ? v >> 16 : v) & 0xFFFF;
	}
}
