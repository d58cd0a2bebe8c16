package solar.module.cache;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class RefreshableCacheTest {
	@Test
	public void expiredObjectsLeaveAndListenersAreTold() throws Exception {
		RefreshableCache cache = new RefreshableCache(2, 100L);
		final Vector expired = new Vector();
		cache.addListener(new Cache.CacheListener() {
			public void notifyObjectExpired(CachedObject co) {
				expired.add(co.getObjectId());
			}
		});
		cache.addObject("a", "A");
		cache.addObject("b", "B");
		try {
			cache.addObject("c", "C");
			fail("cache full");
		} catch (CacheException expected) {
		}
		Thread.sleep(150);
		cache.addObject("b", "B2");	// refreshed
		cache.run();
		assertEquals(1, expired.size());
		assertEquals("a", expired.get(0));
		assertNull(cache.getObject("a"));
		assertEquals("B2", cache.getObject("b"));
		assertEquals(1, cache.getObjectIds().size());
	}
}
