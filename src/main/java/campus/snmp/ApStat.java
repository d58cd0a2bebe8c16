/*
 * Holds one access point's latest poll result: its name, the uptime text as read, and the counted
 * clients, all set by the constructor with no setters.
 */
package campus.snmp;

public class ApStat
{
	protected String _apname;
	protected String _uptime;
	protected int _numClients;	

	public String getApName()
	{
		return _apname;
	}

	public String getUpTime()
	{
		return _uptime;
	}

	public int getNumClients()
	{
		return _numClients;
	}

	public String toString()
	{
		return "ApName (" + _apname +") UpTime (" + _uptime + ") clients(" + Integer.toString(_numClients) + ")";
	}

	public ApStat(String apname, String uptime, int numClients)
	{
		_apname = apname;
		_uptime = uptime;
		_numClients = numClients;
	}
}
