package campus.syslog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;

/**
 * Turns one whitespace-split syslog line into a tab-separated record of eleven fields; the field
 * state is per call, so one instance must not parse from two threads at once.
 */
public class SyslogParser implements SyslogConstants
{
	protected long _timestamp;
	
	protected int    _year;
	protected String _month;
	protected String _day;
	protected String _time;
	protected String _nshost;
	protected String _apname;
	protected String _msgtype;
	protected String _clienthost;
	protected String _clientmac;
	protected String _action;
	protected String _note;
	
	public String parse(String line)
	{
		// Clears every field except _year, so a value left over from the previous line cannot leak
		// into this record.
		reset();
		checkError(line);
		
		// Collapses runs of spaces so the split yields fixed positions; "Jan  8" would otherwise
		// give an empty token at index 1.
		line = line.replaceAll("[ ]+", " ");
		
		String[] data = line.split(" ");

		// direct assignments
		_month  = data[0];
		_day    = data[1];
		_time   = data[2];
		_nshost = data[3];
		_apname = data[4];

		// extract message type
		parseMsgType(data[5]);

		// A "message" token with no severity is the repeat form; data[7] is the word after
		// "message:", so a line with fewer than eight tokens throws
		// ArrayIndexOutOfBoundsException.
		if (_msgtype.equals("Syslog")) {
			_action = "RepeatLastMessage";
			_note   = data[7];
		} else if (data[6].equals("Station")) {
			// Jan  8 11:04:06 172.19.28.32 Intern1 message (FATAL): Station "?140303-5538" [0012.77c1.2382] Traffic indication map limit exceeded
			// Jan 11 00:53:02 172.19.28.32 Intern2 message (Warning): Station 00:07:e9:3c:b3:1a Authentication Failure, MAC OK
			// Jan  8 07:55:15 172.19.28.32 Intern1 message (Warning): Station [?140303-3621] 000f.34a7.efd3 802.11 Association Failure Denied
			
			int start = line.indexOf("]");
			
			// The bracketed host form is sliced from '[' up to the first space after the MAC, so the
			// slice holds "[host]mac" or "[host] mac".
			if (start != -1) {
				int end = line.indexOf(" ", start + 2);
				start = line.indexOf("[");
				parseClient(line.substring(start, end));
			} else {
				// Jan  8 10:29:34 172.19.28.31 SCS-2 message (Warning): Station 000d.655d.87b6 SA Query Started
				parseClient(data[7]);
			}
			
			// The action text starts right after the MAC, whatever its form.
			start = line.indexOf(_clientmac);
			int end = line.indexOf(",", start);
			// With no comma the rest of the line is the action and _note stays null.
			if (end == -1) {
				_action = line.substring(start + _clientmac.length());
			} else {
				_action = line.substring(start + _clientmac.length(), end);
				parseNote(line);
			}
		} else if (line.matches("^.*([0-9a-f]{12}|[0-9a-f]{4}\\.[0-9a-f]{4}\\.[0-9a-f]{4}|[0-9a-f]{2}(:[0-9a-f]{2}){5}).*$")) {
			// Jan  8 00:53:32 172.19.28.30 SCS-1 message (Info): Authenticate req from 0014.a4c9.3a62 succeeded
			int start = line.indexOf("): ");
			// Only text before the first comma is searched for the client; the comma tail becomes
			// the note.
			int end = line.indexOf(",", start);
			String rest = null;
			if (end != -1) {
				rest = line.substring(start + 3, end);
				parseNote(line);
			} else {
				rest = line.substring(start + 3);
			}

			start = rest.indexOf("[");
			if (start != -1) {
				_action = rest.substring(0, start);
				parseClient(rest.substring(start));
			} else {
				// Without brackets the client is taken as the last space-separated word; a rest
				// with no space makes start -1 and substring(0, -1) throws.
				start = rest.lastIndexOf(" ");
				_action = rest.substring(0, start);
				parseClient(rest.substring(start + 1));
			}
			
		} else { // unrecognized stuff
			// Jan 10 03:53:51 172.19.28.32 Intern2 message (Warning): Bootup. JEMB3.
			if (line.indexOf("):") == -1) {
				// Lines with neither a client nor a "):" severity marker are rejected so the
				// caller can report them.
				throw new IllegalArgumentException("Unparsable message {" + line + "}");
			}

			int start = line.indexOf("): ");
			_note = line.substring(start + 3);
		}

		return compose();
	}

	private final void reset()
	{
		_month    = null;
		_day      = null;
		_time     = null;
		_nshost   = null;
		_apname   = null;
		_msgtype  = null;
		_clienthost = null;
		_clientmac  = null;
		_action  = null;
		_note    = null;
	}

	/**
	 *	Jan  9 14:46:59 172.19.28.32 AdminApInt message: 3^M
	 *	Jan  9 14:46:59 172.19.28.32 AdminApInt message: 3^M  ,?M
	 */	
	private final void checkError(String	line)
	{
		// matches() needs the whole line to fit the pattern, so only a line that is exactly this
		// text is rejected.
		if (line.matches("3\\^M\\s,\\?M$")) {
			throw new IllegalArgumentException("Error {" + line + "}");
		}
	}

	/**
	 * Maps the sixth token to a severity name; any other token aborts the line.
	 */
	private final void parseMsgType(String	msgtype)
	{
		if (msgtype.equals("message")) {
			_msgtype = "Syslog";
		} else if (msgtype.equals("(Warning):")) {
			_msgtype = "Warning";
		} else if (msgtype.equals("(Info):")) {
			_msgtype = "Info";
		} else if (msgtype.equals("(FATAL):")) {
			_msgtype = "FATAL";
		} else {
			throw new IllegalArgumentException("Unknown message type {" + msgtype + "}");
		}
	}

	/**
	 * Accepts either "[host]mac" or a bare MAC; _clienthost is set only in the bracketed form.
	 */
	private final void parseClient(String	client)
	{
		if (client.startsWith("[")) {
			// [?140303-3621] 000f.34a7.efd3
			int end = client.indexOf("]");
			_clienthost = client.substring(1, end);

			_clientmac  = client.substring(end + 1);
		} else {
			// 000d.655d.87b6
			// 0003.4723.8cc9
			_clientmac = client;
		}

		// Drops one leading '?' from the host, so "?140303-3621" becomes "140303-3621".
		if (_clienthost != null && _clienthost.startsWith("?")) {
			_clienthost = _clienthost.substring(1);
		}
	}

	private final void parseNote(String line)
	{
		// A quoted string anywhere in the line wins over the comma tail as the note.
		int start = line.indexOf("\"");
		int end = line.indexOf("\"", start + 1);
		if (start != -1 && end != -1) {
			_note = line.substring(start + 1, end);
		} else {
			// Jan 11 00:53:02 172.19.28.32 Intern2 message (Warning): Station 00:07:e9:3c:b3:1a Authentication Failure, MAC OK
			start = line.indexOf(",");
			if (start != -1) {
				_note = line.substring(start + 1);
			}
		}
	}

	/**
	 * Field order here must match the attribute order read back by SyslogSource and SysnortSensor.
	 */
	private final String compose()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(getTimeStamp() + "\t");
		ret.append(_year + "\t");
		ret.append(_month + "\t");
		ret.append(_day + "\t");
		ret.append(_time + "\t");
		ret.append(_msgtype + "\t");
		ret.append(clean(_apname) + "\t");
		ret.append(clean(_clienthost) + "\t");
		ret.append(clean(_clientmac) + "\t");
		ret.append(clean(_action) + "\t");
		ret.append(clean(_note) + "\t");
		return ret.toString();
	}

	/**
	 * Null becomes "[]" and inner spaces become '#', so no field is empty and none carries a
	 * space.
	 */
	private final String clean(String	field)
	{
		if (field == null) {
			return "[]";
		}

		return field.trim().replaceAll(" ", "#");
	}

	private final String getTimeStamp()
	{
		Calendar cal = Calendar.getInstance();
		// Clears the fields so the milliseconds are not taken from the current time.
		cal.clear();
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(_day));

		// janky, but convenient
		cal.set(Calendar.YEAR, _year);

		// month
		if (_month.equals("Jan")) {
			// An unknown name leaves the month unset.
			cal.set(Calendar.MONTH, Calendar.JANUARY);
		} else if (_month.equals("Feb")) {
			cal.set(Calendar.MONTH, Calendar.FEBRUARY);
		} else if (_month.equals("Mar")) {
			cal.set(Calendar.MONTH, Calendar.MARCH);
		} else if (_month.equals("Apr")) {
			cal.set(Calendar.MONTH, Calendar.APRIL);
		} else if (_month.equals("May")) {
			cal.set(Calendar.MONTH, Calendar.MAY);
		} else if (_month.equals("Jun")) {
			cal.set(Calendar.MONTH, Calendar.JUNE);
		} else if (_month.equals("Jul")) {
			cal.set(Calendar.MONTH, Calendar.JULY);
		} else if (_month.equals("Aug")) {
			cal.set(Calendar.MONTH, Calendar.AUGUST);
		} else if (_month.equals("Sep")) {
			cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
		} else if (_month.equals("Oct")) {
			cal.set(Calendar.MONTH, Calendar.OCTOBER);
		} else if (_month.equals("Nov")) {
			cal.set(Calendar.MONTH, Calendar.NOVEMBER);
		} else if (_month.equals("Dec")) {
			cal.set(Calendar.MONTH, Calendar.DECEMBER);
		}

		// time
		String[] t = _time.split(":");
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(t[1]));
		cal.set(Calendar.SECOND, Integer.parseInt(t[2]));

		// milli == seconds
		return Long.toString(cal.getTimeInMillis()).substring(0, 10);
	}

	public static void main(String[] args)
		throws Exception
	{
		// The year is fixed because syslog lines carry none.
		SyslogParser parser = new SyslogParser(2003);

		BufferedReader 	 in   = new BufferedReader(
									new InputStreamReader(System.in));
		String line = null;
		while ((line = in.readLine()) != null) {
			try {
				System.out.println(parser.parse(line));
			} catch (Exception ex) {
				ex.printStackTrace();
				System.err.println(line);
				// Stops at the first bad line, after printing it to stderr.
				break;
			}
		}
	}
	
	public SyslogParser(int year)
	{
		_year = year;
	}

}
