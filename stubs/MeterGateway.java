package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Stands in for a Modbus TCP gateway (MBAP, FC 01-06, 0F, 10) with the meters of the metering plug-in
 * (plugins.wsmeasure) behind it as unit ids. Unit 255 is the gateway itself: holding register 0x000C is its RTU frame
 * interval (ms), read and written by the plug-in. One device class per model family:
 * - Meter: the plug-in's plain meter map (see the comment of plugins.wsmeasure.GENERIC): VIF 0x0000, energy
 *   0x0100/0x0104, THD 0x0200, AvgExt 0x0300, MaxExt 0x0310, MaxBase 0x0320, THDStat 0x0330, power 0x0340, counter
 *   inputs 0x0400 (and 48-bit at 0x0500), harmonics 0x0600/0x0700/0x0800, PFC steps 0x0900, alarm bits as discrete
 *   inputs; 32-bit register pairs, energies and powers divided by the model's scale. Models EMDX3, IME, ENTES, CONTREL,
 *   GENERIC ("plain"), F4 ("f4n200": scale 100, "f4n300": 10), ALPTEC ("alptec32", "alptec52", "alptec82",
 *   "alptec8": 3, 5, 8, 8 capacitor steps that switch in to compensate the reactive load).
 * - Legrand ("legrand"): the measuring breakers DMX3/DPX3/DX3 and their EMS variants: input registers 0x5000-0x5045
 *   (16-bit sign-magnitude; energies 32-bit at 0x5034/0x5036/0x503A/0x503C), multipliers in holding 0x5007-0x500B,
 *   breaker state in discrete inputs 0x4000 off, 0x4001 on, 0x4002 tripped; no current flows when it is not on.
 * - M7tic ("m7tic"): 24 digital inputs (discrete 0x0000), 6 outputs (coils 0x0000, written with FC 05/0F), 4 analog
 *   inputs (input registers 0x0000).
 * A meter takes a load (setPower) and its energy counters advance with it over time. A unit that is not there gives
 * exception 0x0B (target device failed to respond).
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.MeterGateway <port> [<unit>=<model> ...]
 * (default 1=plain 2=legrand 3=alptec52 4=m7tic); stdin lines: "power <unit> <W>", "trip <unit>", "on <unit>",
 * "alarm <unit> <n> 0|1", "input <unit> <n> 0|1", "thd <unit> <0.1 %>".
 */
public class MeterGateway {

	private final ServerSocket server;
	private final Hashtable<Integer, Device> units = new Hashtable<Integer, Device>();
	public volatile int frameInterval = 50;

	private MeterGateway(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		units.put(255, new Device() {
			Integer register(int table, int a) { return table == 3 && a == 0x000C ? frameInterval : null; }
			boolean writeRegister(int a, int v) { if (a != 0x000C) return false; frameInterval = v; return true; }
		});
		Thread t = new Thread(this::accept, "MeterGateway");
		t.setDaemon(true);
		t.start();
	}

	public static MeterGateway start(int port) throws IOException {
		return new MeterGateway(port);
	}

	public static void main(String[] args) throws Exception {
		MeterGateway g = start(Integer.parseInt(args[0]));
		String[] units = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] { "1=plain", "2=legrand", "3=alptec52", "4=m7tic" };
		for (String u : units)
			g.add(Integer.parseInt(u.split("=")[0]), u.split("=")[1]);
		System.out.println("MeterGateway on 127.0.0.1:" + args[0] + " units " + String.join(" ", units));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;)
			try {
				String[] w = l.trim().split("\\s+");
				Device d = g.units.get(Integer.parseInt(w[1]));
				if (w[0].equals("power")) ((Meter) d).setPower(Double.parseDouble(w[2]));
				else if (w[0].equals("trip")) ((Legrand) d).trip();
				else if (w[0].equals("on")) ((Legrand) d).setOn(true);
				else if (w[0].equals("alarm")) ((Meter) d).alarms[Integer.parseInt(w[2])] = w[3].equals("1");
				else if (w[0].equals("input")) ((M7tic) d).inputs[Integer.parseInt(w[2]) - 1] = w[3].equals("1");
				else if (w[0].equals("thd")) ((Meter) d).thdV = Integer.parseInt(w[2]);
			} catch (Exception e) {
				System.out.println("? " + e);
			}
	}

	/** Adds a device of one of the models named in the class comment at the unit id. */
	public Device add(int unit, String model) {
		switch (model) {
		case "legrand": return add(unit, new Legrand());
		case "m7tic": return add(unit, new M7tic());
		case "f4n200": return add(unit, new Meter(100, 0));
		case "f4n300": return add(unit, new Meter(10, 0));
		case "alptec32": return add(unit, new Meter(1, 3));
		case "alptec52": return add(unit, new Meter(1, 5));
		case "alptec82": case "alptec8": return add(unit, new Meter(1, 8));
		default: return add(unit, new Meter(1, 0));
		}
	}

	public <D extends Device> D add(int unit, D device) {
		units.put(unit, device);
		return device;
	}

	public void remove(int unit) {
		units.remove(unit);
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {}
	}

	private void accept() {
		while (!server.isClosed())
			try {
				Socket c = server.accept();
				Thread t = new Thread(() -> serve(c), "MeterGateway-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {}
	}

	private void serve(Socket c) {
		try (Socket s = c) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (!server.isClosed()) {
				byte[] h = new byte[7];
				in.readFully(h);
				byte[] p = new byte[(((h[4] & 0xFF) << 8) | (h[5] & 0xFF)) - 1];
				in.readFully(p);
				Device d = units.get(h[6] & 0xFF);
				byte[] r = d == null ? new byte[] { (byte) (p[0] | 0x80), 0x0B } : d.answer(p);
				byte[] f = Arrays.copyOf(h, 7 + r.length);
				f[4] = (byte) ((r.length + 1) >> 8);
				f[5] = (byte) (r.length + 1);
				System.arraycopy(r, 0, f, 7, r.length);
				out.write(f);
				out.flush();
			}
		} catch (IOException e) {}
	}

	private static int u16(byte[] b, int i) {
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	/** A device at a unit: its registers (table 3 holding, 4 input) and bits (1 coils, 2 discrete inputs), null where it has none. */
	public static class Device {
		Integer register(int table, int address) { return null; }
		Boolean bit(int table, int address) { return null; }
		boolean writeRegister(int address, int value) { return false; }
		boolean writeCoil(int address, boolean on) { return false; }
		void advance() {}

		synchronized byte[] answer(byte[] p) {
			int fc = p[0] & 0xFF, a = u16(p, 1), n = u16(p, 3);
			advance(); // one instant for the whole reply
			byte[] r;
			switch (fc) {
			case 1: case 2:
				if (n < 1 || n > 2000) return error(fc, 3);
				r = new byte[2 + (n + 7) / 8];
				r[1] = (byte) ((n + 7) / 8);
				for (int i = 0; i < n; i++) {
					Boolean b = bit(fc, a + i);
					if (b == null) return error(fc, 2);
					if (b) r[2 + i / 8] |= 1 << (i % 8);
				}
				break;
			case 3: case 4:
				if (n < 1 || n > 125) return error(fc, 3);
				r = new byte[2 + 2 * n];
				r[1] = (byte) (2 * n);
				for (int i = 0; i < n; i++) {
					Integer v = register(fc, a + i);
					if (v == null) return error(fc, 2);
					r[2 + 2 * i] = (byte) (v >> 8);
					r[3 + 2 * i] = (byte) (int) v;
				}
				break;
			case 5:
				return writeCoil(a, n == 0xFF00) ? p.clone() : error(fc, 2);
			case 6:
				return writeRegister(a, n) ? p.clone() : error(fc, 2);
			case 15: case 16:
				for (int i = 0; i < n; i++)
					if (!(fc == 15 ? writeCoil(a + i, (p[6 + i / 8] & (1 << (i % 8))) != 0) : writeRegister(a + i, u16(p, 6 + 2 * i))))
						return error(fc, 2);
				return Arrays.copyOf(p, 5);
			default:
				return error(fc, 1);
			}
			r[0] = (byte) fc;
			return r;
		}

		private static byte[] error(int fc, int code) {
			return new byte[] { (byte) (fc | 0x80), (byte) code };
		}
	}

	/** A three-phase meter on the plain map: a load of P watts at the power factor, energy counters advancing with it. */
	public static class Meter extends Device {
		public double volts = 230, powerFactor = 0.9;
		public int thdI = 150, thdV = 30; // 0.1 %
		public final boolean[] alarms = new boolean[30];
		public final double[] counterRate = new double[16]; // counter inputs: Wh or litres an hour
		final double[] counters = new double[16];
		final int scale;
		double watts = 2000, wh, varh, whNeg, varhNeg, maxW, maxVar, maxVa, maxA;
		long since = System.currentTimeMillis();
		// PFC steps: rating (var), switchings, hours switched in
		final double[] stepVar, stepHours;
		final int[] stepSwitchings;
		final boolean[] stepOn;

		Meter(int scale, int steps) {
			this.scale = scale;
			stepVar = new double[steps];
			stepHours = new double[steps];
			stepSwitchings = new int[steps];
			stepOn = new boolean[steps];
			for (int i = 0; i < steps; i++)
				stepVar[i] = 2500 * (i + 1);
			setPower(watts);
		}

		/** The active load in W (negative: export). */
		public synchronized void setPower(double w) {
			advance();
			watts = w;
			maxW = Math.max(maxW, Math.abs(w));
			maxVar = Math.max(maxVar, Math.abs(var()));
			maxVa = Math.max(maxVa, va());
			maxA = Math.max(maxA, amps());
			compensate();
		}

		public synchronized long energy() {
			advance();
			return (long) wh;
		}

		double flowing() { return watts; }
		double var() { return flowing() * Math.tan(Math.acos(powerFactor)); }
		double va() { return Math.abs(flowing()) / powerFactor; }
		double amps() { return va() / 3 / volts; }

		// steps switch in, largest first, while they don't overcompensate the reactive load
		void compensate() {
			double q = Math.abs(var());
			for (int i = stepVar.length - 1; i >= 0; i--) {
				boolean on = stepVar[i] <= q;
				if (on) q -= stepVar[i];
				if (on != stepOn[i]) stepSwitchings[i]++;
				stepOn[i] = on;
			}
		}

		@Override
		synchronized void advance() {
			long now = System.currentTimeMillis();
			double h = (now - since) / 3.6e6, w = flowing(), q = var();
			if (w >= 0) { wh += w * h; varh += Math.abs(q) * h; }
			else { whNeg -= w * h; varhNeg += Math.abs(q) * h; }
			for (int i = 0; i < counters.length; i++)
				counters[i] += counterRate[i] * h;
			for (int i = 0; i < stepOn.length; i++)
				if (stepOn[i]) stepHours[i] += h;
			since = now;
		}

		// the 32-bit values of the block at base, null for no block
		long[] block(int base) {
			double a = amps() * 1000, v = volts * 10, p = flowing(), q = var(), s = va();
			switch (base) {
			case 0x0000: return new long[] { r(a), r(a), r(a), 0, r(v), r(v), r(v), 5000 };
			case 0x0100: return new long[] { r(wh / scale), r(varh / scale) };
			case 0x0104: return new long[] { r(whNeg / scale), r(varhNeg / scale) };
			case 0x0200: return new long[] { thdI, thdI, thdI, thdV, thdV, thdV };
			case 0x0300: return new long[] { r(p / scale), r(q / scale), r(s / scale) };
			case 0x0310: return new long[] { r(maxA * 1000), r(maxA * 1000), r(maxA * 1000) };
			case 0x0320: return new long[] { r(maxW / scale), r(maxVar / scale), r(maxVa / scale) };
			case 0x0330: long t = thdV >= 80 ? 1000 : 0; return new long[] { t, t, t };
			case 0x0340: return new long[] { r(p), r(q), r(s), r(1000 * powerFactor) };
			case 0x0400: long[] c = new long[counters.length]; for (int i = 0; i < c.length; i++) c[i] = r(counters[i]); return c;
			case 0x0600: case 0x0700: case 0x0800:
				long[] hv = new long[36];
				for (int i = 0; i < 36; i++) hv[i] = (base == 0x0600 ? thdI : thdV) * 9 / (long) Math.pow(2 * (i / 3) + 3, 2); // order 3, 5 ... 25
				return hv;
			case 0x0900:
				long[] st = new long[3 * stepVar.length];
				for (int i = 0; i < stepVar.length; i++) { st[3 * i] = r(stepVar[i]); st[3 * i + 1] = stepSwitchings[i]; st[3 * i + 2] = (long) stepHours[i]; }
				return st;
			}
			return null;
		}

		@Override
		Integer register(int table, int address) {
			if (table != 3) return null;
			if (address >= 0x0500 && address < 0x0530) { // 48-bit counters
				int i = (address - 0x0500) / 3, w = (address - 0x0500) % 3;
				return (int) ((r(counters[i]) >> (16 * (2 - w))) & 0xFFFF);
			}
			for (int base : new int[] { 0x0000, 0x0100, 0x0104, 0x0200, 0x0300, 0x0310, 0x0320, 0x0330, 0x0340, 0x0400, 0x0600, 0x0700, 0x0800, 0x0900 }) {
				long[] b = block(base);
				if (address >= base && address < base + 2 * b.length)
					return (int) ((b[(address - base) / 2] >> ((address - base) % 2 == 0 ? 16 : 0)) & 0xFFFF);
			}
			return null;
		}

		@Override
		Boolean bit(int table, int address) {
			return table == 2 && address < alarms.length ? alarms[address] : null;
		}

		static long r(double d) {
			return Math.round(d);
		}
	}

	/** A Legrand measuring breaker (DMX3, DPX3, DX3 and their EMS variants): the load flows only while it is on. */
	public static class Legrand extends Meter {
		public volatile boolean on = true, tripped;

		Legrand() {
			super(1, 0);
		}

		public synchronized void trip() { advance(); on = false; tripped = true; }
		public synchronized void setOn(boolean on) { advance(); this.on = on; tripped = false; }

		@Override
		double flowing() { return on ? watts : 0; }

		@Override
		Integer register(int table, int a) {
			if (table == 3) // multipliers: V, I, P, phase P, energy
				return a >= 0x5007 && a <= 0x500B ? new int[] { 10, 100, 1000, 1000, 1000 }[a - 0x5007] : null;
			if (table != 4) return null;
			double i = amps() * 100, p = flowing(), q = var();
			switch (a) {
			case 0x5000: case 0x5001: case 0x5002: return sm(i);
			case 0x5003: case 0x5004: case 0x5005: return 0;
			case 0x500E: case 0x500F: case 0x5010: return sm(volts * 10);
			case 0x5011: case 0x5012: case 0x5013: return sm(volts * 10 * Math.sqrt(3));
			case 0x5020: case 0x5021: case 0x5022: return thdI;
			case 0x5023: return 0;
			case 0x5024: case 0x5025: case 0x5026: case 0x5027: case 0x5028: case 0x5029: return thdV;
			case 0x502A: return sm(p);
			case 0x502B: return sm(q);
			case 0x502E: return sm(va());
			case 0x502F: return sm(100 * powerFactor); // 0.01
			case 0x5031: return 5000;
			case 0x5040: case 0x5041: case 0x5042: return sm(p / 3);
			case 0x5043: case 0x5044: case 0x5045: return sm(q / 3);
			}
			for (int k = 0; k < 4; k++) // 32-bit energies: Ea+, Ea-, Er+, Er-
				if (a >> 1 == new int[] { 0x5034, 0x5036, 0x503A, 0x503C }[k] >> 1) {
					long e = r(new double[] { wh, whNeg, varh, varhNeg }[k]) & 0x7FFFFFFF;
					return (int) ((a % 2 == 0 ? e >> 16 : e) & 0xFFFF);
				}
			return null;
		}

		@Override
		Boolean bit(int table, int a) {
			if (table != 2 || a < 0x4000 || a > 0x4002) return null;
			return a == 0x4000 ? !on && !tripped : a == 0x4001 ? on : tripped;
		}

		// 16-bit sign-magnitude, kept within 15 bits
		static int sm(double d) {
			long v = Math.min(0x7FFF, Math.abs(r(d)));
			return (int) (d < 0 ? 0x8000 | v : v);
		}
	}

	/** An M7TIC I/O module: inputs set by the test, outputs written over Modbus. */
	public static class M7tic extends Device {
		public final boolean[] inputs = new boolean[24], outputs = new boolean[6];
		public final int[] analog = new int[4];

		@Override
		Integer register(int table, int a) { return table == 4 && a < 4 ? analog[a] : null; }
		@Override
		Boolean bit(int table, int a) { return table == 2 && a < 24 ? inputs[a] : table == 1 && a < 6 ? outputs[a] : null; }
		@Override
		boolean writeCoil(int a, boolean on) { if (a >= 6) return false; outputs[a] = on; return true; }
	}
}
