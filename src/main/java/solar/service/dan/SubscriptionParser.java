package solar.service.dan;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import serp.util.Options;

import solar.api.ParsingException;
import solar.util.XmlUtil;

/**
 * Parses a subscription: a graph of operators, each made from its class,
 * given its arguments through Operator.init(Options) and fed by the events
 * published under source names or by other operators of the graph.
 * <pre>
 * &lt;subscription&gt;
 *   &lt;operator name="mutate" classname="solar.test.MutateOperator"&gt;
 *     &lt;argument name="seed" value="7"/&gt;
 *     &lt;input source="[source=clock]"/&gt;
 *   &lt;/operator&gt;
 *   &lt;operator name="$root" classname="solar.test.MutateOperator"&gt;
 *     &lt;input operator="mutate"/&gt;
 *   &lt;/operator&gt;
 * &lt;/subscription&gt;
 * </pre>
 * The root, an operator's name, is the node whose events reach the
 * application.
 */
public class SubscriptionParser extends DefaultHandler
{
    public static final String SUBSCRIPTION = "subscription";
    public static final String OPERATOR = "operator";
    public static final String ARGUMENT = "argument";
    public static final String INPUT = "input";
    public static final String NAME = "name";
    public static final String CLASSNAME = "classname";
    public static final String VALUE = "value";
    public static final String SOURCE = "source";

    private static final SAXParserFactory _factory = XmlUtil.newSAXParserFactory();

    /** Operator name to Operator. */
    protected Hashtable _operators = new Hashtable();
    /** Operator name to the Vector of the names of the operators feeding it. */
    protected Hashtable _feeds = new Hashtable();
    /** Source name to the Vector of the Operators it feeds. */
    protected Hashtable _sources = new Hashtable();
    /** The operator whose events reach the application. */
    protected Operator _root;

    /** The operator element being read: name, class, arguments, inputs. */
    protected String _name;
    protected String _classname;
    protected Options _args;
    protected Vector _inputs;

    /**
     * Parse a subscription and join its operators, root being the name of
     * the one whose events reach the application.
     *
     * @throws ParsingException on an illegal tag, an unknown operator class
     * or name, an operator fed by nothing or an unknown root.
     */
    public static SubscriptionParser parse(String spec, String root)
        throws ParsingException
    {
        try
        {
            SAXParser sax = _factory.newSAXParser();
            SubscriptionParser parser = new SubscriptionParser();
            // Errors thrown in the handler callbacks arrive as SAXException and are wrapped below,
            // like the configuration and reading errors.
            sax.parse(new InputSource(new StringReader(spec)), parser);
            // Operator names are resolved only after the whole document is read, so an input may
            // name an operator defined further down.
            parser.connect(root);
            return parser;
        } catch (SAXException saxe) {
            throw new ParsingException(saxe);
        } catch (ParserConfigurationException pce) {
            throw new ParsingException(pce);
        } catch (IOException ioe) {
            throw new ParsingException(ioe);
        }
    }

    /**
     * The operator whose events reach the application.
     */
    public Operator getRoot()
    {
        // Never null on a parser returned by parse, because connect throws without a root.
        return _root;
    }

    /**
     * Source name to the Vector of the Operators it feeds.
     */
    public Hashtable getSources()
    {
        // This is the live table, so changes made by a caller affect the parser.
        return _sources;
    }

    public void startElement(String uri, String localName,
        String name, Attributes attrs) throws SAXException
    {
        // An operator starts only when none is open, so operators cannot nest. Argument and input
        // are legal only inside an operator; subscription is accepted anywhere.
        if (name.equals(OPERATOR) && _name == null) {
            startOperator(attrs);
        } else if (name.equals(ARGUMENT) && _name != null) {
            // A repeated argument name keeps its last value.
            _args.setProperty(attrs.getValue(NAME), attrs.getValue(VALUE));
        } else if (name.equals(INPUT) && _name != null) {
            startInput(attrs);
        } else if (!name.equals(SUBSCRIPTION)) {
            throw new SAXException("Illegal tag: " + name);
        }
    }

    /**
     * Only operators need work at their end; the other tags are complete at their start.
     */
    public void endElement(String uri, String localName, String name)
        throws SAXException
    {
        if (name.equals(OPERATOR)) {
            endOperator();
        }
    }

    private final void startOperator(Attributes attrs)
        throws SAXException
    {
        _name = attrs.getValue(NAME);
        _classname = attrs.getValue(CLASSNAME);
        if (_name == null || _classname == null) {
            throw new SAXException("Operator must have a name and a classname.");
        } else if (_operators.get(_name) != null) {
            throw new SAXException("Operator " + _name
                + " has already been defined.");
        }
        _args = new Options();
        _inputs = new Vector();
    }

    private final void startInput(Attributes attrs)
        throws SAXException
    {
        String source = attrs.getValue(SOURCE);
        String operator = attrs.getValue(OPERATOR);
        // Exactly one of the two attributes must be given; both, or neither, is rejected.
        if ((source == null) == (operator == null)) {
            throw new SAXException("Input of " + _name
                + " must name one source or one operator.");
        }
        // Stored as {source, operator} with exactly one entry non-null, the form endOperator
        // reads.
        _inputs.add(new String[] { source, operator });
    }

    /**
     * Make the operator and record what feeds it.
     */
    private final void endOperator()
        throws SAXException
    {
        // Checked before the class is loaded, so an operator without inputs fails even if its
        // class is valid.
        if (_inputs.isEmpty()) {
            throw new SAXException("Operator " + _name + " is fed by nothing.");
        }
        Operator op;
        try {
            // The class needs a public no-argument constructor. Any failure here, including a
            // class that is not an Operator, is reported as an unknown class.
            op = (Operator) Class.forName(_classname).newInstance();
        } catch (Exception ex) {
            throw new SAXException("Unknown operator class: " + _classname, ex);
        }
        // Runs after every argument element has been read and before any sink is added.
        op.init(_args);
        _operators.put(_name, op);

        // Operator inputs are kept as names and wired in connect. Source inputs are recorded as
        // Operators right away.
        Vector feeds = new Vector();
        _feeds.put(_name, feeds);
        for (int i = 0; i < _inputs.size(); i++) {
            String[] input = (String[]) _inputs.get(i);
            if (input[0] != null) {
                Vector ops = (Vector) _sources.get(input[0]);
                if (ops == null) {
                    ops = new Vector();
                    _sources.put(input[0], ops);
                }
                // An operator listing the same source twice is added twice and gets each of its
                // events twice.
                ops.add(op);
            } else {
                feeds.add(input[1]);
            }
        }
        // Clearing the name closes the operator, which allows the next operator element to open.
        _name = null;
    }

    /**
     * Feed each operator with the operators it names, and find the root.
     */
    private final void connect(String root)
        throws ParsingException
    {
        // Hashtable key order is unspecified, so the order in which an operator's sinks are added,
        // and therefore fed, is unspecified too.
        Enumeration names = _feeds.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Vector feeds = (Vector) _feeds.get(name);
            for (int i = 0; i < feeds.size(); i++) {
                Operator from = (Operator) _operators.get(feeds.get(i));
                if (from == null) {
                    throw new ParsingException("Unknown operator " + feeds.get(i)
                        + " feeds " + name + ".");
                }
                // The fed operator always exists, because _feeds and _operators are filled
                // together in endOperator.
                from.addSink((Operator) _operators.get(name));
            }
        }
        // Any defined operator can be the root, including one that also feeds others.
        _root = (Operator) _operators.get(root);
        if (_root == null) {
            throw new ParsingException("Unknown root: " + root);
        }
    }
}
