/*
 * Runs a periodic load-balancing loop for charging stations. Each pass reads per-phase currents
 * from one total meter, grades each phase against configured limits and polls every enabled
 * station into a per-sensor Charge record. It then takes at most one action: granting a waiting
 * charge, stepping a throttled charge back up, or stepping down or stopping a running charge. init
 * prepares the three insert statements and registers the scheduled jobs, so it has to run before
 * anything logs. Static state (iload, imode, chargeCache) is written early in controller and read
 * by its two rule passes and by checkCurrentLimit. logger and the save helpers write completed
 * charges, periodic statistics and station snapshots to three tables.
 */
package plugins.wsmeasure;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * All members are static, so every caller shares one set of caches, modes and prepared statements.
 */
public class ChargeController
{
  /**
   * Latest loads from readLoad, with index 0 holding phase 1. checkCurrentLimit adds a requested
   * current to these values, so controller must store them before any limit check runs.
   */
  public static int[] iload;

  /**
   * Mode per queue. Indexes 1 to 3 grade phases 1 to 3 as 0 (room to start charges), 1 (above the
   * start limit but within the hard limit) or 2 (over the hard limit). Index 0 takes the highest
   * of the three and grades the all-phase queue.
   */
  public static int imode[] = new int[4];

  /**
   * Per-station charge bookkeeping keyed by sensor id, created the first time controller polls a
   * station. This class only adds entries and never removes them.
   */
  public static Hashtable<Integer,Charge> chargeCache = new Hashtable<Integer,Charge>();

  /**
   * Sensor id whose station state logger(true) records; the starting value -1 turns that logging
   * off.
   */
  public static int EQChargeId = -1;

  /**
   * Hour of day at the last clock sync. Starting at -1 makes the first controller pass sync, since
   * no hour of day equals it.
   */
  private static int clockSyncHour = -1;

  /**
   * Insert for completed charges, prepared once by init and bound by cschargesSave while
   * synchronized on this statement.
   */
  private static PreparedStatement cschargesinsertstmt;

  /**
   * Insert for periodic per-station statistics, bound by csstatSave under a lock on this
   * statement.
   */
  private static PreparedStatement csstatinsertstmt;

  /**
   * Insert for station state snapshots, bound by csstateSave under a lock on this statement.
   */
  private static PreparedStatement csstateinsertstmt;

  /**
   * Prepares the three inserts on user.databaseConnection and then registers the jobs. If any
   * prepare throws, it logs, calls user.sleep(5000) and exits the process with status 2. The
   * scheduler entries are therefore only registered once all three statements exist.
   */
  public static void init()
  {
    try
    {
      // Twenty-five columns and placeholders, bound by index in cschargesSave. The column order
      // here and the setter indexes there must change together.
      cschargesinsertstmt = user.databaseConnection.prepareStatement(
      "insert into cscharges (time, sensorid, side, plug, chargeid, userid, intime, outtime, avgcurrent, peakcurrent, chgtime, waittime, " +
      "p3p, pmpf, phwer, phwenr, pevle, pevde, pevce, pevcpe, pevo, pdle, pdce, pdo, poe) " +
      "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      // Seven columns, bound by index in csstatSave.
      csstatinsertstmt = user.databaseConnection.prepareStatement(
      "insert into csstat (time, sensorid, totnumcharges, totavgcurrent, totpeakcurrent, totchgtime, totwaittime) " +
      "values (?, ?, ?, ?, ?, ?, ?)");
      // Twenty-three columns, bound by index in csstateSave. CURRENT is quoted because it is a
      // reserved word in SQL, so it has to be used as a quoted identifier.
      csstateinsertstmt = user.databaseConnection.prepareStatement(
      "insert into csstate (time, sensorid, plug, state, userid, \"CURRENT\", avgcurrent, peakcurrent, chgtime, waittime, " +
      "p3p, pmpf, phwer, phwenr, pevle, pevde, pevce, pevcpe, pevo, pdle, pdce, pdo, poe) " +
      "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }
    catch (Exception e)
    {
      user.errorLog("CHARGECONTROLLER: INITIALIZATION ERROR - SYSTEM RESTARTING NOW");
      user.sleep(5000);
      System.exit(2);
    }
    // Three entries under the same owner name, with intervals 10000, 900000 and 10000 as passed to
    // user.schedulerRegister.
    user.schedulerRegister("charge_controller", "controller", 10000);
    user.schedulerRegister("charge_controller", "logger", 900000);
    user.schedulerRegister("charge_controller", "eqlogger", 10000);
  }

  /**
   * One control pass. It reads limits and settings, syncs station clocks when the hour changes,
   * reads and grades the meter, and refreshes every station's Charge. It then applies rule 1
   * (grant a waiting charge or step one up) and rule 2 (step one down or stop it). Every action
   * ends with return, so a single pass changes at most one station and the next pass sees the
   * effect through fresh meter and station reads.
   */
  public static void controller()
  {
    // Defaults used when the matching user variables are missing or not numeric. After 3
    // consecutive communication failures, a station is left unpolled for 900 seconds.
    int commerrorlimit = 3;
    int commerrorskipseconds = 900;
    long now = System.currentTimeMillis();
    int imax; // maximum allowed phase current
    int imaxchg; // maximum phase current below which new charges may start
    // Without green-up control, both limits are Integer.MAX_VALUE. Ordinary loads then grade as
    // mode 0 on every phase, and the limit checks pass.
    if (user.greenUpControl)
    {
      imax = user.greenUpCurrentMaxAvailable;
      imaxchg = user.greenUpCurrentMaxAvailableCharging;
    }
    else
    {
      imax = Integer.MAX_VALUE;
      imaxchg = Integer.MAX_VALUE;
    }
    int ihyst = user.greenUpCurrentHysteresis; // current hysteresis in percent
    int mgcq = user.greenUpChargeQuantityMinimum; // minimum guaranteed charge quantity
    int mwt = user.greenUpHoldTimeMinimum; // minimum wait time
    // Percentages of the rated current that define throttle levels 1 and 2, applied when a
    // record's ichg table is first filled.
    int reduction1 = user.greenUpCurrentFirstReduction;
    int reduction2 = user.greenUpCurrentSecondReduction;

    try
    {
      // A missing or non-numeric variable makes parseInt throw, and the empty catch keeps the
      // default above.
      commerrorlimit = Integer.parseInt(user.varGet("greenupcontrolcommerrorlimit"));
    }
    catch (Exception e) {};
    try
    {
      commerrorskipseconds = Integer.parseInt(user.varGet("greenupcontrolcommerrorskipseconds"));
    }
    catch (Exception e) {};

    // clock sync
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // Triggers once per change of hour of day, including the very first pass, so syncClocks runs
    // at most once per clock hour.
    if (hour != clockSyncHour)
    {
      clockSyncHour = hour;
      syncClocks();
    }

    // read loads
    int[] load = readLoad();
    // null means the meter read threw. The pass stops before modes or stations are touched, so
    // iload and imode keep the previous pass's values. A missing, disabled or unsupported meter
    // returns zeros instead, and those grade every phase as mode 0.
    if (load == null)
    {
      user.errorLog("CHARGECONTROLLER: TOTAL METER READ ERROR");
      return;
    }
    // Stored before grading so that checkCurrentLimit, called later in this pass, compares against
    // the loads the modes were derived from.
    iload = load;

    // get main mode
    imode[0] = 0;
    // Grades phases 1 to 3 from iload[0..2]. imode[0] is reset first so it can collect the worst
    // of them.
    for (int i = 1; i <4; i++)
    {
      // Half the hysteresis percent is added when testing the start limit and half is subtracted
      // when testing the hard limit. Example with ihyst 10, imaxchg 50 and imax 63: a load of 47
      // gives 49.35, which is mode 0. A load of 50 gives 52.5 and then 47.5, which is mode 1. A
      // load of 67 gives 63.65, which is mode 2.
      if (iload[i-1]*(1 + ihyst/200.0) <= imaxchg)
        imode[i] = 0;
      else
        if (iload[i-1]*(1 - ihyst/200.0) <= imax)
          imode[i] = 1;
        else
          imode[i] = 2;
      // The all-phase queue is graded by its most loaded phase, because a three-phase charge adds
      // current to every phase.
      if (imode[0] < imode[i])
        imode[0] = imode[i];
    }
    // Logs modes in the order all, 1, 2, 3 and loads for phases 1 to 3. SKIP marks passes where
    // greenUpLogic is off. In those passes the authorization and level writes guarded by that flag
    // are skipped, but bookkeeping, UI refresh and the early returns still happen.
    StringBuffer statusmessage = new StringBuffer("CHARGECONTROLLER: MODES: [");
    statusmessage.append(imode[0]);
    statusmessage.append(",");
    statusmessage.append(imode[1]);
    statusmessage.append(",");
    statusmessage.append(imode[2]);
    statusmessage.append(",");
    statusmessage.append(imode[3]);
    statusmessage.append("] - LOADS: [");
    statusmessage.append(iload[0]);
    statusmessage.append(",");
    statusmessage.append(iload[1]);
    statusmessage.append(",");
    statusmessage.append(iload[2]);
    statusmessage.append("]");
    if (!user.greenUpLogic)
      statusmessage.append(" SKIP");
    user.messageLog(statusmessage.toString());

    // Anything thrown outside the per-station try, in the refresh loop or either rule pass, ends
    // the pass at the outer catch with a main loop message.
    try
    {
      // update charge cache, assign priorities and establish state
      Enumeration<Integer> ge = Polling.gatewayCache.keys();
      // Refresh phase: for every enabled gateway and every enabled sensor of a green-up model,
      // read the station and bring its Charge record up to date. A communication failure is
      // confined to that station.
      while (ge.hasMoreElements())
      {
        GatewayCache gw = Polling.gatewayCache.get(ge.nextElement());
        if (gw.enabled)
          for (int i = 0; gw.sensors != null && i < gw.sensors.length; i++)
          {
            SensorCache sensor = gw.sensors[i];
            // Null, disabled and non-green-up sensors get no record and no polling.
            if (sensor != null && sensor.enabled && user.isGreenUpModel(sensor.modelid))
            {
              Charge charge = chargeCache.get(sensor.sensorid);
              // A station inside its error skip window is not polled this pass and keeps the
              // values from its last successful read.
              if (charge == null || now > charge.errorskiptime)
              {
                try
                {
                   // A first-seen station adopts its current history id. The charge already in the
                   // station's history is therefore not saved again as a newly completed one.
                   if (charge == null) // new station detected
                   {
                     charge = new Charge(sensor.sensorid);
                     chargeCache.put(sensor.sensorid, charge);
                     charge.setPriority(sensor.priority);
                     charge.chargeid = CS.readChargeHistId(sensor);
                   }
                   // loadid -1 maps to phase 0, the all-phase queue, which checkCurrentLimit tests
                   // against all three phase loads. Any other loadid is used as the single phase
                   // number.
                   charge.phase = (sensor.loadid == -1) ? 0 : sensor.loadid;
                   // save the completed charge when a new history record appears
                   if (charge.chargeid != CS.readChargeHistId(sensor))
                   {
                     Hashtable<String,String> chargeHistData = CS.readChargeHistData(sensor);
                     cschargesSave(sensor, chargeHistData);
                     charge.chargeid = Long.parseLong(chargeHistData.get("chargeid"));
                   }
                   // check if station is powered on
                   Hashtable<String,String> stationState = CS.readStationState(sensor);
                   // An unpowered station gets no further reads this pass. It still counts as
                   // reachable below, so its error flag and counter are cleared.
                   if ("1".equals(stationState.get("power")))
                   {
                     // check if charge controller is on
                     if ("1".equals(stationState.get("mode")))
                     {
                       // Only managed records take part in the rule passes below.
                       charge.managed = true;
                       // Filled once per record. The rated current is divided by 1000, and levels
                       // 1 and 2 are the reduction percentages of it, truncated. For example,
                       // 32000 with reductions 75 and 50 gives 32, 24 and 16. A result of 0 leaves
                       // the table unfilled, so the read is retried on later passes.
                       if (charge.ichg[0] == 0)
                       {
                         charge.ichg[0] = CS.readRatedCurrent(sensor) / 1000;
                         charge.ichg[1] = (int)(charge.ichg[0] * (reduction1 / 100f));
                         charge.ichg[2] = (int)(charge.ichg[0] * (reduction2 / 100f));
                       }
                       Hashtable<String,String> stationCharge = CS.readStationCharge(sensor, false);
                       // state
                       String chargestate = stationCharge.get("status");
                       // The record's setters are called only when the status or the error flag
                       // text differs from what the record holds.
                       if (!chargestate.equals(charge.state))
                         charge.setState(chargestate);
                       // errors
                       String errorstate = stationCharge.get("errors");
                       if (!errorstate.equals(charge.erorrs))
                         charge.setStateErrors("1".equals(errorstate));
                       // charge request is pending
                       if ("true".equals(stationCharge.get("chgreq")))
                       {
                         // reset waiting properties
                         charge.chargeskiptime = 0;
                         charge.chargeauthorizationtime = 0;
                         charge.chargeqtime = 0;
                         charge.chargeq = 0;
                         // check if priority registers need update
                         charge.setPriority(sensor.priority);
                         // A failed priority write is only logged; the current-level write still
                         // follows.
                         if (!CS.writeMode(sensor, charge.priority))
                           user.errorLog(new StringBuilder("CHARGECONTROLLER: PRIORITY WRITE ERROR [")
                             .append(sensor.sensorid).append("]").toString());
                         // initial setup
                         if (!CS.writeCurrentLevels(sensor, reduction1, reduction2))
                           user.errorLog(new StringBuilder("CHARGECONTROLLER: CURRENT LEVELS WRITE ERROR [")
                             .append(sensor.sensorid).append("]").toString());
                         else
                           // reset authorizations
                           if ("ev".equals(stationCharge.get("plug")))
                           {
                             // plug 0 marks EV and 1 marks DOM. For EV the throttle keeps its last
                             // value until a charging read updates it.
                             charge.plug = 0;
                             if (user.greenUpLogic)
                             {
                               user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY EV/DOM CHARGE AUTHORIZATION [0001] [")
                                 .append(sensor.sensorid).append("]").toString());
                               if (!CS.writeChargeAuthorization(sensor, true, false))
                                 user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [")
                                   .append(sensor.sensorid).append("]").toString());
                               if (!CS.writeChargeAuthorization(sensor, false, false))
                                 user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY DOM CHARGE AUTHORIZATION WRITE ERROR [")
                                   .append(sensor.sensorid).append("]").toString());
                             }
                           }
                           else if ("dom".equals(stationCharge.get("plug")))
                           {
                             charge.plug = 1;
                             // DOM has no throttle levels, so throttle is forced to 0. This keeps
                             // ichg[throttle] at the full rated current when quantity is counted.
                             charge.throttle = 0;
                             if (user.greenUpLogic)
                             {
                               user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY EV/DOM CHARGE AUTHORIZATION [0002] [")
                                 .append(sensor.sensorid).append("]").toString());
                               if (!CS.writeChargeAuthorization(sensor, true, false))
                                 user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [")
                                   .append(sensor.sensorid).append("]").toString());
                               if (!CS.writeChargeAuthorization(sensor, false, false))
                                 user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY DOM CHARGE AUTHORIZATION WRITE ERROR [")
                                   .append(sensor.sensorid).append("]").toString());
                             }
                           }
                       } // charge request is pending
                       else
                       {
                         // A waiting station has not charged yet, so any counted quantity is
                         // dropped.
                         if ("wait".equals(chargestate))
                         {
                           // reset charge quantity
                           charge.chargeqtime = 0;
                           charge.chargeq = 0;
                           // check if authorization request has timed out
                           if (charge.chargeauthorizationtime != 0 && now - charge.chargeauthorizationtime > user.greenUpMaxWaitingTimeSeconds*1000)
                           {
                             charge.chargeskiptime = now + user.greenUpChargeSkipOnWaitTimeSeconds*1000;
                             if ("ev".equals(stationCharge.get("plug")))
                             {
                               charge.plug = 0;
                               if (user.greenUpLogic)
                               {
                                 user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY EV/DOM CHARGE AUTHORIZATION [0021] [")
                                   .append(sensor.sensorid).append("]").toString());
                                 // Clearing the grant time after a successful deny stops this
                                 // timeout from firing again on the next pass.
                                 if (CS.writeChargeAuthorization(sensor, true, false))
                                   charge.chargeauthorizationtime = 0;
                                 else
                                   user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [")
                                     .append(sensor.sensorid).append("]").toString());
                                 if (CS.writeChargeAuthorization(sensor, false, false))
                                   charge.chargeauthorizationtime = 0;
                                 else
                                   user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY DOM CHARGE AUTHORIZATION WRITE ERROR [")
                                     .append(sensor.sensorid).append("]").toString());
                               }
                             }
                             else if ("dom".equals(stationCharge.get("plug")))
                             {
                               charge.plug = 1;
                               charge.throttle = 0;
                               if (user.greenUpLogic)
                               {
                                 user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY EV/DOM CHARGE AUTHORIZATION [0022] [")
                                   .append(sensor.sensorid).append("]").toString());
                                 if (CS.writeChargeAuthorization(sensor, true, false))
                                   charge.chargeauthorizationtime = 0;
                                 else
                                   user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [")
                                     .append(sensor.sensorid).append("]").toString());
                                 if (CS.writeChargeAuthorization(sensor, false, false))
                                   charge.chargeauthorizationtime = 0;
                                 else
                                   user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY DOM CHARGE AUTHORIZATION WRITE ERROR [")
                                     .append(sensor.sensorid).append("]").toString());
                               }
                             }
                           }
                         }
                         else
                         {
                           // Charging: count delivered quantity, clear the skip and grant timers,
                           // and track the EV throttle level.
                           if ("charge".equals(chargestate))
                           {
                             // Quantity grows by the current at the present throttle level times
                             // the seconds since the last sample. For example, 32 at level 0 over
                             // 10000 ms adds 320. The first sample after a reset only starts the
                             // clock.
                             if (charge.chargeqtime != 0)
                               charge.chargeq += charge.ichg[charge.throttle]*(now - charge.chargeqtime)/1000;
                             else
                               charge.chargeq = 0;
                             charge.chargeqtime = now;
                             // reset skip and authorization times
                             charge.chargeskiptime = 0;
                             charge.chargeauthorizationtime = 0;
                             // Only EV charges have levels. The level is read back from the
                             // station, and throttletime records when it last changed. Rule 1 and
                             // rule 2 order their step-up and step-down choices by that time.
                             if (charge.plug == 0)
                             {
                               int level = CS.readChargeLevel(sensor);
                               if (level != charge.throttle)
                               {
                                 charge.throttle = level;
                                 charge.throttletime = System.currentTimeMillis();
                               }
                             }
                           }
                           else if ("available".equals(chargestate))
                           {
                             // reset skip and authorization times
                             charge.chargeskiptime = 0;
                             // An available station has no pending grant, so both timers are
                             // cleared and the priority is refreshed.
                             charge.chargeauthorizationtime = 0;
                             // check if priority registers need update
                             charge.setPriority(sensor.priority);
                           }
                         }
                       }
                     } // charge controller is on
                     else // charge controller is off
                     {
                       // The station's own controller mode is off. The record is tracked the same
                       // way, so quantity, plug and throttle stay current, but nothing is written
                       // to the station, and the rule passes ignore it because managed is false.
                       charge.managed = false;
                       if (charge.ichg[0] == 0)
                       {
                         charge.ichg[0] = CS.readRatedCurrent(sensor) / 1000;
                         charge.ichg[1] = (int)(charge.ichg[0] * (reduction1 / 100f));
                         charge.ichg[2] = (int)(charge.ichg[0] * (reduction2 / 100f));
                       }
                       Hashtable<String,String> stationCharge = CS.readStationCharge(sensor, false);
                       // state
                       String chargestate = stationCharge.get("status");
                       if (!chargestate.equals(charge.state))
                         charge.setState(chargestate);
                       // errors
                       String errorstate = stationCharge.get("errors");
                       if (!errorstate.equals(charge.erorrs))
                         charge.setStateErrors("1".equals(errorstate));
                       // charge request is pending
                       if ("true".equals(stationCharge.get("chgreq")))
                       {
                         // reset waiting properties
                         charge.chargeqtime = 0;
                         // Same reset and plug tracking as the managed case, without priority,
                         // level or authorization writes. The skip and grant timers are left as
                         // they are here.
                         charge.chargeq = 0;
                         // check if priority registers need update
                         charge.setPriority(sensor.priority);
                         // keep record of plug for later
                         if ("ev".equals(stationCharge.get("plug")))
                           charge.plug = 0;
                         else if ("dom".equals(stationCharge.get("plug")))
                         {
                           charge.plug = 1;
                           charge.throttle = 0;
                         }
                       }
                       else // charge request is not pending
                       {
                         // Quantity and throttle tracking match the managed charging case, so the
                         // values are already correct if the controller mode is switched on.
                         if ("charge".equals(chargestate))
                         {
                           if (charge.chargeqtime != 0)
                             charge.chargeq += charge.ichg[charge.throttle]*(now - charge.chargeqtime)/1000;
                           else
                             charge.chargeq = 0;
                           charge.chargeqtime = now;
                           if (charge.plug == 0)
                           {
                             int level = CS.readChargeLevel(sensor);
                             if (level != charge.throttle)
                             {
                               charge.throttle = level;
                               charge.throttletime = System.currentTimeMillis();
                             }
                           }
                         }
                         else
                         {
                           if ("wait".equals(chargestate))
                           {
                             // reset waiting properties
                             charge.chargeqtime = 0;
                             charge.chargeq = 0;
                           }
                           else
                           {
                             if ("available".equals(chargestate))
                             {
                               // check if priority registers need update
                               charge.setPriority(sensor.priority);
                             }
                           }
                         }
                       }
                     }
                   }
                   // Reached after any successful poll, powered or not. It clears the sensor's
                   // error flag and the consecutive-failure count, and logs recovery only when
                   // there had been failures.
                   Polling.sensorErrorFlag(sensor, false);
                   if (charge.errorcounter != 0)
                   {
                     charge.errorcounter = 0;
                     user.messageLog(new StringBuilder("CHARGECONTROLLER: COMMUNICATION RESTORED [").append(sensor.sensorid).append("]").toString());
                   }
                }
                catch (Exception e) // could not communicate with a relevant station
                {
                  user.errorLog(new StringBuilder("CHARGECONTROLLER: COMMUNICATION ERROR [").append(sensor.sensorid).append("]").toString());
                  Polling.sensorErrorFlag(sensor, true);
                  charge.errorcounter++;
                  // With limit 3 and 900 s, the third straight failure starts a 900 s skip. The
                  // skip does not reset the counter, so one more failure after the skip restarts
                  // it at once.
                  if (charge.errorcounter >= commerrorlimit)
                    charge.errorskiptime = now + commerrorskipseconds*1000;
                }
              }
            }
          }
      }

      // rule 1: grant authorizations
      boolean[] priorityChargeQueue = new boolean[4];
      boolean[] normalChargeQueue = new boolean[4];
      // Queues are tried from the all-phase queue up to phase 3, and only when their mode is 0 or
      // 1. The first grant or step-up ends the pass.
      for (int p = 0; p <= 3; p++) // from all phases (0) to phase 3
      {
        if (imode[p] == 0 || imode[p] == 1)
        {
          // Tracks the best waiting charge on this queue and whether it is a priority charge.
          // Long.MAX_VALUE lets any real state time win the first comparison.
          long firstwaittime = Long.MAX_VALUE;
          Charge firstwaitcharge = null;
          boolean prioritywaitcharge = false;
          Enumeration<Charge> e = chargeCache.elements();
          while (e.hasMoreElements())
          {
            Charge charge = e.nextElement();
            SensorCache sensor = Polling.sensorCache.get(charge.sensorid);
            GatewayCache gateway = Polling.gatewayCache.get(sensor.gatewayid);
            if (sensor.enabled && gateway.enabled)
            {
              // Publishes each record's state and timers as user variables, or disabled for a
              // disabled sensor or gateway. This runs once for every queue whose mode is 0 or 1,
              // so when every mode is 2 nothing is published this pass.
              user.varSet(new StringBuilder("$chargecontroller.").append(charge.sensorid).append(".state").toString(), charge.state);
              user.varSet(new StringBuilder("$chargecontroller.").append(charge.sensorid).append(".chargeauthorizationtime").toString(), Long.toString(charge.chargeauthorizationtime));
              user.varSet(new StringBuilder("$chargecontroller.").append(charge.sensorid).append(".chargeskiptime").toString(), Long.toString(charge.chargeskiptime));
              // A charge is eligible if it is managed, past both skip times, on this queue and
              // waiting, and if it is on its first step or has waited longer than mwt seconds
              // since statetime. While an index 0 queue flag is set, only priority or all-phase
              // charges stay eligible.
              if (charge.managed && now > charge.chargeskiptime && now > charge.errorskiptime &&
                  ((!normalChargeQueue[0] && !priorityChargeQueue[0]) || charge.priority || charge.phase == 0) && charge.phase == p &&
                  "wait".equals(charge.state) &&  (charge.chargesteps == 0 || now - charge.statetime > mwt*1000))
              {
                // Priority beats non-priority, and within the same priority the earliest statetime
                // wins. Once a priority charge is held, a non-priority one matches neither branch
                // and is ignored. On equal times the first one enumerated is kept.
                if (prioritywaitcharge == charge.priority)
                {
                  if (charge.statetime < firstwaittime)
                  {
                    firstwaittime = charge.statetime;
                    firstwaitcharge = charge;
                  }
                }
                else
                {
                  if (!prioritywaitcharge && charge.priority)
                  {
                    firstwaittime = charge.statetime;
                    firstwaitcharge = charge;
                    prioritywaitcharge = true;
                  }
                }
              }
            }
            else
              user.varSet(new StringBuilder("$chargecontroller.").append(charge.sensorid).append(".state").toString(), "disabled");
          }

          if (firstwaitcharge != null)
          {
            // EV grants try full current, then the first reduction, then the second, and only in
            // mode 0. A queue in mode 1 goes straight to being marked blocked.
            if (firstwaitcharge.plug == 0)
            {
              // Example on phase 2 with iload[1] 40, imax 63 and a 32/24/16 station: 72 and 64
              // exceed the limit, but 56 fits, so the station starts at level 2.
              if (imode[p] == 0 && checkCurrentLimit(p, firstwaitcharge.ichg[0], imax))
              {
                // grant ev charge authorization at full current
                SensorCache sensor = Polling.sensorCache.get(firstwaitcharge.sensorid);
                if (user.greenUpLogic)
                {
                  // The level is written before the authorization, so the chosen current is
                  // already set when charging is allowed.
                  CS.writeChargeLevel(sensor, 0);
                  user.messageLog(new StringBuilder("CHARGECONTROLLER: GRANT EV CHARGE AUTHORIZATION [0003] [")
                    .append(sensor.sensorid).append("]").toString());
                  CS.writeChargeAuthorization(sensor, true, true);
                  // Set only on the first grant, so the wait timeout in the refresh phase counts
                  // from the original grant.
                  if (firstwaitcharge.chargeauthorizationtime == 0)
                  {
                    firstwaitcharge.chargeauthorizationtime = now;
                    firstwaitcharge.chargeskiptime = 0;
                  }
                }
                // The UI refresh and the return run even when greenUpLogic skipped the writes, so
                // a SKIP pass still stops at its first decision.
                sensorStateGUIRefresh(sensor);
                return;
              }
              else if (imode[p] == 0 && checkCurrentLimit(p, firstwaitcharge.ichg[1], imax))
              {
                // grant ev charge authorization at first reduced current
                SensorCache sensor = Polling.sensorCache.get(firstwaitcharge.sensorid);
                if (user.greenUpLogic)
                {
                  CS.writeChargeLevel(sensor, 1);
                  user.messageLog(new StringBuilder("CHARGECONTROLLER: GRANT EV CHARGE AUTHORIZATION [0004] [")
                    .append(sensor.sensorid).append("]").toString());
                  CS.writeChargeAuthorization(sensor, true, true);
                  if (firstwaitcharge.chargeauthorizationtime == 0)
                  {
                    firstwaitcharge.chargeauthorizationtime = now;
                    firstwaitcharge.chargeskiptime = 0;
                  }
                }
                sensorStateGUIRefresh(sensor);
                return;
              }
              else if (imode[p] == 0 && checkCurrentLimit(p, firstwaitcharge.ichg[2], imax))
              {
                // grant ev charge authorization at second reduced current
                SensorCache sensor = Polling.sensorCache.get(firstwaitcharge.sensorid);
                if (user.greenUpLogic)
                {
                  CS.writeChargeLevel(sensor, 2);
                  user.messageLog(new StringBuilder("CHARGECONTROLLER: GRANT EV CHARGE AUTHORIZATION [0005] [")
                    .append(sensor.sensorid).append("]").toString());
                  CS.writeChargeAuthorization(sensor, true, true);
                  if (firstwaitcharge.chargeauthorizationtime == 0)
                  {
                    firstwaitcharge.chargeauthorizationtime = now;
                    firstwaitcharge.chargeskiptime = 0;
                  }
                }
                sensorStateGUIRefresh(sensor);
                return;
              }
              // charge authorization can not be granted on this queue
              if (prioritywaitcharge)
              {
                priorityChargeQueue[p] = true;
                if (p == 0)
                  priorityChargeQueue[0] = true;
              }
              else
              {
                normalChargeQueue[p] = true;
                if (p == 0)
                  normalChargeQueue[0] = true;
              }
            }
            else
            {
              // A DOM grant is checked against a fixed 16, whatever the station's rated current
              // is.
              if (imode[p] == 0 && checkCurrentLimit(p, 16, imax))
              {
                // grant dom charge authorization
                SensorCache sensor = Polling.sensorCache.get(firstwaitcharge.sensorid);
                if (user.greenUpLogic)
                {
                  CS.writeChargeLevel(sensor, 0);
                  user.messageLog(new StringBuilder("CHARGECONTROLLER: GRANT DOM CHARGE AUTHORIZATION [0006] [")
                    .append(sensor.sensorid).append("]").toString());
                  CS.writeChargeAuthorization(sensor, false, true);
                  if (firstwaitcharge.chargeauthorizationtime == 0)
                  {
                    firstwaitcharge.chargeauthorizationtime = now;
                    firstwaitcharge.chargeskiptime = 0;
                  }
                }
                sensorStateGUIRefresh(sensor);
                return;
              }
              // charge authorization can not be granted on this queue
              if (prioritywaitcharge)
              {
                priorityChargeQueue[p] = true;
                if (p == 0)
                  priorityChargeQueue[0] = true;
              }
              else
              {
                normalChargeQueue[p] = true;
                if (p == 0)
                  normalChargeQueue[0] = true;
              }
            }
          }
          else // no station is waiting on this queue
          {
            // try to step up the current of a throttled charge
            if (imode[p] == 0)
            {
              long firstthrottletime = Long.MAX_VALUE;
              Charge firstthrottlecharge = null;
              boolean prioritythrottlecharge = false;
              Enumeration<Charge> e1 = chargeCache.elements();
              while (e1.hasMoreElements())
              {
                Charge charge = e1.nextElement();
                // Same managed, error-skip and blocked-queue filter as the waiting case, limited
                // to EV charges that are charging on this queue.
                if (charge.managed && now > charge.errorskiptime && ((!normalChargeQueue[0] && !priorityChargeQueue[0]) || charge.priority || charge.phase == 0) &&
                    charge.phase == p && charge.plug == 0 && "charge".equals(charge.state))
                  if (charge.throttle > 0)
                    if (prioritythrottlecharge ^ charge.priority)
                    {
                      if (!prioritythrottlecharge && charge.priority)
                      {
                        firstthrottletime = charge.throttletime;
                        firstthrottlecharge = charge;
                        prioritythrottlecharge = true;
                      }
                    }
                    else
                      if (charge.throttletime < firstthrottletime)
                      {
                        firstthrottletime = charge.throttletime;
                        firstthrottlecharge = charge;
                      }
              }

              if (firstthrottlecharge != null)
              {
                // Extra current needed to move up one level. With levels 32, 24 and 16, both 1 to
                // 0 and 2 to 1 need 8.
                int iup = 0;
                switch (firstthrottlecharge.throttle)
                {
                  case 1:
                    iup = firstthrottlecharge.ichg[0] - firstthrottlecharge.ichg[1];
                    break;
                  case 2:
                    iup = firstthrottlecharge.ichg[1] - firstthrottlecharge.ichg[2];
                }
                // The local throttle is not changed here. The next charging poll reads the new
                // level back from the station and updates throttle and throttletime.
                if (checkCurrentLimit(p, iup, imax))
                {
                  SensorCache sensor = Polling.sensorCache.get(firstthrottlecharge.sensorid);
                  if (user.greenUpLogic)
                  {
                    user.messageLog(new StringBuilder("CHARGECONTROLLER: THROTTLE UP LEVEL ")
                      .append(firstthrottlecharge.throttle - 1)
                      .append(" [0011] [")
                      .append(sensor.sensorid)
                      .append("]")
                      .toString());
                    CS.writeChargeLevel(sensor, firstthrottlecharge.throttle - 1);
                  }
                  sensorStateGUIRefresh(sensor);
                  return;
                }
              }
            }
          }
        }
      } // rule 1 completed

      // rule 2: step down or stop charges to free current
      for (int p = 3; p >= 0; p--) // from highest phase (3) to lowest phase (0)
      {
        // Six slots, each holding the oldest candidate of its kind. Slots 0 to 2 are normal
        // charges: EV that can step down, past the guaranteed quantity, and any other. Slots 3 to
        // 5 are the same three kinds for priority charges. Step-downs are ranked by throttletime
        // and stops by statetime.
        Charge[] redcharges = new Charge[6];
        long[] redtimes =
        {
          Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE
        };
        Enumeration<Charge> e = chargeCache.elements();
        while (e.hasMoreElements())
        {
          Charge charge = e.nextElement();
          if (charge.managed && now > charge.errorskiptime)
          {
            SensorCache sensor = Polling.sensorCache.get(charge.sensorid);
            GatewayCache gateway = Polling.gatewayCache.get(sensor.gatewayid);
            if (sensor.enabled && gateway.enabled )
              if (priorityChargeQueue[0] || normalChargeQueue[0] || priorityChargeQueue[p] || normalChargeQueue[p] || imode[charge.phase] == 2)
                // stations are waiting for a charge authorization or the phase is overloaded
                if ((charge.phase == 0 || !charge.priority || (!priorityChargeQueue[0] && !normalChargeQueue[0])) && charge.phase == p && "charge".equals(charge.state))
                  if (charge.priority)
                  {
                    // An EV charge above the lowest level always goes to the step-down slot, even
                    // past the guaranteed quantity. Stepping down is therefore tried before
                    // stopping it.
                    if (charge.plug == 0 && charge.throttle < 2) // priority ev charge that can be stepped down
                    {
                      if (charge.throttletime < redtimes[3])
                      {
                        redtimes[3] = charge.throttletime;
                        redcharges[3] = charge;
                      }
                    }
                    else if (charge.chargeq > mgcq * 3600)
                    {
                      if (charge.statetime < redtimes[4]) // priority charge past the minimum charge quantity
                      {
                        redtimes[4] = charge.statetime;
                        redcharges[4] = charge;
                      }
                    }
                    else if (charge.statetime < redtimes[5]) // any other priority charge
                    {
                      redtimes[5] = charge.statetime;
                      redcharges[5] = charge;
                    }
                  }
                  else
                  {
                    if (charge.plug == 0 && charge.throttle < 2) // ev charge that can be stepped down
                    {
                      if (charge.throttletime < redtimes[0])
                      {
                        redtimes[0] = charge.throttletime;
                        redcharges[0] = charge;
                      }
                    }
                    else if (charge.chargeq > mgcq * 3600)
                    {
                      if (charge.statetime < redtimes[1]) // charge past the minimum charge quantity
                      {
                        redtimes[1] = charge.statetime;
                        redcharges[1] = charge;
                      }
                    }
                    else if (charge.statetime < redtimes[2]) // any other charge
                    {
                      redtimes[2] = charge.statetime;
                      redcharges[2] = charge;
                    }
                  }
          }
        }

        // step down the oldest throttled normal ev charge
        if (redcharges[0] != null)
        {
          SensorCache sensor = Polling.sensorCache.get(redcharges[0].sensorid);
          if (user.greenUpLogic)
          {
            user.messageLog(new StringBuilder("CHARGECONTROLLER: THROTTLE DOWN LEVEL ").append(redcharges[0].throttle + 1).append(" [0012] [").append(sensor.sensorid).append("]").toString());
            if (!CS.writeChargeLevel(sensor, redcharges[0].throttle + 1))
              user.errorLog(new StringBuilder("CHARGECONTROLLER: THROTTLE WRITE ERROR [").append(sensor.sensorid).append("]").toString());
          }
          sensorStateGUIRefresh(sensor);
          return;
        }

        // stop the oldest normal charge past the minimum charge quantity
        if (redcharges[1] != null)
        {
          SensorCache sensor = Polling.sensorCache.get(redcharges[1].sensorid);
          if (user.greenUpLogic)
          {
            // The deny is written for the same plug kind the charge was recorded on, EV or DOM.
            boolean ev = (redcharges[1].plug == 0);
            user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY ").append(ev ? "EV" : "DOM").append(" CHARGE AUTHORIZATION [0007] [")
              .append(sensor.sensorid)
              .append("]")
              .toString());
            // A successful deny clears the grant time, so the wait timeout does not apply to this
            // station while it is stopped.
            if (CS.writeChargeAuthorization(Polling.sensorCache.get(redcharges[1].sensorid), ev, false))
              redcharges[1].chargeauthorizationtime = 0;
            else
              user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [")
                .append(sensor.sensorid)
                .append("]")
                .toString());
          }
          sensorStateGUIRefresh(sensor);
          return;
        }

        // stop the oldest other normal charge if a priority charge is waiting or the phase is overloaded
        if (redcharges[2] != null && (priorityChargeQueue[p] || imode[p] == 2))
        {
          SensorCache sensor = Polling.sensorCache.get(redcharges[2].sensorid);
          if (user.greenUpLogic)
          {
            boolean ev = (redcharges[2].plug == 0);
            user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY ").append(ev ? "EV" : "DOM").append(" CHARGE AUTHORIZATION [0008] [")
              .append(sensor.sensorid)
              .append("]")
              .toString());
            if (CS.writeChargeAuthorization(Polling.sensorCache.get(redcharges[2].sensorid), ev, false))
              redcharges[2].chargeauthorizationtime = 0;
            else
              user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [")
                .append(sensor.sensorid)
                .append("]")
                .toString());
          }
          sensorStateGUIRefresh(sensor);
          return;
        }

        // step down the oldest throttled priority ev charge if a priority charge is waiting or the phase is overloaded
        if (redcharges[3] != null && (priorityChargeQueue[p] || imode[p] == 2))
        {
          SensorCache sensor = Polling.sensorCache.get(redcharges[3].sensorid);
          if (user.greenUpLogic)
          {
            user.messageLog(new StringBuilder("CHARGECONTROLLER: THROTTLE DOWN LEVEL ").append(redcharges[3].throttle + 1).append(" [0013] [").append(sensor.sensorid).append("]").toString());
            if (CS.writeChargeLevel(sensor, redcharges[3].throttle + 1))
              redcharges[3].chargeauthorizationtime = 0;
            else
              user.errorLog(new StringBuilder("CHARGECONTROLLER: THROTTLE WRITE ERROR [").append(sensor.sensorid).append("]").toString());
          }
          sensorStateGUIRefresh(sensor);
          return;
        }

        // stop the oldest priority charge past the minimum charge quantity if a priority charge is waiting or the phase is overloaded
        if (redcharges[4] != null && (priorityChargeQueue[p] || imode[p] == 2))
        {
          SensorCache sensor = Polling.sensorCache.get(redcharges[4].sensorid);
          if (user.greenUpLogic)
          {
            boolean ev = (redcharges[4].plug == 0);
            user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY ").append(ev ? "EV" : "DOM").append(" CHARGE AUTHORIZATION [0009] [")
              .append(sensor.sensorid)
              .append("]")
              .toString());
            if (CS.writeChargeAuthorization(Polling.sensorCache.get(redcharges[4].sensorid), ev, false))
              redcharges[4].chargeauthorizationtime = 0;
            else
              user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [")
                .append(sensor.sensorid)
                .append("]")
                .toString());
          }
          sensorStateGUIRefresh(sensor);
          return;
        }

        // stop the oldest other priority charge if the phase is overloaded
        if (redcharges[5] != null && imode[p] == 2)
        {
          SensorCache sensor = Polling.sensorCache.get(redcharges[5].sensorid);
          if (user.greenUpLogic)
          {
            boolean ev = (redcharges[5].plug == 0);
            user.messageLog(new StringBuilder("CHARGECONTROLLER: DENY ").append(ev ? "EV" : "DOM").append(" CHARGE AUTHORIZATION [0010] [")
              .append(sensor.sensorid)
              .append("]")
              .toString());
            if (CS.writeChargeAuthorization(Polling.sensorCache.get(redcharges[5].sensorid), ev, false))
              redcharges[5].chargeauthorizationtime = 0;
            else
              user.errorLog(new StringBuilder("CHARGECONTROLLER: DENY EV CHARGE AUTHORIZATION WRITE ERROR [")
                .append(sensor.sensorid)
                .append("]")
                .toString());
          }
          sensorStateGUIRefresh(sensor);
          return;
        }

        // rule 2 completed
      }
    } catch (Exception e)
    {
      // Logs the exception's message. Any station work done earlier in this pass stays in effect.
      user.errorLog(new StringBuilder("CHARGECONTROLLER: MAIN LOOP EXCEPTION (").append(e.getLocalizedMessage()).append(")").toString());
    }
  }

  /**
   * Reads the station status again after an action and sets the UI element xchg.s plus the sensor
   * id to c, w, a or empty text. Any other status leaves the text as it was, and a failed read is
   * ignored.
   */
  private static void sensorStateGUIRefresh(SensorCache sensor)
  {
    try
    {
      Hashtable<String,String> stationCharge = CS.readStationCharge(sensor, false);
      String state = stationCharge.get("status");
      if ("charge".equals(state))
        user.uiSet(new StringBuilder("xchg.s").append(sensor.sensorid).toString(), "text", "c");
      else if ("wait".equals(state))
        user.uiSet(new StringBuilder("xchg.s").append(sensor.sensorid).toString(), "text", "w");
        else if ("available".equals(state))
          user.uiSet(new StringBuilder("xchg.s").append(sensor.sensorid).toString(), "text", "a");
          else if ("idle".equals(state))
            user.uiSet(new StringBuilder("xchg.s").append(sensor.sensorid).toString(), "text", "");
    }
    catch (Exception e) {};
  }

  /**
   * With eq false, logs statistics and state for every enabled green-up station on an enabled
   * gateway, each inside its own try so one failure does not stop the rest. With eq true, logs
   * only the state of the EQChargeId station, and only if the sensor, its model and its gateway
   * all qualify.
   */
  public static void logger(boolean eq)
  {
    if (!eq)
    {
      Enumeration<Integer> ge = Polling.gatewayCache.keys();
      while(ge.hasMoreElements())
      {
        GatewayCache gw = Polling.gatewayCache.get(ge.nextElement());
        if (gw.enabled)
          for (int i = 0; gw.sensors != null && i < gw.sensors.length; i++)
            try
            {
              SensorCache sensor = gw.sensors[i];
              if (sensor.enabled && user.isGreenUpModel(sensor.modelid))
              {
                statLogger(sensor);
                stateLogger(sensor);
              }
            }
            catch (Exception e) {}
      }
    }
    else
    {
      if (EQChargeId != -1)
        try
        {
          SensorCache sensor = Polling.sensorCache.get(EQChargeId);
          if (sensor.enabled && user.isGreenUpModel(sensor.modelid) && Polling.gatewayCache.get(sensor.gatewayid).enabled)
            stateLogger(sensor);
        }
        catch (Exception e) {}
    }
  }

  /**
   * Read failures are dropped silently; write failures are logged inside csstatSave.
   */
  private static void statLogger(SensorCache sensor)
  {
    try
    {
      csstatSave(sensor, CS.readChargeStat(sensor));
    }
    catch (Exception e) {}
  }

  /**
   * Reads the live charge data and the charge properties and stores them as one snapshot row. A
   * failed read writes nothing.
   */
  private static void stateLogger(SensorCache sensor)
  {
    try
    {
      Hashtable<String,String> chargedata = CS.readStationCharge(sensor, false);
      Hashtable<String,String> chargeproperties = CS.readChargeProperties(sensor);
      csstateSave(sensor, chargedata, chargeproperties);
    }
    catch (Exception e) {}
  }

  /**
   * Reads the three phase currents of the meter named by greenUpTotalMeterId, using the reader
   * that matches its model id. It returns null only when a lookup, read or decode throws. A
   * missing sensor, an empty third field in its model entry, a disabled sensor or gateway, or an
   * unlisted model all give zeros. A phase missing from the decoded data stays 0.
   */
  private static int[] readLoad()
  {
    int[] values = new int[3];
    int[] err = { 0, 0, 0 };

    try
    {
      SensorCache sensor = Polling.sensorCache.get(user.greenUpTotalMeterId);
      if (sensor == null || user.Models.elementAt(sensor.modelid)[2].length() <= 0)
        return err;
      GatewayCache gateway = Polling.gatewayCache.get(sensor.gatewayid);
      if (!sensor.enabled || !gateway.enabled)
        return err;
      // Most models are divided by 1000, models 20, 21 and 42 are used as read, and model 63 is
      // divided by 10. This puts every reading on the same scale the station currents are compared
      // in.
      switch (sensor.modelid)
      {
        case 0:
        case 1:
        case 2:
        case 3:
          Hashtable<String,Integer> data = EMDX3.decodeVIF(EMDX3.readVIF(sensor.gatewayaddress, sensor.address));
          if (data.containsKey("I1"))
            values[0] = data.get("I1") / 1000;
          if (data.containsKey("I2"))
            values[1] = data.get("I2") / 1000;
          if (data.containsKey("I3"))
            values[2] = data.get("I3") / 1000;
          break;
        case 4:
        case 5:
          Hashtable<String,Integer> data1 = IME.decodeVIF467x(IME.readVIF467x(sensor.gatewayaddress, sensor.address));
          if (data1.containsKey("I1"))
            values[0] = data1.get("I1") / 1000;
          if (data1.containsKey("I2"))
            values[1] = data1.get("I2") / 1000;
          if (data1.containsKey("I3"))
            values[2] = data1.get("I3") / 1000;
          break;
        case 6:
        case 7:
        case 8:
        case 94:
          Hashtable<String,Integer> data2 = IME.decodeVIF468x(IME.readVIF468x(sensor.gatewayaddress, sensor.address));
          if (data2.containsKey("I1"))
            values[0] = data2.get("I1") / 1000;
          if (data2.containsKey("I2"))
            values[1] = data2.get("I2") / 1000;
          if (data2.containsKey("I3"))
            values[2] = data2.get("I3") / 1000;
          break;
        case 9:
        case 18:
        case 19:
          Hashtable<String,Integer> data3 = IME.decodeVIF4686(IME.readVIF4686(sensor.gatewayaddress, sensor.address));
          if (data3.containsKey("I1"))
            values[0] = data3.get("I1") / 1000;
          if (data3.containsKey("I2"))
            values[1] = data3.get("I2") / 1000;
          if (data3.containsKey("I3"))
            values[2] = data3.get("I3") / 1000;
          break;
        case 20:
          Hashtable<String,Integer> data4 = DMX3.decodeVIF(DMX3.readVIF(sensor.gatewayaddress, sensor.address));
          if (data4.containsKey("I1"))
            values[0] = data4.get("I1");
          if (data4.containsKey("I2"))
            values[1] = data4.get("I2");
          if (data4.containsKey("I3"))
            values[2] = data4.get("I3");
          break;
        case 21:
          Hashtable<String,Integer> data5 = DPX3.decodeVIF(DPX3.readVIF(sensor.gatewayaddress, sensor.address));
          if (data5.containsKey("I1"))
            values[0] = data5.get("I1");
          if (data5.containsKey("I2"))
            values[1] = data5.get("I2");
          if (data5.containsKey("I3"))
            values[2] = data5.get("I3");
          break;
        case 41:
          Hashtable<String,Integer> data6 = CONTREL.decodeVIF(CONTREL.readVIF(sensor.gatewayaddress, sensor.address));
          if (data6.containsKey("I1"))
            values[0] = data6.get("I1") / 1000;
          if (data6.containsKey("I2"))
            values[1] = data6.get("I2") / 1000;
          if (data6.containsKey("I3"))
            values[2] = data6.get("I3") / 1000;
          break;
        case 42:
          Hashtable<String,Integer> data7 = DX3.decodeVIF(DX3.readVIF(sensor.gatewayaddress, sensor.address));
          if (data7.containsKey("I1"))
            values[0] = data7.get("I1");
          if (data7.containsKey("I2"))
            values[1] = data7.get("I2");
          if (data7.containsKey("I3"))
            values[2] = data7.get("I3");
          break;
        case 44:
        case 45:
        case 46:
        case 92:
        case 93:
          Hashtable<String,Integer> data8 = F4.decodeVIFN200(F4.readVIFN200(sensor.gatewayaddress, sensor.address));
          if (data8.containsKey("I1"))
            values[0] = data8.get("I1") / 1000;
          if (data8.containsKey("I2"))
            values[1] = data8.get("I2") / 1000;
          if (data8.containsKey("I3"))
            values[2] = data8.get("I3") / 1000;
          break;
        case 48:
        case 49:
          Hashtable<String,Integer> data9 = ENTES.decodeVIFMPR46S(ENTES.readVIFMPR46S(sensor.gatewayaddress, sensor.address));
          if (data9.containsKey("I1"))
            values[0] = data9.get("I1") / 1000;
          if (data9.containsKey("I2"))
            values[1] = data9.get("I2") / 1000;
          if (data9.containsKey("I3"))
            values[2] = data9.get("I3") / 1000;
          break;
        case 62:
          Hashtable<String,Integer> data10 = EMS.decodeVIF(EMS.readVIF(sensor.gatewayaddress, sensor.address));
          if (data10.containsKey("I1"))
            values[0] = data10.get("I1") / 1000;
          if (data10.containsKey("I2"))
            values[1] = data10.get("I2") / 1000;
          if (data10.containsKey("I3"))
            values[2] = data10.get("I3") / 1000;
          break;
        case 63:
          // Models 63, 136 and 141 fill only the first phase. The other two stay 0 and so never
          // limit a charge.
          Hashtable<String,Integer> data11 = IME.decodeVIF412068(IME.readVIF412068(sensor.gatewayaddress, sensor.address));
          if (data11.containsKey("I1"))
            values[0] = data11.get("I1") / 10;
          break;
        case 136:
          Hashtable<String,Integer> data12 = IME.decodeVIFD4DC(IME.readVIFD4DC(sensor.gatewayaddress, sensor.address));
          if (data12.containsKey("I1"))
            values[0] = data12.get("I1") / 1000;
          break;
        case 141:
          Hashtable<String,Integer> data13 = IME.decodeVIFCE2DF(IME.readVIFCE2DF(sensor.gatewayaddress, sensor.address));
          if (data13.containsKey("I1"))
            values[0] = data13.get("I1") / 1000;
          break;
        case 145:
          Hashtable<String,Integer> data14 = IME.decodeVIFCE4DF(IME.readVIFCE4DF(sensor.gatewayaddress, sensor.address, false));
          if (data14.containsKey("I1"))
            values[0] = data14.get("I1") / 1000;
          if (data14.containsKey("I2"))
            values[1] = data14.get("I2") / 1000;
          if (data14.containsKey("I3"))
            values[2] = data14.get("I3") / 1000;
          break;
        case 152:
          Hashtable<String,Integer> data15 = IME.decodeVIFCE4DF(IME.readVIFCE4DF(sensor.gatewayaddress, sensor.address, true));
          if (data15.containsKey("I1"))
            values[0] = data15.get("I1") / 1000;
          if (data15.containsKey("I2"))
            values[1] = data15.get("I2") / 1000;
          if (data15.containsKey("I3"))
            values[2] = data15.get("I3") / 1000;
          break;
        default:
          return err;
      }
      return values;
    }
    catch (Exception e) {}
    return null;
  }

  /**
   * Syncs the clock of each enabled green-up station on an enabled gateway, once per distinct
   * gateway address and device address pair.
   */
  static void syncClocks()
  {
    Hashtable<String,SensorCache> stations = new Hashtable<String,SensorCache>();
    try
    {
      Enumeration<Integer> ge = Polling.gatewayCache.keys();
      while (ge.hasMoreElements())
      {
        GatewayCache gw = Polling.gatewayCache.get(ge.nextElement());
        if (gw.enabled)
          for (int i = 0; gw.sensors != null && i < gw.sensors.length; i++)
          {
            SensorCache sensor = gw.sensors[i];
            if (sensor.enabled && user.isGreenUpModel(sensor.modelid))
            {
              // Sensors that share the same gateway address and device address are synced only
              // once, by the first one enumerated.
              String key = (new StringBuilder(String.valueOf(sensor.gatewayaddress))).append(" ").append(sensor.address).toString();
              if (!stations.containsKey(key))
                stations.put(key, sensor);
            }
          }
      }
      Enumeration<SensorCache> se = stations.elements();
      // An exception from any lookup or sync ends the whole method, so the remaining stations wait
      // until the next hour change.
      while (se.hasMoreElements())
        CS.syncClock(se.nextElement());
    }
    catch (Exception e) {}
  }

  /**
   * Checks whether adding current stays within max. Phase 0 requires the addition to fit on each
   * of the three loads; any other phase checks only its own load. For example, with loads 40, 55
   * and 30, max 63 and current 16, phase 0 fails on 71 while phase 1 passes with 56.
   */
  private static boolean checkCurrentLimit(int phase, int current, int max)
  {
    try
    {
      if (phase == 0)
      {
        for (int i = 0; i < 3; i++)
          if (current + iload[i] > max)
            return false;
        return true;
      }
      if (current + iload[phase-1] <= max)
        return true;
    }
    catch (Exception e) {}
    // Also reached on any exception, so a check that cannot be made refuses the added current.
    return false;
  }

  /**
   * Writes one completed charge from its history data with the wall-clock time of the save. A
   * missing or non-numeric field makes parsing throw, so no row is written and only an error line
   * is logged.
   */
  private static void cschargesSave(SensorCache sensor, Hashtable<String,String> data)
  {
    try
    {
      synchronized(cschargesinsertstmt)
      {
        cschargesinsertstmt.setTimestamp(1, new Timestamp((new Date()).getTime()));
        cschargesinsertstmt.setInt(2, sensor.sensorid);
        // The side number comes from CS.sensorToSideNumber for this sensor.
        cschargesinsertstmt.setInt(3, CS.sensorToSideNumber(sensor));
        // Any plug value other than ev, including a missing one, is stored as 1.
        cschargesinsertstmt.setInt(4, "ev".equals(data.get("plug")) ? 0 : 1);
        cschargesinsertstmt.setLong(5, Long.parseLong(data.get("chargeid")));
        cschargesinsertstmt.setString(6, data.get("userid"));
        // intime and outtime are parsed as epoch milliseconds, which is what java.sql.Timestamp
        // takes.
        cschargesinsertstmt.setTimestamp(7, new Timestamp(Long.parseLong(data.get("intime"))));
        cschargesinsertstmt.setTimestamp(8, new Timestamp(Long.parseLong(data.get("outtime"))));
        cschargesinsertstmt.setInt(9, Integer.parseInt(data.get("avgcurrent")));
        cschargesinsertstmt.setInt(10, Integer.parseInt(data.get("peakcurrent")));
        cschargesinsertstmt.setInt(11, Integer.parseInt(data.get("chgtime")));
        cschargesinsertstmt.setInt(12, Integer.parseInt(data.get("waittime")));
        // Each flag is true only for the exact string 1; a missing or other value stores false.
        cschargesinsertstmt.setBoolean(13, "1".equals(data.get("3p")));
        cschargesinsertstmt.setBoolean(14, "1".equals(data.get("powerfail")));
        cschargesinsertstmt.setBoolean(15, "1".equals(data.get("rechwerror")));
        cschargesinsertstmt.setBoolean(16, "1".equals(data.get("fatalhwerror")));
        cschargesinsertstmt.setBoolean(17, "1".equals(data.get("evlockerror")));
        cschargesinsertstmt.setBoolean(18, "1".equals(data.get("evdisconnect")));
        cschargesinsertstmt.setBoolean(19, "1".equals(data.get("evchgcurrlimit")));
        cschargesinsertstmt.setBoolean(20, "1".equals(data.get("evcpfail")));
        cschargesinsertstmt.setBoolean(21, "1".equals(data.get("evoverheat")));
        cschargesinsertstmt.setBoolean(22, "1".equals(data.get("domlockerror")));
        cschargesinsertstmt.setBoolean(23, "1".equals(data.get("domchgcurrlimit")));
        cschargesinsertstmt.setBoolean(24, "1".equals(data.get("domoverheat")));
        cschargesinsertstmt.setBoolean(25, "1".equals(data.get("other")));
        cschargesinsertstmt.execute();
      }
    }
    catch (Exception e)
    {
      user.errorLog(new StringBuilder("CHARGECONTROLLER: CSCHARGES WRITE ERROR [").append(sensor.sensorid).append("]").toString());
    }
  }

  /**
   * Stores the station's cumulative statistics with the wall-clock time of the save. Numeric
   * parsing failures drop the row and log an error.
   */
  private static void csstatSave(SensorCache sensor, Hashtable<String,String> data)
  {
    try
    {
      synchronized(csstatinsertstmt)
      {
        csstatinsertstmt.setTimestamp(1, new Timestamp((new Date()).getTime()));
        csstatinsertstmt.setInt(2, sensor.sensorid);
        csstatinsertstmt.setLong(3, Long.parseLong(data.get("numcharges")));
        csstatinsertstmt.setInt(4, Integer.parseInt(data.get("avgcurrent")));
        csstatinsertstmt.setInt(5, Integer.parseInt(data.get("peakcurrent")));
        csstatinsertstmt.setLong(6, Long.parseLong(data.get("chgtime")));
        csstatinsertstmt.setLong(7, Long.parseLong(data.get("waittime")));
        csstatinsertstmt.execute();
      }
    }
    catch (Exception e)
    {
      user.errorLog(new StringBuilder("CHARGECONTROLLER: CSSTAT WRITE ERROR [").append(sensor.sensorid).append("]").toString());
    }
  }

  /**
   * Stores one state snapshot. Plug is stored as ev 0, dom 1, anything else -1. Status is stored
   * as charge 3, wait 2, error 1, anything else 0, so available and idle both store 0.
   */
  private static void csstateSave(SensorCache sensor, Hashtable<String,String> chargedata, Hashtable<String,String> chargeproperties)
  {
    try
    {
      synchronized(csstateinsertstmt)
      {
        csstateinsertstmt.setTimestamp(1, new Timestamp((new Date()).getTime()));
        csstateinsertstmt.setInt(2, sensor.sensorid);
        String s = chargedata.get("plug");
        if ("ev".equals(s))
          csstateinsertstmt.setInt(3, 0);
        else
          if ("dom".equals(s))
            csstateinsertstmt.setInt(3, 1);
          else
            csstateinsertstmt.setInt(3, -1);
        s = chargedata.get("status");
        if ("charge".equals(s))
          csstateinsertstmt.setInt(4, 3);
        else
          if ("wait".equals(s))
            csstateinsertstmt.setInt(4, 2);
          else
            if ("error".equals(s))
              csstateinsertstmt.setInt(4, 1);
            else
              csstateinsertstmt.setInt(4, 0);
        // userid and the flags come from the charge properties, while the currents and times come
        // from the live charge reading.
        csstateinsertstmt.setString(5, chargeproperties.get("userid"));
        csstateinsertstmt.setInt(6, Integer.parseInt(chargedata.get("instcurrent")));
        csstateinsertstmt.setInt(7, Integer.parseInt(chargedata.get("avgcurrent")));
        csstateinsertstmt.setInt(8, Integer.parseInt(chargedata.get("peakcurrent")));
        csstateinsertstmt.setInt(9, Integer.parseInt(chargedata.get("chgtime")));
        csstateinsertstmt.setInt(10, Integer.parseInt(chargedata.get("waitingtime")));
        csstateinsertstmt.setBoolean(11, "1".equals(chargeproperties.get("3p")));
        csstateinsertstmt.setBoolean(12, "1".equals(chargeproperties.get("powerfail")));
        csstateinsertstmt.setBoolean(13, "1".equals(chargeproperties.get("rechwerror")));
        csstateinsertstmt.setBoolean(14, "1".equals(chargeproperties.get("fatalhwerror")));
        csstateinsertstmt.setBoolean(15, "1".equals(chargeproperties.get("evlockerror")));
        csstateinsertstmt.setBoolean(16, "1".equals(chargeproperties.get("evdisconnect")));
        csstateinsertstmt.setBoolean(17, "1".equals(chargeproperties.get("evchgcurrlimit")));
        csstateinsertstmt.setBoolean(18, "1".equals(chargeproperties.get("evcpfail")));
        csstateinsertstmt.setBoolean(19, "1".equals(chargeproperties.get("evoverheat")));
        csstateinsertstmt.setBoolean(20, "1".equals(chargeproperties.get("domlockerror")));
        csstateinsertstmt.setBoolean(21, "1".equals(chargeproperties.get("domchgcurrlimit")));
        csstateinsertstmt.setBoolean(22, "1".equals(chargeproperties.get("domoverheat")));
        csstateinsertstmt.setBoolean(23, "1".equals(chargeproperties.get("other")));
        csstateinsertstmt.execute();
      }
    }
    catch (Exception e)
    {
      user.errorLog(new StringBuilder("CHARGECONTROLLER: CSSTATE WRITE ERROR [").append(sensor.sensorid).append("]").toString());
    }
  }
}
