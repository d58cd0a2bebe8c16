/*
 * Looks up one IP by submitting it to a remote web form and reads the result page into a Location,
 * caching each result by IP. At most one remote request is made per VISIT_LIMIT milliseconds, but
 * a cache hit skips that limit. The country name is turned into a code through CountryCode, and
 * the region through ZipCodeSource.
 */
package campus.compass;

import campus.Location;

import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Parse GeoBytes Location for single IP address.
 **/

public class GeobytesSource
{

    /**
     * Milliseconds between remote requests; 120000 ms is two minutes.
     */
    public static final long VISIT_LIMIT = 120000;

    /**
     * Set only after a page has been parsed, so a request that throws does not start the wait. The
     * initial 0 lets the first call through.
     */
    protected static long _lastVisited = 0;

    /**
     * Keeps every parsed result for the life of the class; nothing here removes entries.
     */
    protected static Hashtable _mapping = new Hashtable();

    public static synchronized Location getLocationByIp(String ip)
                     throws Exception
    {
        Location ret = (Location)_mapping.get(ip);
        if (ret != null) {
            return ret;
        }
        // Example: a call 30000 ms after the last visit throws, and CompassService then falls back
        // to whois.
        if ((System.currentTimeMillis() - _lastVisited) < VISIT_LIMIT) {
            throw new Exception("Busy, come back later.");
        } else {
            String ipLocator = "http://www.geobytes.com/IpLocator.htm";
            WebConversation wc = new WebConversation();
            WebResponse wp = wc.getResponse(ipLocator);
            WebForm[] forms = wp.getForms();
            // A page without a form is reported like the busy case.
            if (forms.length == 0) {
                throw new Exception("Busy, come back later.");
            }
            WebForm form = forms[0];
            form.setParameter("ipaddress", ip);
            wp = form.submit();
            ret = new Location();
            BufferedReader in = new BufferedReader(
                new InputStreamReader(wp.getInputStream()));
            String line = in.readLine();
            while (line != null) {
                // Each field is found by the label text before its input tag; a field missing from
                // the page leaves that property unset.
                if (line.indexOf(">Country <input") != -1) {
                    String c = getValueFromLine(line);
                    // line is reused to hold the code, and readLine reassigns it at the end of the
                    // loop.
                    line = CountryCode.getCountryCode(c);
                    if (line == null) {
                        ret.setCountry(c);
                    } else {
                        ret.setCountry(line);
                    }
                } else if (line.indexOf(">Region <input") != -1) {
                    ret.setState(
                        ZipCodeSource.getStateAbbr( getValueFromLine(line)));
                } else if (line.indexOf(">City <input") != -1) {
                    ret.setCity(getValueFromLine(line));
                } else if (line.indexOf(">Certainty <input") != -1) {
                    // A non-numeric certainty throws NumberFormatException out of the method, so
                    // nothing is cached and the timestamp is not updated.
                    ret.setCertainty(Integer.parseInt(getValueFromLine(line)));
                }
                line = in.readLine();
            }
            in.close();
            _mapping.put(ip, ret);
            _lastVisited = System.currentTimeMillis();
            return ret;
        }
    }

    /**
     * Offset 7 is the length of value=". For value="Paris", the result starts right after the
     * quote, and the closing quote is searched from there, so value="" gives an empty string.
     */
    private static final String getValueFromLine(String line)
    {
        int p1 = line.indexOf("value=\"");
        int p2 = line.indexOf("\"", p1+7);
        return line.substring(p1+7, p2);
    }

}
