package campus.compass;

import campus.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;

/**
 * Parse whois for single IP address.
 **/

public class WhoisSource
{

    protected static Hashtable _mapping = new Hashtable();

    /**
     * Results are cached per IP for the life of the process and never refreshed.
     */
    public static synchronized Location getLocationByIp(String ip)
                     throws Exception
    {
        Location ret = (Location)_mapping.get(ip);
        if (ret != null) {
            return ret;
        }
        // the address goes on the whois command line, allow address characters only.
        if (!ip.matches("[0-9A-Fa-f.:]*")) {
            throw new IllegalArgumentException("Invalid IP address.");
        }
        // A new temp file of its own for each call, which whois's output is written to.
        File tmpfile = File.createTempFile("whois-", null);
        Process whois = new ProcessBuilder(new String[] {"whois", ip}).redirectOutput(tmpfile).start();
        whois.waitFor();
        String line = null;
        BufferedReader in = new BufferedReader(new FileReader(tmpfile));
        ret = new Location();
        line = in.readLine();
        while (line != null) {
            if (line.indexOf("City:") != -1) {
                // The substring offsets assume each label starts the line, followed by at least
                // one separator character. For example, "City:" is 5 characters, so the value
                // starts at index 6.
                ret.setCity(line.substring(6).trim());
            } else if (line.indexOf("StateProv:") != -1) {
                ret.setState(line.substring(11).trim());
            } else if (line.indexOf("PostalCode:") != -1) {
                ret.setZipCode(line.substring(12).trim());
            } else if (line.indexOf("Country:") != -1) {
                ret.setCountry(line.substring(9).trim());
            }
            line = in.readLine();
        }
        // Whois results always get certainty 50, whatever fields were found.
        ret.setCertainty(50);
        in.close();
        tmpfile.delete();
        _mapping.put(ip, ret);
        return ret;
    }

}
