package campus.sysnort.trigger;

import campus.syslog.SyslogConstants;
import campus.sysnort.Trigger;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import serp.util.Options;

import solar.api.Event;

/**
 * Flicker trigger reads and filters syslog events from Campus.  It
 * triggers on the conditon that a wireless client is assoicating to a few
 * access points in a short time span.
 *
 */
public class FlickerTrigger extends Trigger implements SyslogConstants {
    /**
     * Hits counts only repeat associations to an access point already in the set within the
     * window; it must exceed this value, so at least four repeats are needed.
     */
    public static int  HITS_THRESHOLD = 3; 
    /**
     * Seconds, compared against the difference of event timestamps, which are parsed as seconds
     * since the epoch.
     */
    public static long TIME_THRESHOLD = 60;
    protected String _smtp;
    protected String _emailto;

    // We need to record the last time the client is associated to aps
    protected Hashtable _state;
    // track the report to prevent duplicates
    protected Set _reported; // Mac + " " + Set String

    /**
     * Per client window state: the access points seen since the last reset, the time of the latest
     * association and the repeat count.
     */
    class ClientState {
        String _mac;
        Set  _apset = new HashSet();
        long _ptime = 0;
        int  _hits  = 0;

        public void clear() {
            _apset.clear();
            _ptime = 0;
            _hits  = 0;
        }

        // return the deep "clone" of this object
        public ClientState makeCopy() {
            ClientState cs = new ClientState(_mac);
            cs._apset = new HashSet(_apset);
            cs._ptime = _ptime;
            cs._hits  = _hits;
            return cs;
        }

        public String toString() {
            return _mac+" "+
                new Date(_ptime*1000)+" "+_apset;
        }

        public ClientState(String mac) {
            _mac = mac;
        }
    }

    /** Initialize this trigger. */
    public void init(Options opts) throws Exception {
        _smtp    = opts.getProperty("smtp", "mail.example");
        _emailto = opts.getProperty("emailto", "alerts@mail.example");
        _state = new Hashtable();
        _reported = new HashSet();
    }


    /**
     * This method contains the main trigger logic to check if the specified
     * condition is met.
     */
    public boolean checkCondition(Event evt) throws Exception {
        boolean ret = false;
        long timestamp = Long.parseLong((String)evt.getValue("timestamp"));
        String msgtype = (String)evt.getValue("msgtype");
        String apname  = (String)evt.getValue("apname");
        String clienthost = (String)evt.getValue("clienthost");
        String clientmac  = (String)evt.getValue("clientmac");
        String action = (String)evt.getValue("action");

        if ( msgtype.equals("Info") &&
             !clienthost.endsWith("-ap") &&
             !clienthost.endsWith("-wb") &&
             action.equals("Associated") ) {

            ClientState cs = (ClientState)_state.get(clientmac);
            // A zero time marks a state that has been cleared after a trigger, so the next
            // association starts a new window.
            if ( cs == null || cs._ptime == 0 ) { // not exist or initialize
                cs = new ClientState(clientmac);
                cs._apset.add(apname);
                cs._ptime = timestamp;
                _state.put(clientmac, cs);
                return false;
            }

            // Delta is measured from the previous association, not from the start of the window,
            // so a client keeps the window open as long as gaps stay within the threshold.
            long delta = timestamp - cs._ptime;

            if ( delta > TIME_THRESHOLD ) {
                // out-of-TW, reset the counters and start over again
                cs.clear();
                cs._apset.add(apname);
                cs._ptime = timestamp;
            } else {
                // in TW, adjust the counters to see if we should trigger
                if ( cs._apset.contains(apname) ) cs._hits++;

                cs._apset.add(apname);
                cs._ptime = timestamp;

                if ( cs._hits > HITS_THRESHOLD ) {
                    ret = true;
                    // The state handed to takeAction is a copy, because the clear below would
                    // otherwise empty it.
                    _actionObject = cs.makeCopy();
                    // clear the hits counter to repeat the detection
                    cs.clear();
                }
            }
        }
    
        return ret;
    }

    // Report to the console, once per client and access point set
    public void takeAction(Object actionObject) throws Exception {
        ClientState cs = (ClientState)actionObject;
        // skip reports that were already made
        String reportKey = cs._mac+" "+
            cs._apset.toString();
        // The key is the MAC plus the printed access point set, so the same client is reported
        // again only when the set differs. The set of keys grows without bound.
        if ( _reported.contains(reportKey) )
            return;
        _reported.add(reportKey);
        System.out.println(getName()+": "+cs);
    }
}
