/*
 * Keeps a live count of clients per access point and flags hotspots. Each association moves a
 * client's count from its previous access point, remembered by MAC in `_clients`, to the new one
 * in `_aps`; a deauthentication or disassociation takes the client off its access point and
 * forgets it. `checkCondition` returns true when the new access point's count passes
 * `_hotThreshold`, or when more than `_plotRate` seconds of event time have passed since the last
 * plot. `takeAction` then rewrites the data file and starts a plot run if needed.
 */
package campus.sysnort.trigger;

import campus.syslog.SyslogConstants;
import campus.sysnort.Trigger;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import serp.util.Options;

import solar.api.Event;
import solar.util.SystemUtil;

/**
 * Hotspot trigger detects hotspot events.  It writes the per access point
 * client counts to a data file and periodically generates hotspot plots.
 *
 */
public class HotspotTrigger extends Trigger implements SyslogConstants {
    /**
     * Access point name to current client count, kept as `Integer` values by `updateCounter`.
     */
    protected Hashtable _aps;
    /**
     * Client MAC to the access point it was last associated with; it decides which counter to
     * decrement on the next move or disconnect.
     */
    protected Hashtable _clients;
    protected int _plotRate;
    protected int _hotThreshold;
    protected String _datafile;
    protected String _plotpath;
    protected String _makefile;
    protected boolean _blocking;
    /**
     * Event timestamp, in seconds, of the last plot request; 0 means no event has been seen yet.
     */
    protected long _clock;
    /**
     * The most recent plot run, kept so the next `takeAction` can stop it before starting another.
     */
    protected Process _process;


    /** Initialize this trigger. */
    public void init(Options opts) throws Exception {
        _aps = new Hashtable();
        _clients = new Hashtable();
        _hotThreshold = opts.getIntProperty("hot_threshold", 10);
        _plotRate = opts.getIntProperty("plot_rate", 30);
        _datafile = opts.getProperty("data_file", "hotspot.txt");
        _plotpath = opts.getProperty("plot_path", "/u/user/public_html/sysnort/");
        _makefile = opts.getProperty("makefile", "/u/user/work/solar/script/Makefile.sysnort");
        _blocking = opts.getBooleanProperty("blocking", false);
    }


    /**
     * This method contains the main trigger logic to check if the specified
     * condition is met.
     */
    public boolean checkCondition(Event evt) throws Exception {
        boolean ret = false;
        long timestamp    = Long.parseLong((String)evt.getValue("timestamp"));
        String clientmac  = (String)evt.getValue("clientmac");
        String apname     = (String)evt.getValue("apname");
        String action     = (String)evt.getValue("action");

        // Events without a MAC or access point are dropped before the plot clock below is checked,
        // so they never advance it.
        if ( clientmac == null || apname == null ) return false;

        if ( action.equals("Associated") || action.equals("Reassociated") ) {
            // Decrementing the old access point before incrementing the new one keeps each client
            // on one counter only; a reassociation to the same access point nets to no change (-1
            // then +1).
            String oldap = (String)_clients.get(clientmac);
            if ( oldap != null ) updateCounter(oldap, -1);

            int cnt = updateCounter(apname, 1);
            _clients.put(clientmac, apname);
            // The comparison is strict: with the default threshold of 10, the eleventh client on
            // one access point triggers.
            if ( cnt > _hotThreshold ) {
                String msg = cnt+" "+
                    apname+" "+new Date(timestamp*1000);
                _actionObject = msg;
                ret = true;
            }
        }
        else if ( action.equals("Deauthenticating") ||
                  action.equals("Deauthentication#from") ||
                  action.equals("Disassociating") ||
                  action.equals("Disassociation#from") ) {
            String oldap = (String)_clients.get(clientmac);
            if ( oldap != null ) {
                updateCounter(oldap, -1);
                _clients.remove(clientmac);
            }
        }

        // The first event sets the clock. Later events request a plot once the gap is strictly
        // greater than `_plotRate`: with clock 100 and rate 30, an event at 131 returns true and
        // moves the clock, while one at 130 does not.
        if ( _clock == 0 )              { _clock = timestamp; }
        else if ( timestamp-_clock > _plotRate ) { _clock = timestamp; ret = true; }

        return ret;
    }

    /**
     * A missing key counts as 0, so the first +1 stores 1; returns the updated count.
     */
    private final int updateCounter(String apname, int delta) {
        int ret;
        Integer c = (Integer)_aps.get(apname);

        if ( c == null ) ret = delta;
        else             ret = c.intValue() + delta;

        _aps.put(apname, new Integer(ret));
        return ret;
    }

    // Generate hotspot plots
    public void takeAction(Object actionObject) throws Exception {
        if ( actionObject != null ) { 
            System.out.println(getName()+": "+actionObject);
        }

        boolean plot = false;
        // The two paths are joined with no separator, so `_plotpath` needs its trailing slash; the
        // file is overwritten on each call.
        PrintWriter pw = new PrintWriter(new FileOutputStream(_plotpath+_datafile));
        Iterator itr = _aps.keySet().iterator();
        while ( itr.hasNext() ) {
            String apname = (String)itr.next();
            Integer cnt = (Integer)_aps.get(apname);
            // Access points whose count has fallen to zero or below are left out of the data file.
            if ( cnt.intValue() > 0 )
                pw.println(apname+" "+
                           _aps.get(apname));            
            
            // A plot is made only when at least one access point has more than one client.
            if ( !plot && cnt.intValue() > 1 )
                plot = true;
        }
        pw.flush();
        pw.close();

        // Stopping the previous run first means at most one plot process runs; in non-blocking
        // mode an unfinished run is cut short by the next call.
        if ( _process != null )
            _process.destroy();

        if ( plot ) {
            _process = SystemUtil.command("make -f "+
                                          _makefile+" hotspot",
                                          _plotpath);
            // In blocking mode the trigger waits for `make` to finish before returning.
            if ( _blocking )  _process.waitFor();
        }
    }
}
