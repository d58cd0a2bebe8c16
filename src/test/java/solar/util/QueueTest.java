package solar.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueueTest {

	/** A blocked dequeue gets the item another thread enqueues later. */
	@Test
	public void syncDequeueBlocksUntilEnqueue() throws Exception {
		final Queue q = QueueFactory.makeSyncQueue();
		Thread producer = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				q.enqueue("x");
			}
		};
		producer.start();
		assertEquals("x", q.dequeue());
		assertEquals(0, q.size());
		producer.join();
	}

	/** A timed dequeue on an empty queue waits its timeout and gives null; dequeueAll gives null too. */
	@Test
	public void syncTimedDequeueAndDequeueAll() throws Exception {
		Queue q = QueueFactory.makeSyncQueue();
		long t0 = System.currentTimeMillis();
		assertNull(q.dequeue(200));
		assertTrue(System.currentTimeMillis() - t0 >= 150);
		assertNull(q.dequeueAll());

		q.enqueue("a");
		q.enqueueAll(new Object[] {"b", "c"});
		assertEquals("a", q.dequeue(10));
		assertArrayEquals(new Object[] {"b", "c"}, q.dequeueAll());
		assertEquals(0, q.size());
	}

	/** The unsynchronized queue never waits: empty gives null at once, items come in order. */
	@Test
	public void unsyncNeverBlocks() throws Exception {
		Queue q = QueueFactory.makeUnsyncQueue();
		assertNull(q.dequeue());
		assertNull(q.dequeueAll());
		q.enqueueAll(new Object[] {"a", "b"});
		q.enqueue("c");
		assertEquals("a", q.dequeue());
		assertArrayEquals(new Object[] {"b", "c"}, q.dequeueAll());
		assertNull(q.dequeue(1000));
	}
}
