/*
 * Builds subscription XML with op and sub and parses it for the root named "$root". One test
 * checks that a source-fed operator chain delivers an event to an Application sink. The other
 * checks that each malformed graph fails with a ParsingException whose message contains the
 * expected fragment.
 */
package solar.service.dan;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

import solar.api.Attribute;
import solar.api.Event;
import solar.api.ParsingException;
import solar.impl.PlainEvent;

public class SubscriptionParserTest {
	private static final String MUTATE = "solar.test.MutateOperator";

	/**
	 * For example, op("a", MUTATE, "") gives <operator name="a"
	 * classname="solar.test.MutateOperator"></operator>.
	 */
	static String op(String name, String cls, String inner) {
		return "<operator name=\"" + name + "\" classname=\"" + cls + "\">" + inner + "</operator>";
	}

	static String sub(String ops) {
		return "<?xml version=\"1.0\"?><subscription>" + ops + "</subscription>";
	}

	/** A source feeds one operator with its arguments, which feeds the root, which feeds the application. */
	@Test
	public void operatorFeedsAnother() throws Exception {
		String spec = sub(op("a", MUTATE, "<argument name=\"seed\" value=\"1\"/>"
			+ "<input source=\"[source=clock]\"/>") + op("$root", MUTATE, "<input operator=\"a\"/>"));
		// The graph is [source=clock] to a (seed 1) to $root to the application; getSources maps
		// each source's text to the operators it feeds directly, here a alone and not the root.
		SubscriptionParser p = SubscriptionParser.parse(spec, "$root");
		assertEquals(1, p.getSources().size());
		Vector fed = (Vector) p.getSources().get("[source=clock]");
		assertEquals(1, fed.size());
		assertNotSame(p.getRoot(), fed.get(0));

		final Vector got = new Vector();
		p.getRoot().addSink(new Application() {
			public void handleEvent(Event evt) {
				got.add(evt);
			}
		});
		((Operator) fed.get(0)).handleEvent(new PlainEvent("[cnt=0]"));
		assertEquals(1, got.size());
		List attrs = ((Event) got.get(0)).getAttributes();
		// The three attributes are the input's cnt plus one name from each MutateOperator: a's at
		// index 1 and the root's at index 2. The root's name is not checked because the root has
		// no seed argument.
		assertEquals(3, attrs.size());
		// seed 1's first pick of the five names
		assertEquals(new Attribute("Google", "cool place"), attrs.get(1));
		assertEquals("cool place", ((Attribute) attrs.get(2)).getValue());
	}

	/** Unknown classes, operators, roots and tags, and an operator fed by nothing, all fail. */
	@Test
	public void rejectsBadGraphs() {
		String in = "<input source=\"s\"/>";
		// Each case pairs a document with a fragment its error message must contain; the
		// second-to-last defines $root twice, and the last adds an unknown sink tag.
		String[][] cases = {
			{sub(op("$root", "no.such.Operator", in)), "Unknown operator class: no.such.Operator"},
			{sub(op("x", MUTATE, in)), "Unknown root: $root"},
			{sub(op("$root", MUTATE, "<argument name=\"seed\" value=\"1\"/>")), "$root is fed by nothing"},
			{sub(op("$root", MUTATE, "<input operator=\"b\"/>")), "Unknown operator b feeds $root"},
			{sub(op("$root", MUTATE, "<input/>")), "must name one source or one operator"},
			{sub(op("$root", MUTATE, in) + op("$root", MUTATE, in)), "already been defined"},
			{sub(op("$root", MUTATE, in) + "<sink/>"), "Illegal tag: sink"},
		};
		for (int i = 0; i < cases.length; i++) {
			try {
				SubscriptionParser.parse(cases[i][0], "$root");
				fail(cases[i][1]);
			} catch (ParsingException e) {
				assertTrue(e.getMessage(), e.getMessage().indexOf(cases[i][1]) != -1);
			}
		}
	}
}
