/*
 * Tracks which wireless access point each client is on. Association messages arrive as
 * tab-separated lines or as Events; doUpdate filters them and, when the client's MAC is not
 * already mapped to that AP, schedules an SNMP poll of the AP on a pool of 9 threads. Each poll
 * runs an external script, then parses the file it writes to fill the IP-to-AP and MAC-to-AP maps
 * and an ApStat. _lock guards the scheduling sets, the poll times and the ApStat table, while the
 * two locator maps use the object's own monitor. A background thread started by the constructor
 * wakes every minute to poll APs deferred by the four-minute quiet period and one random AP from
 * those last seen with clients.
 */
package campus.snmp;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import campus.syslog.SyslogConstants;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;

import solar.api.Event;

public class SnmpLocator
	implements SyslogConstants, Runnable
{
	/**
	 * 240000 ms is the least gap between two polls of one AP; WAIT_INTERVAL is the 60000 ms the
	 * background thread sleeps between rounds.
	 */
	public static final long POLL_INTERVAL = 4*60*1000L;
	public static final long WAIT_INTERVAL = 60*1000L;

	/**
	 * Seeded from the clock in the constructor and used only to pick the random AP in run.
	 */
	protected Random _random;

	// apname -> ApStat
	protected Hashtable _apstat = new Hashtable();

	// ipaddr -> apname
	protected Hashtable _ipLocator = new Hashtable();

	// macaddr -> apname
	protected Hashtable _macLocator = new Hashtable();
	
	// thread pool
	protected PooledExecutor _pool;

	// AP list
	protected Set _aplist = new HashSet();

	// working list
	protected Set _working = new HashSet();	

	// waiting list
	protected Set _waiting = new HashSet();

	// apname -> last snmp check time 
	protected Hashtable _polled = new Hashtable();

	// lock to protect core structure
	protected Object _lock = new Object();

	// snmp configuration
	protected String _community;
	/**
	 * Executable run once per poll with the AP name and community as its two arguments.
	 */
	protected String _script;

	public void update(String msg)
	{
		// Field 0 is a timestamp in seconds, turned into milliseconds; fields 5 to 9 are message
		// type, AP, client host, client MAC and action. A line with fewer than 10 fields throws.
		String[] data = msg.split("\t");
		long timestamp = Long.parseLong(data[0]) * 1000L;
		String msgtype = data[5];
		String apname = data[6];
		String clienthost = data[7];
		String clientmac = data[8];
		String action = data[9];
		doUpdate(timestamp, msgtype, apname, clienthost, clientmac, action);
	}

	public void update(Event evt)
	{
		// Reads the same six values by name; the timestamp must be a String of seconds.
		long timestamp = Long.parseLong((String)evt.getValue("timestamp")) * 1000L;
		String msgtype = (String)evt.getValue("msgtype");
		String apname = (String)evt.getValue("apname");
		String clienthost = (String)evt.getValue("clienthost");
		String clientmac = (String)evt.getValue("clientmac");
		String action = (String)evt.getValue("action");
		doUpdate(timestamp, msgtype, apname, clienthost, clientmac, action);
	}

	public synchronized String getApByMac(String mac)
	{
		return (String)_macLocator.get(mac);
	}
	
	public synchronized String getApByIp(String ipaddress)
	{
		return (String)_ipLocator.get(ipaddress);
	}

	/**
	 * Uses _lock rather than the instance monitor because doPoll writes _apstat under _lock.
	 */
	public ApStat getApStat(String apname)
	{
		synchronized(_lock) {
			return (ApStat)_apstat.get(apname);
		}
	}

	private final void doUpdate(long timestamp, String msgtype, String apname, String clienthost, String clientmac, String action)
	{
		// Only Info messages whose action is Associated or Reassociated go on; hosts ending in
		// "-ap" or "-wb", or containing '#', are dropped.
		if(!msgtype.equals("Info") || (!action.equals("Associated") && !action.equals("Reassociated")))
			return;
		if(clienthost.endsWith("-ap") || clienthost.endsWith("-wb"))
			return;
		if(clienthost.indexOf("#") != -1)
			return;
		if(clienthost.startsWith("?"))
			clienthost = clienthost.substring(1);
		// A client already mapped to this AP needs no poll.
		if(apname.equals(_macLocator.get(clientmac)))
			return;

		if(toPoll(apname, clientmac)) {
			addPollTask(apname, clientmac, timestamp);
		}
	}

	/**
	 * Says no while the AP is being polled, or while it was polled under four minutes ago; in the
	 * second case the AP is put on the waiting list for the background thread. Polled at 0 s, a
	 * message at 90 s is deferred, and a background round after 240 s polls it.
	 */
	private final boolean toPoll(String apname, String clientmac)
	{
		synchronized(_lock) {
			// already being polled
			if(_working.contains(apname))
				return false;

			// snmp during quiet period
			Long pt = (Long)_polled.get(apname);
			if(pt != null && System.currentTimeMillis() - pt.longValue() < POLL_INTERVAL) { 
				if(!_waiting.contains(apname)) {
					_waiting.add(apname);
					if(clientmac != null)
					System.err.println(formatTime() + " put " + apname + " on waiting for " + clientmac);
				}
				
				return false;
			}
		}

		return true;
	}

	private final void addPollTask(String apname, String clientmac, long timestamp)
	{
		synchronized(_lock) {
			// toPoll checked under an earlier hold of the lock: an AP another caller marked since is not polled twice
			if(!_working.add(apname))
				return;
			// The poll time is recorded at scheduling, so a second message for the AP falls in the
			// quiet period even before the task starts.
			_waiting.remove(apname);
			_polled.put(apname, new Long(System.currentTimeMillis()));
		}

		try {
			SnmpTask task = new SnmpTask(this, apname, clientmac, timestamp);
			// The task runs doPoll on a pool thread; the queue has no bound, so tasks wait there
			// when all 9 threads are busy.
			_pool.execute(task);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private final void doPoll(String apname, String clientmac, long timestamp)
		throws Exception
	{
		synchronized(_lock) {
			// Repeats the marking done at scheduling; adding a name already present changes
			// nothing, and the poll time moves to when the poll actually starts.
			_working.add(apname);
			_waiting.remove(apname);
			_polled.put(apname, new Long(System.currentTimeMillis()));
		}

		if(clientmac == null)
			System.err.println(formatTime() + " poll " + apname + " from waiting/apall list");
		else
			System.err.println(formatTime() + " poll " + apname + " for " + clientmac + " associated at " + formatTime(timestamp));

		// the AP name names the output file, which must stay in /tmp/snmp
		if(apname.indexOf('/') != -1)
			throw new IllegalArgumentException("Bad access point name {" + apname + "}");

		// run snmp: the script and its two arguments, with no shell
		Process p = Runtime.getRuntime().exec(new String[] { _script, apname, _community });
		// The output file is read only after the script exits.
		p.waitFor();

		String uptime = null;
		int numClients = 0;

		BufferedReader in = new BufferedReader(new FileReader("/tmp/snmp/" + apname + ".snmp"));
		try {
			String line = null;
			while((line =  in.readLine()) != null) {
				// The uptime is the text after the last comma of a "sys," line; a later such line
				// replaces an earlier one.
				if(line.startsWith("sys,")) {
					int x = line.lastIndexOf(",");
					uptime = line.substring(x+1);
				}
			

				if(line.startsWith("c2,")) {
					String[] data = line.split(","); 
					// In a "c2," line, field 3 is the client MAC and field 7 its IP address.
					clientmac = convertMac(data[3]);
					String ipaddress = data[7];

					// Addresses starting "0.0." or equal to the one fixed address are skipped and
					// not counted.
					if(ipaddress.startsWith("0.0.") || ipaddress.equals("192.168.0.1"))
						continue;

					numClients += 1;
					record(clientmac, ipaddress, apname);
				}
			}
		}
		finally {
			in.close();
		}

		// The poll time is reset to completion, so the quiet period runs from the end of the poll.
		// An AP with no counted clients leaves _aplist, so random polling only picks APs last seen
		// with clients.
		synchronized(_lock) {
			_waiting.remove(apname);
			_working.remove(apname);
			_apstat.put(apname, new ApStat(apname, uptime, numClients));
			_polled.put(apname, new Long(System.currentTimeMillis()));
			if(numClients == 0)
				_aplist.remove(apname);
			else
				_aplist.add(apname);
		}
	}

	/**
	 * Pads each one-character part to two and drops the colons: "0:1a:2:b3:4:5" becomes
	 * "001a02b30405".
	 */
	private final String convertMac(String mac)
	{
		StringBuffer ret = new StringBuffer();
		String[] data = mac.split(":");
		for(int i=0; i<data.length; i++) {
			String tmp = data[i];
			if(tmp.length() == 1)
				ret.append("0" + tmp);
			else
				ret.append(tmp);
		}
		return ret.toString();
	}

	/**
	 * A later poll overwrites a client's earlier AP.
	 */
	private final synchronized void record(String clientmac, String ipaddress, String apname)
	{
		_ipLocator.put(ipaddress, apname);
		_macLocator.put(clientmac, apname);
	}

	private final String formatTime()
	{
		return formatTime(System.currentTimeMillis());
	}

	/**
	 * Renders "[HH:MM:SS]" in the default time zone, padding each part to two digits: 9:05:03
	 * gives "[09:05:03]".
	 */
	private final String formatTime(long timestamp)
	{
		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(timestamp);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		String h = hour < 10 ? "0" + Integer.toString(hour) : Integer.toString(hour);
		String m = minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute);	
		String s = second < 10 ? "0" + Integer.toString(second) : Integer.toString(second);
		return "[" + h + ":" + m + ":" + s + "]";
	}

	// thread to poll waiting/apall list
	public void run()
	{
		// Runs until the thread is interrupted during its sleep.
		while(true) {
			// sleep for a while
			try {
				Thread.sleep(WAIT_INTERVAL);
			}
			catch(InterruptedException ie) {
				System.err.println("SnmpLocator: waiting list thread ended.");
				return;
			}

			// poll waiting list
			Object[] obj = null;
			synchronized(_lock) {
				// A snapshot is taken so toPoll and addPollTask can take _lock themselves during
				// the loop; both sets may change meanwhile.
				obj = _waiting.toArray();
			}
			for(int i=0; i<obj.length; i++) {
				String apname = (String)obj[i];
				if(toPoll(apname, null))
					addPollTask(apname, null, 0);
			}

			// poll one random AP from the all list
			synchronized(_lock) {
				obj = _aplist.toArray();
			}
			int len = obj.length;
			if(len > 0) {
				// One AP per round, chosen uniformly from the snapshot.
				String apname = (String)obj[_random.nextInt(len)];
				if(toPoll(apname, null))
					addPollTask(apname, null, 0);
			}
		}
	}
		
	public static void main(String[] args)
		throws Exception
	{
		// The community comes from the first argument; each line from standard input is one
		// message.
		SnmpLocator locator = new SnmpLocator(args[0]);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in), 1);
		for(String line = in.readLine(); line != null; line = in.readLine())
			locator.update(line);
	}

	public SnmpLocator(String community)
	{
		this("/u/jdoe/work/script/snmp/poll_one.pl", community);
	}
		
	public SnmpLocator(String script, String community)
	{
		_random = new Random(System.currentTimeMillis());
		_script = script;
		_community = community; 

		// Nine threads are started at once, and a keep-alive of -1 keeps idle threads alive
		// instead of letting them time out.
		_pool = new PooledExecutor(new LinkedQueue(), 9);
		_pool.setKeepAliveTime(-1);
		_pool.createThreads(9);

		// start polling thread for waiting and apall lists
		new Thread(this).start();
	}

	//////////////////////////////////////////////////////////////
	// A snmp polling task for the thread pool

	class SnmpTask
		implements Runnable
	{
		SnmpLocator _locator;
		String _apname;
		String _clientmac;
		long _timestamp;

		/**
		 * Runs the poll on a pool thread; any failure is printed and the task ends.
		 */
		public void run()
		{
			try {
				_locator.doPoll(_apname, _clientmac, _timestamp);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			finally {
				// a failed poll leaves the working set too, so the AP is polled again later
				synchronized(_locator._lock) {
					_locator._working.remove(_apname);
				}
			}
		}

		public SnmpTask(SnmpLocator locator, String apname, String clientmac, long timestamp)
		{
			_locator = locator;
			_apname = apname;
			_clientmac = clientmac;
			_timestamp = timestamp;
		}
	}
}
