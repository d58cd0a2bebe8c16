/*
 * Starts a GroundHog server and a client sending to it, once with uniform and once with
 * exponential traffic, and watches the solar logger through an added appender. Messages holding
 * adusize count as records of arrived units; those starting with "exp: " as on and off phase
 * changes. Each round stops both transports before the next, and a client with an unknown traffic
 * type must fail in run().
 */
package solar.test;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import serp.util.Options;

public class GroundHogTest {
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * The command line is split on single spaces, so no argument value may hold a space.
	 */
	static GroundHog hog(String args) {
		Options opts = new Options();
		opts.setFromCmdLine(args.split(" "));
		return new GroundHog(opts);
	}

	@Test
	public void serverLogsWhatClientsSend() throws Exception {
		final Vector lines = new Vector();
		final Vector flips = new Vector();
		Logger log = Logger.getLogger("solar");
		log.setLevel(Level.DEBUG);
		log.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				String m = String.valueOf(e.getMessage());
				if (m.indexOf("adusize") != -1) lines.add(m);
				else if (m.startsWith("exp: ")) flips.add(m);
			}
			public boolean requiresLayout() {
				return false;
			}
			public void close() {
			}
		});
		// Flips is never cleared, so it must still be empty after the uniform round and non-empty
		// after the exponential one.
		String[] traffic = {"uni", "exp -lambda 0.5"};
		for (int i = 0; i < traffic.length; i++) {
			int port = freePort();
			GroundHog server = hog("-host 127.0.0.1 -port " + port);
			server.run();
			final GroundHog client = hog("-host 127.0.0.1 -port " + freePort() + " -server false"
				+ " -serverhost 127.0.0.1 -serverport " + port + " -interval 50 -traffic " + traffic[i]);
			Thread t = new Thread() {
				public void run() {
					try {
						client.run();
					} catch (Exception ex) {
					}
				}
			};
			// A daemon thread cannot keep the test's JVM alive if the client goes on running.
			t.setDaemon(true);
			t.start();
			for (int n = 0; n < 100 && lines.size() < 2; n++) Thread.sleep(50);
			assertTrue(traffic[i], lines.size() >= 2);
			assertTrue(((String) lines.get(0)).indexOf("evtlen [50]") != -1);
			// only exponential traffic draws on and off phases
			assertEquals(traffic[i], i == 1, !flips.isEmpty());
			client._transport.stop();
			server._transport.stop();
			t.join(2000);
			lines.clear();
		}

		// The exact message is checked; the transport is stopped in finally whether run() throws
		// or not.
		GroundHog bad = hog("-host 127.0.0.1 -port " + freePort() + " -server false -traffic foo");
		try {
			bad.run();
			fail("unknown traffic");
		} catch (Exception ex) {
			assertEquals("Unsupported traffic type: foo", ex.getMessage());
		} finally {
			bad._transport.stop();
		}
	}
}
