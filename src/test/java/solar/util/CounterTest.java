/*
 * Swaps standard output for a buffer while Counter.main runs, restoring it in finally, then strips
 * carriage returns so the expected lines match under any line separator.
 */
package solar.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CounterTest {

	/** The self-check takes 10 off 100 and adds it back. */
	@Test
	public void mainPrints90Then100() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(out, true));
			Counter.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("90\n100\n", out.toString().replaceAll("\r", ""));
	}
}
