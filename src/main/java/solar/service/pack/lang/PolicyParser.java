/*
 * Turns a policy string into a PackPolicy with a SAX parse, using a fresh handler for each call.
 * The first element must be pack, which creates the policy. Each cool, warm or hot element
 * directly inside it builds a FilterConfig that is set on the policy at once, and argument
 * elements add to that filter until it closes. A tag out of place stops the parse, and SAX,
 * configuration and I/O failures reach the caller as a ParsingException.
 */
package solar.service.pack.lang;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import solar.api.ParsingException;
import solar.service.pack.PackPolicy;
import solar.util.XmlUtil;

/**
 * Parses the text form of a subscriber's packing policy.
 * <pre>
 * &lt;pack&gt;
 *   &lt;cool name="RANDOM"&gt;
 *     &lt;argument name="percent" value="30"/&gt;
 *   &lt;/cool&gt;
 * &lt;/pack&gt;
 * </pre>
 * The cool, warm and hot filters are each optional; <code>&lt;pack/&gt;</code>
 * is a policy with no filters, which keeps every event.
 */
public class PolicyParser extends DefaultHandler
{
    public static final String PACK = "pack";
    public static final String COOL = "cool";
    public static final String WARM = "warm";
    public static final String HOT = "hot";
    public static final String ARGUMENT = "argument";
    public static final String NAME = "name";
    public static final String VALUE = "value";

    /**
     * Shared by all parses, and each call asks it for a new SAXParser; XmlUtil turns off external
     * entities on it.
     */
    private static final SAXParserFactory _factory = XmlUtil.newSAXParserFactory();

    protected PackPolicy _policy;
    /** The filter element being read. */
    protected FilterConfig _filter;

    /**
     * Parse the text form of a policy.
     *
     * @throws ParsingException if the text is not a pack policy.
     */
    public static PackPolicy parse(String spec)
        throws ParsingException
    {
        try
        {
            SAXParser sax = _factory.newSAXParser();
            // Each parse gets a new handler, so _policy and _filter start as null.
            PolicyParser parser = new PolicyParser();
            sax.parse(new InputSource(new StringReader(spec)), parser);
            return parser._policy;
        } catch (SAXException saxe) {
            throw new ParsingException(saxe);
        } catch (ParserConfigurationException pce) {
            throw new ParsingException(pce);
        } catch (IOException ioe) {
            throw new ParsingException(ioe);
        }
    }

    public void startElement(String uri, String localName,
        String name, Attributes attrs) throws SAXException
    {
        // Only the outermost element may be pack: once _policy is set, a second pack matches no
        // branch and is rejected.
        if (name.equals(PACK) && _policy == null) {
            _policy = new PackPolicy();
        } else if (_policy != null && _filter == null
                   && (name.equals(COOL) || name.equals(WARM) || name.equals(HOT))) {
            startFilter(name, attrs);
        } else if (name.equals(ARGUMENT) && _filter != null) {
            // Arguments count only inside an open filter; one directly under pack is rejected as
            // an illegal tag.
            _filter.addArgument(attrs.getValue(NAME), attrs.getValue(VALUE));
        } else {
            throw new SAXException("Illegal tag: " + name);
        }
    }

    public void endElement(String uri, String localName, String name)
        throws SAXException
    {
        // Closing a filter or pack clears the open filter, so a later argument is rejected and
        // another filter may open; closing an argument leaves it open.
        if (!name.equals(ARGUMENT)) {
            _filter = null;
        }
    }

    private final void startFilter(String name, Attributes attrs)
        throws SAXException
    {
        _filter = new FilterConfig();
        _filter.setName(attrs.getValue(NAME));
        if (_filter.getName() == null) {
            throw new SAXException("Filter " + name + " must have a name.");
        }
        // The filter is set on the policy before its arguments are read, and they are added to
        // that same object. A second element of one kind replaces the first.
        if (name.equals(COOL)) {
            _policy.setCoolFilter(_filter);
        } else if (name.equals(WARM)) {
            _policy.setWarmFilter(_filter);
        } else {
            _policy.setHotFilter(_filter);
        }
    }
}
