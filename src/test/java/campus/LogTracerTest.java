/*
 * Writes a temporary log of three timestamped lines and replays it through LogTracer. An observer
 * records each line and its arrival time, and the test checks the pacing.
 */
package campus;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Test;

import serp.util.Options;

public class LogTracerTest {

	/** Lines of one second come at once; the next second's line about a second later. */
	@Test
	public void replaysAtTimestampPace() throws Exception {
		File log = File.createTempFile("tracer", ".log");
		log.deleteOnExit();
		FileWriter w = new FileWriter(log);
		w.write("1000000000 a\n1000000000 b\n1000000001 c\n");
		w.close();

		Options opts = new Options();
		opts.setFromCmdLine(new String[] {"-log", log.getPath()});
		LogTracer tracer = new LogTracer(opts);
		final Vector lines = new Vector();
		final Vector times = new Vector();
		tracer.setObserver(new LogTracer.TracerObserver() {
			public void handleMessage(String line) {
				lines.add(line);
				times.add(Long.valueOf(System.currentTimeMillis()));
			}
		});
		// run is called on the test thread, so the lists are filled by the time it returns.
		tracer.run();

		assertEquals("1000000000 b", lines.get(1));
		assertEquals("1000000001 c", lines.get(2));
		long t0 = ((Long) times.get(0)).longValue();
		// Both lines stamped 1000000000 arrive within 300 ms of each other.
		assertTrue(((Long) times.get(1)).longValue() - t0 < 300);
		// The line stamped one second later arrives at least 900 ms after the first.
		assertTrue(((Long) times.get(2)).longValue() - t0 >= 900);
	}
}
