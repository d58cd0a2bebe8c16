package campus.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * SnmpTest walks the access point: snmpd on 127.0.0.1:161 with stubs/snmpd.conf,
 * as .ci/run starts it.
 */
public class SnmpTestTest {

	// runs SnmpTest.main; returns what it printed on stdout and stderr
	private String[] walk(String community, String oid) throws Exception {
		// Streams are restored in finally even if main throws, so later tests print normally.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			SnmpTest.main(new String[] { "-ap", "127.0.0.1", "-community", community, "-oid", oid });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { o.toString(), e.toString() };
	}

	@Test
	public void walksTheSubtreeThenStops() throws Exception {
		// The first line is the subtree's .1.0 object. The third is .3.0, so the objects come in
		// order.
		String[] lines = walk("public", ".1.3.6.1.2.1.1")[0].split("\n");
		assertTrue(lines[0].startsWith(".1.3.6.1.2.1.1.1.0: "));
		assertTrue(lines[2].startsWith(".1.3.6.1.2.1.1.3.0: "));
		// the next object, out of the subtree, is not printed
		assertTrue(lines[lines.length - 2].startsWith(".1.3.6.1.2.1.1."));
		assertEquals("End of mib reached", lines[lines.length - 1]);
	}

	@Test
	public void endOfMibViewEndsTheWalk() throws Exception {
		// the client table is the last part of the agent's view
		String out = walk("public", ".1.3.6.1.4.1.8072.9999.9999.1")[0];
		// The MAC is printed with colons and two digits per octet.
		assertEquals(".1.3.6.1.4.1.8072.9999.9999.1.1.1.1: 00:0f:34:a7:ef:d3\n", out.substring(0, out.indexOf('\n') + 1));
		assertTrue(out.endsWith(".1.3.6.1.4.1.8072.9999.9999.1.1.2.3: 0.0.0.0\nEnd of mib reached\n"));
	}

	@Test
	public void wrongCommunityTimesOut() throws Exception {
		// The agent does not answer a wrong community, so nothing reaches stdout. The timeout is
		// reported on stderr.
		String[] printed = walk("wrong", ".1.3.6.1.2.1.1");
		assertEquals("", printed[0]);
		assertTrue(printed[1], printed[1].indexOf("The session timed out trying to communicate with the remote host\n") != -1);
	}
}
