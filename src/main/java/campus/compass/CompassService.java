/*
 * Resolves an IP address to a Location and keeps the answers in a static table that every caller
 * shares. init reads the service config and may start a background thread that feeds lines from a
 * syslog socket to the SNMP locator. It then loads the IP table from the iplocator file.
 * getLocationByIp tries these in order: the SNMP access point, the table, a fixed location for one
 * address prefix, the remote web source with a zip lookup, and whois. New answers go into the
 * table, and the whole table is rewritten to the same file. The static getters return null until
 * init has set the SNMP locator.
 */
package campus.compass;

import campus.CampusMap;
import campus.Location;
import campus.snmp.ApStat;
import campus.snmp.SnmpLocator;
import campus.syslog.SyslogParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.sellelia.muffin.CompassMain;

import serp.util.Options;

import solar.service.BaseService;
import solar.service.ServiceException;
import solar.util.NetUtil;

/**
 * Location service.
 **/

public class CompassService extends BaseService implements Runnable
{

    public static final String VERSION = "0.1";

    protected static Logger _log = Logger.getLogger(CompassService.class);

    /**
     * Path from the iplocator key; init loads the table from it and addIpLocation overwrites it
     * with the whole table.
     */
    protected static String _locfile;

    /**
     * Maps IP strings to Location objects; filled by init and by addIpLocation, and read by
     * getLocationByIp.
     */
    protected static Hashtable _loctable = new Hashtable();

    /**
     * Stays null unless init found all four required keys, and each getter checks it before use.
     */
    protected static SnmpLocator _snmploc;

    protected static CampusMap _map;
    /**
     * When true, run passes each syslog line through _parser before handing it to the locator;
     * otherwise the raw line is passed on.
     */
    protected static boolean _needparse;
    protected static SyslogParser _parser = new SyslogParser(2003);

    protected String _sysloghost;
    protected int _syslogport;
    protected String _snmpscript;
    protected String _community;
    protected String _mappath;

    /**
     * Initial method, reads the service config, starts the SNMP locator
     * and loads the IP location file.
     **/

    public void init()
             throws ServiceException
    {
        // Every key below is read from this service's own config.
        Options opts = getServiceManager().getServiceConfig(getName());

        try {
            _needparse = opts.getBooleanProperty("syslogparser", false);
            _mappath = opts.getProperty("mappath");
            _community = opts.getProperty("community");
            _sysloghost = opts.getProperty("sysloghost");
            _syslogport = opts.getIntProperty("syslogport");
            _snmpscript = opts.getProperty("snmpscript");
            // syslogport is not part of this check. If any of the four keys is missing, _map and
            // _snmploc stay null and lookups skip the SNMP step.
            if (_community != null && _mappath != null &&
                _sysloghost != null && _snmpscript != null) {
                _map = new CampusMap(_mappath);
                _snmploc = new SnmpLocator( _snmpscript, _community);
                _log.info("SNMP locator started.");
                // The thread starts before the IP file below is read, so it can update the locator
                // while init is still loading.
                new Thread(this).start();
            }
        } catch(Exception ex) {
            throw new ServiceException(ex);
        }

        // The iplocator key is required even when SNMP is off; without it init fails, possibly
        // after the input thread is already running.
        _locfile = opts.getProperty("iplocator");
        if (_locfile == null) {
            throw new ServiceException("Fail to init: iplocator not specified.");
        }

        try {
            BufferedReader in = new BufferedReader(new FileReader(_locfile));
            String line = in.readLine();
            while (line != null) {
                // Each line is ip,street,city,state,country,zip,certainty. An empty field leaves
                // that Location property unset. A line with fewer than seven fields, or a
                // certainty that is not an integer, fails init. The limit -1 keeps an empty
                // certainty, as toLogString writes it for certainty 0.
                String[] info = line.split(",", -1);
                String ip = info[0];
                Location loc = new Location();
                if (info[1].length() > 0) {
                    loc.setStreet(info[1]);
                }
                if (info[2].length() > 0) {
                    loc.setCity(info[2]);
                }
                if (info[3].length() > 0) {
                    loc.setState(info[3]);
                }
                if (info[4].length() > 0) {
                    loc.setCountry(info[4]);
                }
                if (info[5].length() > 0) {
                    loc.setZipCode(info[5]);
                }
                if (info[6].length() > 0) {
                    loc.setCertainty(Integer.parseInt(info[6]));
                }
                // A repeated IP in the file keeps the Location from its last line.
                _loctable.put(ip, loc);
                line = in.readLine();
            }
            in.close();
        } catch(Exception ex) {
            throw new ServiceException(ex);
        }
        // Built only after the table is loaded, with the same options object.
        new CompassMain(opts);
    }

    /**
     * Reads the syslog stream line by line until the socket closes. A line that fails to update is
     * printed and skipped, while a connection or read failure ends the thread.
     */
    public void run() 
    {
        try {
            Socket socket = new Socket(_sysloghost, _syslogport);
            BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream()), 1);
            String line = in.readLine();
	    while (line != null) {
                try {
                    if (_needparse) {
                        _snmploc.update(_parser.parse(line));
                    } else {
                        _snmploc.update(line);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    System.err.println(line);
                }
                line = in.readLine();
	    }
            in.close();
	} catch(Exception ex) {
            ex.printStackTrace();
        }
        // Logged both at normal end of stream and after a failure; nothing restarts the thread.
        _log.error("SNMP locator input thread stopped.");
    }

    /**
     * Two-step lookup, from IP to access point name and then to that point's stats; null when SNMP
     * is off or the IP has no access point.
     */
    public static ApStat getApStatByIp(String ip)
    {
        if (_snmploc != null) {
            String ap = _snmploc.getApByIp(ip);
            if (ap != null) {
                return _snmploc.getApStat(ap);
            }
        }
        return null;
    }

    public static String getApByIp(String ip)
    {
        if (_snmploc != null) {
            return _snmploc.getApByIp(ip);
        }
        return null;
    }

    /** 
     * Get location by IP address.
     **/

    public static Location getLocationByIp(String ip)
                           throws Exception
    {
        // Loopback is swapped for this host's own address, so a local caller is located like any
        // other machine.
        if (ip.equals("127.0.0.1")) {
            ip = NetUtil.getIpAddress(InetAddress.getLocalHost());
        }
        // Checked after the loopback swap, so a host whose own address starts with 10. or 192.168.
        // also gets this exception.
        if (ip.startsWith("10.") || ip.startsWith("192.168.")) {
            throw new IllegalArgumentException("Reserved non-routable IP.");
        }

        // go to snmp first.
        Location ret = null;
        if (_snmploc != null) {
            String apname = _snmploc.getApByIp(ip);
            if (apname != null) {
                System.err.println("SNMP: "+ip+" at "+apname);
                // An SNMP hit returns the access point's building at once and is neither put in
                // the table nor written to the file.
                return _map.getBuildingByAp(apname);
            }
        }

        // search from local buffer.
        ret = (Location)_loctable.get(ip);
        if (ret != null) {
            return ret;
        }

        // campus dialup range, fixed location.
        if (ip.startsWith("203.0.113.")) {
            ret = new Location( null, "Anytown", "ST", "US", "00000", 85);
            // Stored and written to file, so later calls for this IP are answered from the table.
            addIpLocation(ip, ret);
            return ret;
        }

        // Buffer miss, lookup somewhere else.
        try {
            // If the source throws, for example within its two-minute limit, ret stays null and
            // whois is tried. If only the zip lookup throws, ret keeps the location without a zip
            // and whois is skipped.
            ret = GeobytesSource.getLocationByIp(ip);
            ret.setZipCode( ZipCodeSource.getZipCode(
                ret.getCity(), ret.getState()));
        } catch(Exception ex) {
            // ignored, falls back to whois below.
        }
        if (ret == null) {
            ret = WhoisSource.getLocationByIp(ip);
        }
        // Every remote result, whois included, is kept in the table and written to file.
        addIpLocation(ip, ret);
        return ret;
    }

    /**
     * Rewrites the whole file from the table for each new address, one ip,toLogString line per
     * entry, which is the format init reads back. A write failure is printed, and the entry then
     * lives in memory only.
     */
    private static final void addIpLocation(String ip, Location loc)
    {
        _loctable.put(ip, loc);
        // and update backup file.
        try {
            // Opening without append empties the file first; the loop then writes every entry
            // back.
            PrintWriter pw = new PrintWriter(new FileWriter(_locfile));
            String key;
            Location kloc;
            Iterator itr = _loctable.keySet().iterator();
            while(itr.hasNext()) {
                key = (String) itr.next();
                kloc = (Location) _loctable.get(key);
                pw.println(key+","+kloc.toLogString());
            }
            pw.flush();
            pw.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
