package org.sellelia.muffin.filter;

import static org.junit.Assert.*;

import org.junit.Test;
import org.sellelia.html.Token;
import org.sellelia.io.InputObjectStream;
import org.sellelia.io.OutputObjectStream;

public class CompassFilterTest {

	/**
	 * Tags match in any case; only the first body gets the bar; with no
	 * client to locate, the bar says so.
	 */
	@Test
	public void barOnceAfterFirstBody() throws Exception {
		OutputObjectStream page = new OutputObjectStream();
		OutputObjectStream out = new OutputObjectStream();
		CompassFilter filter = new CompassFilter();
		filter.setInputObjectStream(new InputObjectStream(page));
		filter.setOutputObjectStream(out);
		String[] tokens = {"<HEAD>", "<TITLE>", "t", "</TITLE>", "</HEAD>", "<BODY>", "a", "<body>", "b"};
		for (int i = 0; i < tokens.length; i++) {
			Token t = new Token();
			t.append(tokens[i]);
			page.write(t);
		}
		page.close();
		filter.run();

		StringBuffer sb = new StringBuffer();
		InputObjectStream in = new InputObjectStream(out);
		for (Object o = in.read(); o != null; o = in.read()) sb.append(o);
		String s = sb.toString();
		assertTrue(s.startsWith("<HEAD><TITLE>t</TITLE><style>"));
		assertTrue(s.indexOf("</style>\n</HEAD><BODY><table") > 0);
		assertEquals(s.indexOf("<b>Local</b>"), s.lastIndexOf("<b>Local</b>"));
		assertTrue(s.indexOf("Unable to determine location.") > 0);
		assertTrue(s.endsWith("</table>\na<body>b"));
	}
}
