package campus.sysnort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import solar.api.ParsingException;
import solar.util.XmlUtil;

/**
 * Parses a sysnort trigger configuration file. 
 */
public class XmlConfigParser extends DefaultHandler
{
    public static final String	SYSNORT = "sysnort";
    public static final String	TRIGGER	= "trigger";
    public static final String	NAME    = "name";
    public static final String	CLASSNAME = "classname";
    public static final String	CODEBASE = "codebase";
    public static final String	ARGUMENT = "argument";
    public static final String  VALUE = "value";
    
    /**
     * One shared factory; each parse makes its own SAXParser and handler.
     */
    private static final SAXParserFactory _factory = 
    	XmlUtil.newSAXParserFactory();

    protected SysnortConfig _config;
    protected TriggerConfig   _trigger;

    public SysnortConfig parse(File file) 
    	throws ParsingException 
    {
        try 
        {
            FileInputStream input = new FileInputStream(file);
            try {
                return parse(input);
            } finally {
                input.close();
            }
        } catch (IOException ioe) {
            throw new ParsingException(ioe);
        }
    }

    public SysnortConfig parse(InputStream in)
    	throws ParsingException 
    {
        return parse(new InputSource(in));
    }

    public SysnortConfig parse(Reader reader)
    	throws ParsingException 
    {
        return parse(new InputSource(reader));
    }

    public SysnortConfig parse(String xml) 
    	throws ParsingException 
    {
        StringReader reader = new StringReader(xml);
        return parse(new InputSource(reader));
    }

    /**
     * A new handler for each call keeps state from one document out of the next.
     */
    public static SysnortConfig parse(InputSource in) 
    	throws ParsingException 
    {
        try 
        {
            // parse the file
            SAXParser sax = _factory.newSAXParser();
            XmlConfigParser  parser  = new XmlConfigParser();
            sax.parse(in, parser);

            // return the parsed configuration
            return parser.getSysnortConfig();
        } catch (SAXException saxe) {
            throw new ParsingException(saxe);
        } catch (ParserConfigurationException pce) {
            throw new ParsingException(pce);
        } catch (IOException ioe) {
            throw new ParsingException(ioe);
        }
    }

    public SysnortConfig getSysnortConfig()
    {
        return _config;
    }

    /**
     * A receive notification of the beginning of an element. Note that
     * this method does not define a namespace and performs a rather
     * crude parse based on element names rather than namespaces.
     *
     *
     * @param uri the namespace URI
     * @param localName the local part of the element name
     * @param name the element QName
     * @param attrs the element attributes
     */
    public void startElement(String uri, String localName,
        String name, Attributes attrs) throws SAXException 
    {
        // Dispatches on the first letter and then checks the full name; any unknown tag fails,
        // including one with the same first letter.
        switch (name.charAt(0)) 
        {

            case 't': 
                // trigger
                assertEquals(name, TRIGGER);
                startTrigger(attrs);
                break;

            case 's': 
                // sysnort
                assertEquals(name, SYSNORT);
                startSysnort(attrs);
                break;

			case 'a':
				// argument
                assertEquals(name, ARGUMENT);
				// An argument must lie inside a trigger, or _trigger is null here.
				startArgument(attrs);
				break;

            default:

                // reject any other tag
                assertEquals(name, "");
                break;
        }
    }

    /**
     * A receive notification of the end of an element. Note that
     * this method does not define a namespace and performs a rather
     * crude parse based on element names rather than namespaces.
     *
     * @param uri the namespace URI
     * @param localName the local part of the element name
     * @param name the element QName
     */
    public void endElement(String uri, String localName, String name)
        throws SAXException 
    {
        switch (name.charAt(0)) 
        {
            case 't': 
                assertEquals(name, TRIGGER);
                endTrigger();
                break;

            default:

                // ignore the rest
                break;
        }
    }

    private final void startSysnort(Attributes attrs) 
    {	
		_config = new SysnortConfig();
    }

    /**
     * Requires a sysnort root first, since _config is created there.
     */
    private final void startTrigger(Attributes attrs) 
    	throws SAXException 
    {
        String name = attrs.getValue(NAME);
        if (name == null) 
        {
            throw new SAXException("Trigger must have a symbolic name.");
        } else if (_config.getTrigger(name) != null) {
            throw new SAXException("Trigger " + name 
            	+ " has already been defined.");
        }

        String clazz = attrs.getValue(CLASSNAME);

		String codebase = attrs.getValue(CODEBASE);
		
        // create a new trigger
        _trigger = new TriggerConfig();
        _trigger.setName(name);
        _trigger.setClassname(clazz);
        _trigger.setCodebase(codebase);
    }

    /**
     * The trigger is stored under its name only when its element closes.
     */
    private final void endTrigger()
    {
        _config.putTrigger(_trigger.getName(), _trigger);
        _trigger = null;
    }

    private final void startArgument(Attributes attrs)
    {
        String name = attrs.getValue(NAME);
        String value = attrs.getValue(VALUE);

        _trigger.addArgument(name, value);
    }

    private final void assertEquals(String s1, String s2) 
    	throws SAXException 
    {
        if (!s1.equals(s2)) 
            throw new SAXException("Illegal tag: " + s1);
    }

	public static void main(String[] args)
		throws Exception
	{
		XmlConfigParser p = new XmlConfigParser();
		p.parse(new File(args[0]));
	}
}
