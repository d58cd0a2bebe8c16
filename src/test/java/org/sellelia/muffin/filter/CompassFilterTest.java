/*
 * Feeds a CompassFilter a four-token page through an in-memory object stream and runs it in the
 * test thread. It then reads back what the filter wrote and checks that a bar ending in a table
 * appears after the first body token only, and that the bar carries the no-location message.
 */
package org.sellelia.muffin.filter;

import static org.junit.Assert.*;

import org.junit.Test;
import org.sellelia.html.Token;
import org.sellelia.io.InputObjectStream;
import org.sellelia.io.OutputObjectStream;

public class CompassFilterTest {

	/**
	 * Only the first body gets the bar; with no client to locate, the bar
	 * says so.
	 */
	@Test
	public void barOnceAfterFirstBody() throws Exception {
		OutputObjectStream page = new OutputObjectStream();
		OutputObjectStream out = new OutputObjectStream();
		CompassFilter filter = new CompassFilter();
		filter.setInputObjectStream(new InputObjectStream(page));
		filter.setOutputObjectStream(out);
		String[] tokens = {"<body>", "a", "<body>", "b"};
		for (int i = 0; i < tokens.length; i++) {
			Token t = new Token();
			t.append(tokens[i]);
			page.write(t);
		}
		page.close();
		filter.run();

		StringBuffer sb = new StringBuffer();
		InputObjectStream in = new InputObjectStream(out);
		// Reading stops at the first null read, so every object the filter wrote is joined into
		// one string.
		for (Object o = in.read(); o != null; o = in.read()) sb.append(o);
		String s = sb.toString();
		// Using > 0 rather than >= 0 requires the message to come after something, here the first
		// body tag; the suffix check shows that "a", the second body tag and "b" follow the table
		// unchanged.
		assertTrue(s.indexOf("Unable to determine location.") > 0);
		assertTrue(s.endsWith("</table>\na<body>b"));
	}
}
