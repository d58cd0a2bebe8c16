/*
 * Tests XmlConfigParser, which reads a sysnort element holding trigger elements into a
 * SysnortConfig keyed by trigger name. Each trigger has a classname, an optional codebase and
 * optional argument children. parse accepts either a File or the XML as a String.
 */
package campus.sysnort;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import solar.api.ParsingException;

public class XmlConfigParserTest {
	private static final String XML = "<sysnort><trigger name=\"flicker\" classname=\"a.B\" "
		+ "codebase=\"file:x/\"><argument name=\"smtp\" value=\"127.0.0.1\"/></trigger>"
		+ "<trigger name=\"missing\" classname=\"a.C\"/></sysnort>";

	/** The program reads a trigger file; its triggers keep their class, codebase and arguments. */
	@Test
	public void parsesTriggerFile() throws Exception {
		File f = File.createTempFile("sysnort", ".xml");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(XML);
		w.close();
		// This test parses from a file; the failure cases below parse strings directly.
		SysnortConfig cfg = new XmlConfigParser().parse(f);
		TriggerConfig t = cfg.getTrigger("flicker");
		assertEquals("a.B", t.getClassname());
		assertEquals("file:x/", t.getCodebase());
		assertEquals("127.0.0.1", t.getArguments().getProperty("smtp"));
		assertEquals("a.C", cfg.getTrigger("missing").getClassname());
	}

	/** Unknown tags, a nameless trigger and a name defined twice all fail. */
	@Test
	public void rejectsBadFiles() {
		String[][] cases = {
			{"<sysnort><trig name=\"a\"/></sysnort>", "Illegal tag: trig"},
			{"<sysnort><trigger name=\"a\"><param/></trigger></sysnort>", "Illegal tag: param"},
			{"<sysnort><trigger classname=\"a.B\"/></sysnort>", "symbolic name"},
			{"<sysnort><trigger name=\"a\"/><trigger name=\"a\"/></sysnort>", "already been defined"},
		};
		for (int i = 0; i < cases.length; i++) {
			try {
				// Each case must throw ParsingException, because any other exception escapes the
				// catch and fails the test.
				new XmlConfigParser().parse(cases[i][0]);
				fail(cases[i][0]);
			} catch (ParsingException e) {
				// Only a fragment of each message is checked, so the surrounding wording may
				// change.
				assertTrue(e.getMessage(), e.getMessage().indexOf(cases[i][1]) != -1);
			}
		}
	}
}
