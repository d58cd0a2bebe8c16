/*
 * Checks SyslogParser, which turns access-point syslog lines into tab-separated records. In each
 * record, field 0 is a timestamp and fields 5 to 10 hold msgtype, apname, clienthost, clientmac,
 * action and note. Spaces inside a value become '#', and an absent value is written as '[]'.
 */
package campus.syslog;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SyslogParserTest {
	/**
	 * This syslog prefix is followed by the AP name, which lands in the apname field.
	 */
	private static final String HEAD = "Jan  8 00:53:32 172.19.28.30 SCS-1 ";

	/** The program prints one record a line and stops at the first line of an unknown type. */
	@Test
	public void mainParsesUntilUnknownType() throws Exception {
		// The Debug line is of a type the parser does not know, so main stops there, and the valid
		// third line yields no record.
		String in = HEAD + "(Info): Station [?140303-3621]000f34a7efd3 Associated\n"
			+ HEAD + "(Debug): nothing\n"
			+ HEAD + "(Info): Station 000d655d87b6 Associated\n";
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(in.getBytes()));
			System.setOut(new PrintStream(out, true));
			System.setErr(new PrintStream(err, true));
			SyslogParser.main(new String[0]);
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		String[] lines = out.toString().split("\n");
		assertEquals(1, lines.length);
		assertTrue(lines[0].endsWith("\t2003\tJan\t8\t00:53:32\tInfo\tSCS-1\t140303-3621\t000f34a7efd3\tAssociated\t[]\t"));
		assertTrue(err.toString().indexOf(HEAD + "(Debug): nothing") != -1);
	}

	private static String[] fields(String line) {
		// The year is passed in because syslog lines carry none.
		return new SyslogParser(2003).parse(line).split("\t");
	}

	/** Each line form fills msgtype, apname, clienthost, clientmac, action and note. */
	@Test
	public void lineForms() {
		// MACs keep the form the line gives them, with colons, dots or none. The repeated-message
		// line takes "last" as its apname and the count as its note.
		String[][] cases = {
			{HEAD + "(Warning): Station 000d655d87b6 Authentication Failure, MAC OK",
				"Warning", "SCS-1", "[]", "000d655d87b6", "Authentication#Failure", "MAC#OK"},
			{HEAD + "(Warning): Station 00:07:e9:3c:b3:1a Authentication Failure, MAC OK",
				"Warning", "SCS-1", "[]", "00:07:e9:3c:b3:1a", "Authentication#Failure", "MAC#OK"},
			{HEAD + "(Warning): Station [?140303-3621] 000f.34a7.efd3 802.11 Association Failure Denied",
				"Warning", "SCS-1", "140303-3621", "000f.34a7.efd3", "802.11#Association#Failure#Denied", "[]"},
			{HEAD + "(Info): Deauthenticating [?140303-3621]000f34a7efd3, reason \"inactive\"",
				"Info", "SCS-1", "140303-3621", "000f34a7efd3", "Deauthenticating", "inactive"},
			{HEAD + "(Info): Packet to client 0014a4c93a62",
				"Info", "SCS-1", "[]", "0014a4c93a62", "Packet#to#client", "[]"},
			{HEAD + "(Info): Packet to client 0014.a4c9.3a62",
				"Info", "SCS-1", "[]", "0014.a4c9.3a62", "Packet#to#client", "[]"},
			{"Jan  9 14:46:59 172.19.28.32 last message repeated 3 times",
				"Syslog", "last", "[]", "[]", "RepeatLastMessage", "3"},
			{HEAD + "(FATAL): Bootup. JEMB3.",
				"FATAL", "SCS-1", "[]", "[]", "[]", "Bootup.#JEMB3."},
		};
		for (int i = 0; i < cases.length; i++) {
			String[] f = fields(cases[i][0]);
			// The trailing tab leaves an empty last field, which split drops, so eleven parts
			// remain.
			assertEquals(11, f.length);
			for (int j = 1; j < cases[i].length; j++) {
				// Expected column j maps to field j + 4, so columns 1 to 6 cover fields 5 to 10.
				assertEquals(cases[i][0], cases[i][j], f[j + 4]);
			}
		}
	}

	/** The timestamp counts the day of month, so the next day's line is later. */
	@Test
	public void timestampCountsDay() {
		// The lines are two seconds apart across midnight. Without the day, b - a would be 1 -
		// 86399 = -86398.
		long a = Long.parseLong(fields("Jan  8 23:59:59 h ap (Info): Bootup")[0]);
		long b = Long.parseLong(fields("Jan  9 00:00:01 h ap (Info): Bootup")[0]);
		assertEquals(2, b - a);
	}
}
