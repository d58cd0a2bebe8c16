package campus.sysnort.trigger;

import campus.syslog.SyslogConstants;
import campus.sysnort.Trigger;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import serp.util.Options;

import solar.api.Event;

/**
 * Missing card trigger reads and filters syslog events from Campus.  It
 * triggers on the conditon that a card in the missing list appears.
 *
 */
public class MissingCardTrigger extends Trigger implements SyslogConstants {
    protected Set _cards;
    protected String _smtp;
    protected String _emailto;

    /** Initialize this trigger. */
    public void init(Options opts) throws Exception {
        // Load the list of missing cards
        String cards = opts.getProperty("cards");

        // Without the list the trigger would match nothing, so init fails at once.
        if ( cards == null )
            throw new IllegalArgumentException("List of missing cards not specified.");

        _cards = new HashSet();
        // Cards are separated by single spaces; repeated spaces add empty entries to the set.
        String[] ca = cards.split(" ");
        for ( int i = 0; i < ca.length; i++ ) _cards.add(ca[i]);

        _smtp    = opts.getProperty("smtp", "mail.example");
        _emailto = opts.getProperty("emailto", "alerts@mail.example");
    }


    /**
     * This method contains the main trigger logic to check if the specified
     * condition is met.
     */
    public boolean checkCondition(Event evt) throws Exception {
        boolean ret = false;
        String mac = (String)evt.getValue("clientmac");
        // An event with no clientmac gives null, which a HashSet looks up without error and does
        // not match.
        if ( _cards.contains(mac) ) {
            // The whole event is kept so takeAction can print its time, access point, action and
            // note.
            _actionObject = evt; // Later to be cast to actual Event class
            ret = true;
        }
    
        return ret;
    }

    // Report the sighting to the console
    public void takeAction(Object actionObject) throws Exception {
        Event evt = (Event)actionObject;
        // Timestamps are seconds since the epoch, hence the multiply by 1000 for Date.
        long timestamp = Long.parseLong((String)evt.getValue("timestamp"));
        String msg = (String)evt.getValue("clientmac")+
            " "+new Date(timestamp*1000)+" "+
            (String)evt.getValue("apname")+" "+
            (String)evt.getValue("action")+" "+
            (String)evt.getValue("note");
        System.out.println(getName()+": "+msg);
    }
}
