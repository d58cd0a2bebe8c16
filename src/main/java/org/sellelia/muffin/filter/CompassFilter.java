/*
 * Rewrites HTML pages passing through the proxy, adding a styled location bar with links.
 * `needsFiltration` records the request and reply and accepts only `text/html` replies. The input
 * and output streams must be set and `needsFiltration` called before `run`, which reads `request`,
 * `in` and `out`. `run` looks up the client's access point and location once from its IP into
 * fields that the HTML builders read. It then copies tokens through, inserting a style block after
 * each closing title tag and the bar after the first body tag, or at the end when no body tag
 * appears.
 */
package org.sellelia.muffin.filter;

import campus.Building;
import campus.Location;
import campus.compass.CompassService;
import campus.snmp.ApStat;

import java.io.IOException;
import java.net.InetAddress;

import org.sellelia.html.Tag;
import org.sellelia.html.Token;
import org.sellelia.io.ByteArray;
import org.sellelia.io.InputObjectStream;
import org.sellelia.io.OutputObjectStream;
import org.sellelia.muffin.ContentFilter;
import org.sellelia.muffin.Prefs;
import org.sellelia.muffin.Reply;
import org.sellelia.muffin.Request;

import solar.util.NetUtil;

/**
 * CompassFilter appends the Compass html codes to the web page
 *
 */

public class CompassFilter implements ContentFilter {
    /**
     * Background colour of the bar and its header cell, also used by the `.t` and `.h` style
     * classes.
     */
    public static final String COMPASS_COLOR = "#663333";

    protected Prefs             prefs;
    protected Reply         reply;
    protected Request       request;
    protected InputObjectStream  in  = null;
    protected OutputObjectStream out = null;

    // Client location information
    protected String _clientAp       = null;
    /**
     * Stays null when the lookup fails; the builders then use generic links and the text "Unable
     * to determine location".
     */
    protected Location _clientLocation = null;

    public void setPrefs(Prefs prefs) { this.prefs = prefs; }

    /**
     * Besides deciding, this stores the request, which `getClientIp` reads later during `run`.
     */
    public boolean needsFiltration(Request request, Reply reply) {
        this.request = request;
        this.reply   = reply;

        String s = reply.getContentType();
        // A prefix match, so types carrying a charset parameter after `text/html` still qualify.
        return s != null && s.startsWith("text/html");
    }

    public void setInputObjectStream(InputObjectStream in) { this.in = in; }
    public void setOutputObjectStream(OutputObjectStream out) { this.out = out; }

    public void run() {
        Object o;
        Token  token;
        Tag    tag;
        Thread.currentThread().setName("CompassFilter");
        boolean found;

        // Obtain the information of where the client is coming from.
        try {
            // If the lookup throws, the fields keep what they held (null on a fresh filter) and
            // the page is still passed through.
            getClientLocation();
        } catch (Exception ex) {
            // ignore, try to continue
        }

        try {
            found = false;
            while ( (o = in.read()) != null ) {
                // Type 2 marks a tag token; every other token is copied unchanged.
                if ( (token = (Token)o).getType() == 2 ) { // tag token
                    tag = token.createTag();
                    // Writing the original token first puts the style block right after the
                    // closing title tag, inside the head.
                    if ( tag.is("/title") ) { // Append style html.
                        out.write(o);
                        out.write(getStyleHtml());
                    } else if ( tag.is("body") ) { // Append the Compass branding
                        out.write(o);
                        // `found` limits the bar to the first body tag even if the page has
                        // several.
                        if ( !found ) 
                            out.write(getCompassHtml());
                        found = true;
                    } else {
                        out.write(o);
                    }
                } else { // Just pipe the token
                    out.write(o);
                }
            }
            // Pages with no body tag get the bar appended after their last token.
            if ( !found ) out.write(getCompassHtml());
        } catch (Exception ioe) {
            // Read and write errors are only printed; the finally block still flushes and closes
            // the output so the reply is ended.
            ioe.printStackTrace();
        } finally {
            try {
                out.flush();
                out.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    private final void getClientLocation() throws Exception {
        String ip = getClientIp();
        _clientAp  = CompassService.getApByIp(ip);
        _clientLocation = CompassService.getLocationByIp(ip);
    }

    private final String getClientIp() throws Exception {
        String ret = NetUtil.getIpAddress(request.getClient().getInetAddress());
        // A loopback client is on the proxy's own machine, so the host's own address is used for
        // the location lookup instead.
        if ( ret.equals("127.0.0.1") ) // Localhost
            ret = NetUtil.getIpAddress(InetAddress.getLocalHost());
        return ret;
    }

    /**
     * The rules sit inside HTML comment markers; the `.q` class is what the tab links built by
     * `getCompassTab` use.
     */
    private final Token getStyleHtml() {
        Token ret = new Token();
        ret.append("<style>\n");
        ret.append("<!--\n");
        ret.append("body,td,div,.p,a{font-family:arial,sans-serif }\n");
        ret.append("div,td{color:#000}\n");
        ret.append(".f,.fl:link{color:#6f6f6f}\n");
        ret.append("a:link,.w,a.w:link,.w a:link{color:#00c}\n");
        ret.append("a:visited,.fl:visited{color:#551a8b}\n");
        ret.append("a:active,.fl:active{color:#f00}\n");
        ret.append(".t a:link,.t a:active,.t a:visited,.t{color:#ffffff}\n");
        ret.append(".t{background-color:"+COMPASS_COLOR+"}\n");
        ret.append(".h{color:"+COMPASS_COLOR+"}\n");
        ret.append(".i,.i:link{color:#a90a08}\n");
        ret.append(".a,.a:link{color:#008000}\n");
        ret.append(".z{display:none}\n");
        ret.append("div.n {margin-top: 1ex}\n");
        ret.append(".n a{font-size:10pt; color:#000}\n");
        ret.append(".n .i{font-size:10pt; font-weight:bold}\n");
        ret.append(".q a:visited,.q a:link,.q a:active,.q ");
        ret.append("{text-decoration: none; color: #00c;}\n");
        ret.append(".b{font-size: 12pt; color:#00c; font-weight:bold}\n");
        ret.append(".ch{cursor:pointer;cursor:hand}\n");
        ret.append(".e{margin-top: .75em; margin-bottom: .75em}\n");
        ret.append(".g{margin-top: 1em; margin-bottom: 1em}\n");
        ret.append("form{margin-bottom:0; margin-top: 0}");
        ret.append("//-->\n");
        ret.append("</style>\n");
        return ret;
    }

    /**
     * Order matters: the header opens a table row, tabs add cells to it, the body closes that row
     * and opens nested tables, and the footer adds an optional row before everything is closed.
     */
    private final Token getCompassHtml() {
        Token ret = new Token();

        ret.append(getCompassHeader());

        // Put Dartmouth tabs only for visitors at Dartmouth
        if ( _clientLocation != null &&
             _clientLocation.getZipCode() != null &&
             _clientLocation.getZipCode().equals("03755") ) {
            ret.append(getCompassTab("News","http://www.thedartmouth.com"));
            ret.append(getCompassTab("Dartmouth","http://www.dartmouth.edu/home/explore/"));
            ret.append(getCompassTab("Events","http://www.vnews.com/calendar/calendar.htm"));
            ret.append(getCompassTab("Classified","http://www.itsclassified.com/"));
        }

        // Each general tab URL gets the `compass=true` marker added by `appendCompassTag`.
        ret.append(getCompassTab("Weather",appendCompassTag(getWeatherUrl())));
        ret.append(getCompassTab("TV",appendCompassTag(getTvUrl())));
        ret.append(getCompassTab("Others",appendCompassTag(getYahooUrl())));
        ret.append(getCompassBody());
        ret.append(getCompassFooter());
        // Closes, in order, the inner table, the cell, the row and the outer table that
        // `getCompassBody` opened.
        ret.append("</table></td></tr></table>\n");
        return ret;
    }

    /**
     * The row is left open on purpose; `getCompassTab` cells follow in it and `getCompassBody`
     * closes it.
     */
    private final String getCompassHeader() {
        StringBuffer ret = new StringBuffer();

        ret.append("<table border=0 cellpadding=0 cellspacing=0><tr>\n");
        ret.append("<td id=t0 bgcolor=");
        ret.append(COMPASS_COLOR);
        ret.append(" width=60 nowrap><center>\n");
        ret.append("&nbsp;<font size=-1 color=#ffffff><b>Local</b></font>&nbsp;</center></td>\n");
        ret.append("<td width=1 bgcolor=#808080><img width=1 height=1 ")
            .append("alt=\"\"></td>\n");
        ret.append("<td width=1 bgcolor=#ffffff><img width=1 height=1 ")
            .append("alt=\"\"></td>\n");

        return ret.toString();
    }

    private final String getCompassTab(String name, String url) {
        StringBuffer ret = new StringBuffer();
        ret.append("<td id=t1 style=cursor:pointer;cursor:hand; class=q ");
        ret.append("bgcolor=#efefef width=60 nowrap><center>");
        ret.append("<font size=-1><a href=\"");
        ret.append(url);
        ret.append("\" class=\"q\">&nbsp;");
        ret.append(name);
        ret.append("&nbsp;</a></font></center></td>");
        ret.append("<td width=1 bgcolor=#808080>");
        ret.append("<img width=1 height=1 alt=\"\"></td>");

        return ret.toString();
    }

    private final String getCompassBody() {
        // Chooses between the fallback text and the formatted location once, before the markup is
        // built.
        String loc = (_clientLocation == null) ?
            "Unable to determine location" : getLocationHtml(_clientLocation);
        StringBuffer ret = new StringBuffer();

        ret.append("</tr></table>\n");
        ret.append("<table width=100% border=0 cellpadding=1 cellspacing=0 ");
        ret.append("bgcolor="+COMPASS_COLOR+"><tr>\n");
        ret.append("<td bgcolor="+COMPASS_COLOR+" nowrap>\n");
        ret.append("<table width=100% border=0 cellpadding=1 cellspacing=0 ")
            .append("bgcolor="+COMPASS_COLOR+"><tr>\n");
        ret.append(getGoogleTab());
        ret.append("<td align=right bgcolor="+COMPASS_COLOR+" nowrap>&nbsp;\n");
        // The location text is followed by a full stop inside the white font.
        ret.append("<font size=-1 color=#ffffff>"+loc+".</font></a></td>\n");
        ret.append("</tr>");

        return ret.toString();
    }

    private final String getCompassFooter() {
        try {
            // A second IP lookup, separate from `getClientLocation`; a null result or any
            // exception gives an empty footer, so the bar still renders.
            ApStat apstat = CompassService.getApStatByIp(getClientIp());
            if ( apstat == null ) return "";

            StringBuffer ret = new StringBuffer();
            ret.append("<tr><td bgcolor=ffffff nowrap ")
                .append("colspan=2><font size=-1>");
            ret.append("&nbsp;Info: You are using access point [");
            ret.append(apstat.getApName()+"], which has been up for [");
            ret.append(apstat.getUpTime()+"] and there are [");
            ret.append(Integer.toString(apstat.getNumClients())+"] clients associated.");
            ret.append("</font></td></tr>");

            return ret.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * For a building, the label is its name, else its street, else the client's access point name;
     * city, state, country and zip follow. Certainty is divided by 100.0, so 85 is shown as
     * "(Certainty: 0.85)".
     */
    private final String getLocationHtml(Location loc) {
        StringBuffer sb = new StringBuffer();
        if ( loc instanceof Building ) {
            Building bd = (Building)loc;
            if ( bd.getName() != null ) {
                sb.append(bd.getNameHtml()+" ");
            } else if ( bd.getStreet() != null ) {
                sb.append(bd.getStreet()+" ");
            } else if ( _clientAp != null ) {
                sb.append(_clientAp+" ");
            }
        }
        sb.append(loc.getCityHtml()+" ");
        sb.append(loc.getState()+" ");
        sb.append(loc.getCountry()+" ");
        sb.append(loc.getZipCode()+" ");
        sb.append("(Certainty: "+Double.toString(loc.getCertainty()/100.0)+")");

        return sb.toString();
    }

    private final String getGoogleTab() {
        String loc = "";
        if ( _clientLocation != null ) {
            // Prefills the search box with the client's city and state; the box is empty when the
            // location is unknown.
            loc = _clientLocation.getCity()+" "+_clientLocation.getState();
        }
        StringBuffer ret = new StringBuffer();
        ret.append("<td align=left valign=top>");
        ret.append("<form action=\"http://www.google.com/search\">");
        ret.append("<input style=\"font-size: 9pt\" maxLength=256 "+
                   "size=30 name=q value=\""+loc+"\">");
        ret.append("&nbsp;<input style=\"font-size: 8pt\" type=submit ");
        ret.append("value=\"Google\">");
        ret.append("</form></td>");
        return ret.toString();
    }

    /**
     * This helper and the two below add the zip code as a query parameter when it is known, and
     * otherwise return the site's plain page.
     */
    private final String getWeatherUrl() {
        if ( _clientLocation != null &&
             _clientLocation.getZipCode() != null ) {
            return "http://weather.yahoo.com/search/weather2?p="+_clientLocation.getZipCode();
        }
        return "http://weather.yahoo.com/";
    }

    private final String getTvUrl() {
        if ( _clientLocation != null &&
             _clientLocation.getZipCode() != null ) {
            return "http://tv.yahoo.com/lineup?zip="+_clientLocation.getZipCode();
        }
        return "http://tv.yahoo.com/lineup";
    }

    private final String getYahooUrl() {
        if ( _clientLocation != null &&
             _clientLocation.getZipCode() != null ) {
            return "http://local.yahoo.com/golocation?csz="+_clientLocation.getZipCode();
        }
        return "http://local.yahoo.com/";
    }

    /**
     * The separator depends on whether a query string already exists: "…weather2?p=<zip>" becomes
     * "…&compass=true", and a URL with no "?" gets "?compass=true".
     */
    private final String appendCompassTag(String url) {
        if ( url.indexOf("?") != -1 )
            return url+"&compass=true";
        else
            return url+"?compass=true";
    }
}
