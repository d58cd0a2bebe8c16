/*
 * Runs InputRelay on a free port in a thread, with stdin replaced by two lines. It connects as a
 * client and checks that both lines arrive and that the stream then ends.
 */
package campus;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class InputRelayTest {

	/** Stdin reaches the connected client line by line, and the stream ends with stdin. */
	@Test
	public void forwardsStdinToClient() throws Exception {
		// Binding port 0 picks a free port; the probe is closed so the relay can bind it.
		ServerSocket probe = new ServerSocket(0);
		final int port = probe.getLocalPort();
		probe.close();

		InputStream oldIn = System.in;
		System.setIn(new ByteArrayInputStream("one\ntwo\n".getBytes()));
		final Exception[] failed = new Exception[1];
		Thread relay = new Thread() {
			public void run() {
				try {
					InputRelay.main(new String[] {"-port", Integer.toString(port)});
				} catch (Exception e) {
					// An exception in the relay thread would not fail the test, so it is kept for
					// the assertion below.
					failed[0] = e;
				}
			}
		};
		relay.start();
		Socket s = null;
		try {
			// The relay may not be listening yet, so connecting is retried every 50 ms; after more
			// than 100 refusals the error is rethrown.
			for (int i = 0; s == null; i++) {
				try {
					s = new Socket("127.0.0.1", port);
				} catch (ConnectException e) {
					if (i > 100) throw e;
					Thread.sleep(50);
				}
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			assertEquals("one", in.readLine());
			assertEquals("two", in.readLine());
			assertNull(in.readLine());
			relay.join(5000);
			assertNull(failed[0]);
		} finally {
			if (s != null) s.close();
			// Restores the real stdin for later tests.
			System.setIn(oldIn);
		}
	}
}
