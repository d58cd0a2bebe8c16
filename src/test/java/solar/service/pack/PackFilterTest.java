/*
 * Builds a RANDOM warm filter with percent 30 through a PackPolicy and runs 10000 null items
 * through one session, expecting 6700 to 7300 kept. It then renames the same FilterConfig to
 * LATEST and expects getWarmFilter to throw IllegalArgumentException, so the filter is built from
 * the config on each call.
 */
package solar.service.pack;

import static org.junit.Assert.*;

import org.junit.Test;

import solar.service.pack.lang.FilterConfig;

/**
 * The filters a policy builds from its configurations.
 */
public class PackFilterTest {
	@Test
	public void randomFilterDropsItsPercentAndUnknownFiltersAreRefused() {
		FilterConfig fc = new FilterConfig();
		fc.setName("RANDOM");
		fc.addArgument("percent", "30");
		PackPolicy policy = new PackPolicy();
		policy.setWarmFilter(fc);
		PackFilter filter = policy.getWarmFilter();
		PackSession session = new PackSession();
		filter.startSession(session);
		int kept = 0;
		for (int i = 0; i < 10000; i++)
			if (filter.filter(null)) kept++;
		filter.endSession(session);
		assertTrue("kept " + kept, kept > 6700 && kept < 7300);

		fc.setName("LATEST");
		try {
			policy.getWarmFilter();
			fail("unknown filter built");
		} catch (IllegalArgumentException expected) {
		}
	}
}
