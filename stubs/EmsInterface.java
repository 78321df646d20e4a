package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Vector;

/**
 * Stands in for an EMS interface module (the bus head of a modular energy management system: breakers, measure
 * modules, contactors, I/O modules, energy ports) behind the Modbus TCP gateway MeterGateway, as the metering plug-in
 * (plugins.wsmeasure.EMS) reads it. The interface sits at a unit id that is a multiple of 10, its modules at the units
 * after it.
 * - Interface: FC 0x64 opens (sub 0) and closes (sub 1) the service session; one at a time, it lapses after 60 s
 *   without requests; a second open is refused (exception 6) as when another tool holds it. FC 0x68 in the session:
 *   sub 0 opens diagnostics, sub 0x29 reads configuration segment n ([0x68,0x29,x,n,total,words,records]; a record per
 *   object of a module: VER(2) ADDR(1) OBJLEN(1) OBJ ARTLEN(1) ART IDCODELEN(1) IDCODE, lengths in words), sub 0x30
 *   reads link block n (16 bytes a link: the two objects' IDCODEs). Holding 0x0090-0x0092 is its clock (year-2000,
 *   month, day, hour, minute, second; set with FC 16), input 0x2500-0x2563 its event log (20 entries of 10 bytes,
 *   newest first: the time, the module, 1, the state code: 0x4000 open, 0x4001 closed, 0x4002 tripped, 0x1000+n input n).
 * - Breaker (objects 4202 state, 4203 position, 420C spring, 420B command when motorised): discrete inputs 0x4000-0x4002
 *   open/closed/tripped, 0x4400-0x4402 drawn out/inserted/test, 0x4500-0x4502 -/spring charged/ready to close; coils
 *   0x4800 open and 0x4801 close command (setting one operates the breaker and clears the other).
 * - Measure (5002): the register map of MeterGateway.Legrand plus S/PF per phase (0x504C-0x5051, PF in 0.01) and odd
 *   harmonics 3-15 of I1 I2 I3 In (0x507B, 0.01 A) and V1 V2 V3 (0x50CF, 0.01 V). A measure linked to a breaker or
 *   contactor carries its load only while that one is closed.
 * - Contactor (420F): discrete inputs 0x4100-0x4103 its contacts, coil 0x4900 the coil command.
 * - Generic I/O (4201, 420A): discrete inputs 0x1000-0x1002, coils (outputs) 0x1100-0x1101.
 * - Energy port (5001): two pulse counter inputs, holding 0x7400+4*(port-1): unit (0 Wh, 1 kWh, 2 MWh), weight (0.01
 *   unit a pulse), count (32 bits).
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.EmsInterface <port>: a gateway with the interface at
 * unit 10, a motorised breaker 11, a measure 12 behind it, a contactor 13, an I/O module 14, an energy port 15.
 * stdin lines: "trip <unit>", "power <unit> <W>", "input <unit> <n> 0|1", "pulses <unit> <port> <n>", "clock <s>" (shift the
 * clock), "busy 0|1".
 */
public class EmsInterface extends MeterGateway.Device {

	static final long SESSION_TIMEOUT = 60000;
	private final MeterGateway gateway;
	private final Vector<Object[]> modules = new Vector<Object[]>(); // unit, device, article, objects
	private final Vector<MeterGateway.Device[]> links = new Vector<MeterGateway.Device[]>();
	private final Vector<byte[]> events = new Vector<byte[]>();
	private long session; // last request of the open service session, 0: none
	private boolean diagnostic;
	public volatile boolean busy; // another tool holds the service session
	public volatile long clockOffset; // ms the clock is ahead of this machine's

	private EmsInterface(MeterGateway gateway) {
		this.gateway = gateway;
	}

	/** Puts an interface at the unit of the gateway. */
	public static EmsInterface start(MeterGateway gateway, int unit) {
		return gateway.add(unit, new EmsInterface(gateway));
	}

	public static void main(String[] args) throws Exception {
		MeterGateway g = MeterGateway.start(Integer.parseInt(args[0]));
		EmsInterface ems = start(g, 10);
		Breaker b = ems.breaker(11, true);
		ems.link(ems.measure(12), b);
		ems.contactor(13);
		ems.genericIo(14);
		ems.energyPort(15);
		System.out.println("EmsInterface on 127.0.0.1:" + args[0] + " interface 10, breaker 11, measure 12, contactor 13, I/O 14, energy port 15");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;)
			try {
				String[] w = l.trim().split("\\s+");
				Object d = w.length > 1 ? ems.device(Integer.parseInt(w[1])) : null;
				if (w[0].equals("trip")) ((Breaker) d).trip();
				else if (w[0].equals("power")) ((Measure) d).setPower(Double.parseDouble(w[2]));
				else if (w[0].equals("input")) ((GenericIo) d).setInput(Integer.parseInt(w[2]), w[3].equals("1"));
				else if (w[0].equals("pulses")) ((EnergyPort) d).pulses[Integer.parseInt(w[2]) - 1] += Long.parseLong(w[3]);
				else if (w[0].equals("clock")) ems.clockOffset += 1000 * Long.parseLong(w[1]);
				else if (w[0].equals("busy")) ems.busy = w[1].equals("1");
			} catch (Exception e) {
				System.out.println("? " + e);
			}
	}

	public Breaker breaker(int unit, boolean motorised) {
		String[] objects = { "4202", "4203", "420C", "420B" };
		return add(unit, new Breaker(motorised), "BREAKER", Arrays.copyOf(objects, motorised ? 4 : 3));
	}

	public Measure measure(int unit) { return add(unit, new Measure(), "MEASURE", "5002"); }
	public Contactor contactor(int unit) { return add(unit, new Contactor(), "CONTACTOR", "420F"); }
	public GenericIo genericIo(int unit) { return add(unit, new GenericIo(), "IO", "4201", "420A"); }
	public EnergyPort energyPort(int unit) { return add(unit, new EnergyPort(), "EPORT", "5001"); }

	/** Links a measure to the breaker or contactor whose feeder it measures. */
	public void link(Measure m, Switch s) {
		links.add(new MeterGateway.Device[] { m, (MeterGateway.Device) s });
		m.feeder = s;
	}

	/** True while a service session is open (and not lapsed). */
	public synchronized boolean sessionOpen() {
		return session > 0 && System.currentTimeMillis() - session <= SESSION_TIMEOUT;
	}

	public LocalDateTime clock() {
		return LocalDateTime.now().plusNanos(clockOffset * 1000000);
	}

	private <D extends MeterGateway.Device> D add(int unit, D d, String article, String... objects) {
		modules.add(new Object[] { unit, d, article, objects });
		if (d instanceof Module) {
			((Module) d).bus = this;
			((Module) d).unit = unit;
		}
		return gateway.add(unit, d);
	}

	private Object device(int unit) {
		for (Object[] m : modules)
			if ((Integer) m[0] == unit) return m[1];
		return null;
	}

	// the identity of a module's object: 8 bytes
	private static byte[] idcode(int unit, int object) {
		return ByteBuffer.allocate(8).putLong(0x4C47000000000000L | (unit << 8) | object).array();
	}

	synchronized void log(int unit, int code) {
		LocalDateTime t = clock();
		events.add(0, new byte[] { (byte) (t.getYear() - 2000), (byte) t.getMonthValue(), (byte) t.getDayOfMonth(), (byte) t.getHour(),
				(byte) t.getMinute(), (byte) t.getSecond(), (byte) unit, 1, (byte) (code >> 8), (byte) code });
		if (events.size() > 20) events.setSize(20);
	}

	@Override
	synchronized byte[] answer(byte[] p) {
		int fc = p[0] & 0xFF;
		if (fc == 0x64 || fc == 0x68)
			return service(p);
		if (fc == 16 && u16(p, 1) == 0x0090 && u16(p, 3) == 3 && p.length >= 12)
			try {
				LocalDateTime t = LocalDateTime.of(2000 + p[6], p[7], p[8], p[9], p[10], p[11]);
				clockOffset = java.time.Duration.between(LocalDateTime.now(), t).toMillis();
				return Arrays.copyOf(p, 5);
			} catch (java.time.DateTimeException e) {
				return error(fc, 3);
			}
		return super.answer(p);
	}

	@Override
	Integer register(int table, int a) {
		LocalDateTime t = clock();
		if (table == 3 && a >= 0x0090 && a <= 0x0092)
			return new int[] { (t.getYear() - 2000) << 8 | t.getMonthValue(), t.getDayOfMonth() << 8 | t.getHour(), t.getMinute() << 8 | t.getSecond() }[a - 0x0090];
		if (table == 4 && a >= 0x2500 && a < 0x2564) {
			int e = (a - 0x2500) / 5, b = 2 * ((a - 0x2500) % 5);
			return e < events.size() ? ((events.get(e)[b] & 0xFF) << 8) | (events.get(e)[b + 1] & 0xFF) : 0;
		}
		return null;
	}

	private byte[] service(byte[] p) {
		int fc = p[0] & 0xFF, sub = p.length > 1 ? p[1] & 0xFF : -1;
		long now = System.currentTimeMillis();
		if (!sessionOpen()) {
			session = 0;
			diagnostic = false;
		}
		if (fc == 0x64 && sub == 0) {
			if (busy || session > 0) return error(fc, 6);
			session = now;
			return p.clone();
		}
		if (fc == 0x64 && sub == 1) {
			session = 0;
			diagnostic = false;
			return p.clone();
		}
		if (session == 0) return error(fc, 1);
		session = now;
		if (fc == 0x68 && sub == 0) {
			diagnostic = true;
			return p.clone();
		}
		if (fc != 0x68 || !diagnostic || p.length < 4 || (sub != 0x29 && sub != 0x30)) return error(fc, 1);
		byte[] data = sub == 0x29 ? configuration() : links();
		int n = p[3] & 0xFF, total = Math.max(1, (data.length + 239) / 240);
		if (n < 1 || n > total) return error(fc, 3);
		byte[] part = Arrays.copyOfRange(data, 240 * (n - 1), Math.min(data.length, 240 * n));
		byte[] r = Arrays.copyOf(new byte[] { 0x68, (byte) sub, p[2], (byte) n, (byte) total, (byte) (part.length / 2) }, 6 + part.length);
		System.arraycopy(part, 0, r, 6, part.length);
		return r;
	}

	private byte[] configuration() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object[] m : modules) {
			String[] objects = (String[]) m[3];
			byte[] art = m[2].toString().getBytes();
			art = Arrays.copyOf(art, (art.length + 1) / 2 * 2);
			for (int k = 0; k < objects.length; k++) {
				b.write(1);
				b.write(0);
				b.write((Integer) m[0]);
				b.write(1);
				b.write(Integer.parseInt(objects[k], 16) >> 8);
				b.write(Integer.parseInt(objects[k], 16));
				b.write(art.length / 2);
				b.write(art, 0, art.length);
				b.write(4);
				b.write(idcode((Integer) m[0], k), 0, 8);
			}
		}
		return b.toByteArray();
	}

	// a link names the first object of each module
	private byte[] links() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (MeterGateway.Device[] l : links)
			for (MeterGateway.Device d : l)
				for (Object[] m : modules)
					if (m[1] == d) b.write(idcode((Integer) m[0], 0), 0, 8);
		return b.toByteArray();
	}

	private static int u16(byte[] b, int i) {
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	private static byte[] error(int fc, int code) {
		return new byte[] { (byte) (fc | 0x80), (byte) code };
	}

	/** A breaker or contactor: what a linked measure is fed through. */
	public interface Switch {
		boolean closed();
	}

	/** A module that reports its state changes to the interface's event log. */
	public static class Module extends MeterGateway.Device {
		EmsInterface bus;
		int unit;

		void log(int code) {
			if (bus != null) bus.log(unit, code);
		}
	}

	public static class Breaker extends Module implements Switch {
		public volatile boolean on = true, tripped;
		public volatile int position = 2; // 1 drawn out, 2 inserted, 3 test
		final boolean motorised;
		final boolean[] command = new boolean[2]; // open, close

		Breaker(boolean motorised) {
			this.motorised = motorised;
		}

		public boolean closed() { return on; }

		public synchronized void trip() {
			on = false;
			tripped = true;
			log(0x4002);
		}

		public synchronized void set(boolean close) {
			on = close;
			tripped = false;
			log(close ? 0x4001 : 0x4000);
		}

		@Override
		Boolean bit(int table, int a) {
			if (table == 2 && a >= 0x4000 && a <= 0x4002) return a == 0x4000 ? !on && !tripped : a == 0x4001 ? on : tripped;
			if (table == 2 && a >= 0x4400 && a <= 0x4402) return position == a - 0x4400 + 1;
			if (table == 2 && a >= 0x4500 && a <= 0x4502) return a == 0x4501 || (a == 0x4502 && !on && !tripped);
			if (table == 1 && motorised && (a == 0x4800 || a == 0x4801)) return command[a - 0x4800];
			return null;
		}

		@Override
		boolean writeCoil(int a, boolean value) {
			if (!motorised || (a != 0x4800 && a != 0x4801)) return false;
			command[a - 0x4800] = value;
			if (value) {
				command[0x4801 - a] = false;
				set(a == 0x4801);
			}
			return true;
		}
	}

	public static class Measure extends MeterGateway.Legrand {
		volatile Switch feeder;

		@Override
		double flowing() {
			return feeder == null || feeder.closed() ? super.flowing() : 0;
		}

		@Override
		Integer register(int table, int a) {
			if (table == 4) {
				if (a == 0x502C || a == 0x502D) return 0x8000; // not available
				if (a >= 0x504C && a <= 0x504E) return sm(va() / 3);
				if (a >= 0x504F && a <= 0x5051) return sm(100 * powerFactor);
				if (a >= 0x507B && a < 0x507B + 28) { // order 3, 5 ... 15 of I1 I2 I3 In: the triplen ones add up in the neutral
					int h = 3 + 2 * ((a - 0x507B) / 4), k = (a - 0x507B) % 4;
					double i = amps() * thdI / 1000.0 * 3 / h;
					return sm(100 * (k < 3 ? i : h % 3 == 0 ? 3 * i : 0));
				}
				if (a >= 0x50CF && a < 0x50CF + 21)
					return sm(100 * volts * thdV / 1000.0 * 3 / (3 + 2 * ((a - 0x50CF) / 3)));
			}
			return super.register(table, a);
		}
	}

	public static class Contactor extends Module implements Switch {
		public volatile boolean energized;

		public boolean closed() { return energized; }

		@Override
		Boolean bit(int table, int a) {
			if (table == 2 && a >= 0x4100 && a <= 0x4103) return energized;
			return table == 1 && a == 0x4900 ? energized : null;
		}

		@Override
		boolean writeCoil(int a, boolean value) {
			if (a != 0x4900) return false;
			energized = value;
			return true;
		}
	}

	public static class GenericIo extends Module {
		public final boolean[] inputs = new boolean[3], outputs = new boolean[2];

		public synchronized void setInput(int n, boolean value) {
			if (inputs[n - 1] != value) log(0x1000 + n - 1);
			inputs[n - 1] = value;
		}

		@Override
		Boolean bit(int table, int a) {
			if (table == 2 && a >= 0x1000 && a <= 0x1002) return inputs[a - 0x1000];
			return table == 1 && a >= 0x1100 && a <= 0x1101 ? outputs[a - 0x1100] : null;
		}

		@Override
		boolean writeCoil(int a, boolean value) {
			if (a < 0x1100 || a > 0x1101) return false;
			outputs[a - 0x1100] = value;
			return true;
		}
	}

	public static class EnergyPort extends Module {
		public final int[] unitCode = { 0, 1 }, weight = { 100, 1 }; // port 1: 1 Wh a pulse, port 2: 0.01 kWh
		public final long[] pulses = new long[2];

		@Override
		Integer register(int table, int a) {
			if (table != 3 || a < 0x7400 || a > 0x7407) return null;
			int port = (a - 0x7400) / 4;
			switch ((a - 0x7400) % 4) {
			case 0: return unitCode[port];
			case 1: return weight[port];
			case 2: return (int) (pulses[port] >> 16) & 0xFFFF;
			default: return (int) pulses[port] & 0xFFFF;
			}
		}
	}
}
