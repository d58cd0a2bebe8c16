/*
 * Parses bracketed attribute text into a PlainAttributeRecord and checks nested lookup, trimming,
 * printing and equality, and that malformed text throws ParsingException.
 */
package solar.impl;

import static org.junit.Assert.*;

import org.junit.Test;

import solar.api.AttributeRecord;
import solar.api.ParsingException;

public class PlainAttributeRecordTest {

	/** Nested records parse into records, values are trimmed, and printing gives the text back. */
	@Test
	public void parsesAndPrintsNestedRecords() throws Exception {
		PlainAttributeRecord rec = new PlainAttributeRecord("[a=1, b=[c=2,d= x y ],e=[f=[g=3]]]");
		assertEquals("1", rec.getValue("a"));
		AttributeRecord b = (AttributeRecord) rec.getValue("b");
		assertEquals("x y", b.getValue("d"));
		AttributeRecord f = (AttributeRecord) ((AttributeRecord) rec.getValue("e")).getValue("f");
		assertEquals("3", f.getValue("g"));

		// The expected print drops the space after "a=1," and the spaces around "x y", so toString
		// gives trimmed text that parses back to an equal record; a single changed letter in a
		// nested value breaks equality.
		String text = "[a=1,b=[c=2,d=x y],e=[f=[g=3]]]";
		assertEquals(text, rec.toString());
		assertEquals(rec, new PlainAttributeRecord(text));
		assertFalse(rec.equals(new PlainAttributeRecord("[a=1,b=[c=2,d=x z],e=[f=[g=3]]]")));
	}

	/** Misplaced delimiters and unbalanced brackets are parse errors. */
	@Test
	public void rejectsMalformedText() {
		// The cases are, in order: a trailing comma, a missing closing bracket, a missing opening
		// bracket, and an attribute without "=".
		String[] bad = {"[a=1,]", "[a=1", "a=1]", "[a,b=1]"};
		for (int i = 0; i < bad.length; i++) {
			try {
				new PlainAttributeRecord(bad[i]);
				fail(bad[i]);
			} catch (ParsingException e) {
				// expected
			}
		}
	}
}
