package campus.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SnmpLocator polls the access point "localhost" (snmpd on 127.0.0.1:161 with
 * stubs/snmpd.conf) through script/snmp/poll_one.pl.
 */
public class SnmpLocatorTest {

	private SnmpLocator _loc;

	@Before
	public void setUp() {
		// Removed so no earlier poll's output is left for this test.
		new File("/tmp/snmp/localhost.snmp").delete();
		_loc = new SnmpLocator("script/snmp/poll_one.pl", "public");
	}

	@After
	public void tearDown() {
		// Stops the poll threads so they do not outlive the test.
		_loc._pool.shutdownNow();
	}

	// a record as SyslogParser prints it, from the AP "localhost"
	private static String record(String msgtype, String host, String mac, String action) {
		// Fields: timestamp, year, month, day, time, msgtype, AP, client host, client MAC, action,
		// note.
		return "1041416974\t2003\tJan\t8\t10:29:34\t" + msgtype + "\tlocalhost\t" + host + "\t" + mac + "\t" + action + "\t[]\t";
	}

	private ApStat awaitPoll() throws InterruptedException {
		// Up to 100 × 50 ms = 5 s for the poll to finish.
		for (int i = 0; i < 100 && _loc.getApStat("localhost") == null; i++)
			Thread.sleep(50);
		return _loc.getApStat("localhost");
	}

	@Test
	public void associationPollsTheApThenPutsItOnWaiting() throws Exception {
		_loc.update(record("Info", "140303-5538", "000d655d87b6", "Associated"));
		ApStat stat = awaitPoll();
		assertNotNull(stat.getUpTime());
		// the client at 0.0.0.0 has no address yet and is not counted
		assertEquals(2, stat.getNumClients());
		assertEquals("localhost", _loc.getApByIp("127.0.0.1"));
		assertEquals("localhost", _loc.getApByIp("127.0.0.2"));
		assertNull(_loc.getApByIp("0.0.0.0"));
		// the script writes 0:f:34:a7:ef:d3; convertMac pads each octet
		assertEquals("localhost", _loc.getApByMac("000f34a7efd3"));
		assertEquals("localhost", _loc.getApByMac("0007e93cb31a"));

		// This MAC is not among those the AP reported. Since the AP was just polled, it goes on
		// waiting instead of being polled again.
		_loc.update(record("Info", "[]", "000d655d87b6", "Associated"));
		assertTrue(_loc._waiting.contains("localhost"));
	}

	@Test
	public void onlyAssociationsOfClientsArePolled() throws Exception {
		// A Warning, a host ending in -ap and a host containing '#' are all skipped.
		_loc.update(record("Warning", "140303-5538", "000d655d87b6", "Associated"));
		_loc.update(record("Info", "bldg1-ap", "000d655d87b6", "Associated"));
		_loc.update(record("Info", "Some#Host", "000d655d87b6", "Associated"));
		assertTrue(_loc._polled.isEmpty());

		// A leading '?' on the host and the Reassociated action still count.
		_loc.update(record("Info", "?140303-5538", "000d655d87b6", "Reassociated"));
		assertTrue(_loc._polled.containsKey("localhost"));
		assertNotNull(awaitPoll());
	}

	@Test
	public void apIsPolledAgainAfterTheQuietPeriod() throws Exception {
		_loc.update(record("Info", "[]", "000d655d87b6", "Associated"));
		awaitPoll();
		// Older than POLL_INTERVAL, so the quiet period has passed.
		Long old = new Long(System.currentTimeMillis() - SnmpLocator.POLL_INTERVAL - 1);

		// a client the AP reported is known there: no poll
		_loc._polled.put("localhost", old);
		_loc.update(record("Info", "[]", "000f34a7efd3", "Associated"));
		assertEquals(old, _loc._polled.get("localhost"));
		assertFalse(_loc._waiting.contains("localhost"));

		// Cleared so awaitPoll waits for a new poll rather than returning the earlier result.
		_loc._apstat.clear();
		_loc.update(record("Info", "[]", "000d655d87b6", "Associated"));
		assertNotNull(awaitPoll());
	}

	/** The script runs with its path as one argument, a space in it too. */
	@Test
	public void scriptPathWithSpace() throws Exception {
		File script = new File("target/snmp scripts/poll_one.pl");
		script.getParentFile().mkdirs();
		// createSymbolicLink fails if the path already exists.
		script.delete();
		Files.createSymbolicLink(script.toPath(), new File("script/snmp/poll_one.pl").getAbsoluteFile().toPath());
		_loc._pool.shutdownNow();
		_loc = new SnmpLocator(script.getPath(), "public");
		_loc.update(record("Info", "[]", "000d655d87b6", "Associated"));
		assertNotNull(awaitPoll());
	}

	/** A failed poll takes the AP out of the working set, so it is polled again. */
	@Test
	public void failedPollLeavesWorkingSet() throws Exception {
		_loc._pool.shutdownNow();
		// /bin/false exits non-zero with no output, so the poll fails.
		_loc = new SnmpLocator("/bin/false", "public");
		_loc.update(record("Info", "[]", "000d655d87b6", "Associated"));
		for (int i = 0; i < 100 && _loc._working.contains("localhost"); i++)
			Thread.sleep(50);
		assertFalse(_loc._working.contains("localhost"));
	}
}
