package campus.sysnort.trigger;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import serp.util.Options;

import solar.api.Attribute;
import solar.api.Event;
import solar.impl.EventFactory;

/**
 * The conditions of the triggers, at and past their thresholds.
 */
public class TriggerRulesTest {
	/** An event as SysnortSensor makes it from a record. */
	static Event ev(long ts, String type, String ap, String host, String mac, String action) {
		// Attribute names are the ones the triggers read.
		Vector attr = new Vector();
		attr.add(new Attribute("timestamp", Long.toString(ts)));
		attr.add(new Attribute("msgtype", type));
		attr.add(new Attribute("apname", ap));
		attr.add(new Attribute("clienthost", host));
		attr.add(new Attribute("clientmac", mac));
		attr.add(new Attribute("action", action));
		attr.add(new Attribute("note", "[]"));
		return EventFactory.getPlainEvent(attr);
	}

	static Event ev(long ts, String ap, String mac, String action) {
		// The host "h" ends in neither -ap nor -wb, so it counts as a client.
		return ev(ts, "Info", ap, "h", mac, action);
	}

	/** Only a listed card matches; its event is the action object. */
	@Test
	public void missingCardMatchesListedCards() throws Exception {
		MissingCardTrigger t = new MissingCardTrigger();
		Options opts = new Options();
		// Cards are separated by spaces.
		opts.setProperty("cards", "000f34a7efd3 000d655d87b6");
		t.init(opts);
		Event hit = ev(1, "ap", "000d655d87b6", "Associated");
		assertTrue(t.checkCondition(hit));
		assertSame(hit, t.getActionObject());
		// One digit off the listed card does not match.
		assertFalse(t.checkCondition(ev(1, "ap", "000d655d87b7", "Associated")));
	}

	/** The fourth return to a known AP within 60 s of the last association fires. */
	@Test
	public void flickerFiresPastThreeHitsInWindow() throws Exception {
		FlickerTrigger t = new FlickerTrigger();
		t.init(new Options());
		// Gaps of exactly 60 s still fall within the window. The events are a, b, then returns 1–3
		// at 1120–1240.
		String[] aps = {"a", "b", "a", "b", "a"};
		for (int i = 0; i < aps.length; i++)
			assertFalse(t.checkCondition(ev(1000 + 60 * i, aps[i], "m", "Associated")));
		// The fourth return, 60 s after the last, fires.
		assertTrue(t.checkCondition(ev(1300, "b", "m", "Associated")));
		assertEquals("[a, b]", ((FlickerTrigger.ClientState) t.getActionObject())._apset.toString());

		// cleared after firing; a gap of 61 s starts the window again
		for (int i = 0; i < 4; i++)
			assertFalse(t.checkCondition(ev(1310 + 10 * i, aps[i], "m", "Associated")));
		// 1401 is 61 s after 1340, so the window restarts. 1402 is only the first return after
		// that.
		assertFalse(t.checkCondition(ev(1401, "a", "m", "Associated")));
		assertFalse(t.checkCondition(ev(1402, "a", "m", "Associated")));
	}

	/** Warnings, access points, bridges and other actions do not count. */
	@Test
	public void flickerIgnoresOtherRecords() throws Exception {
		FlickerTrigger t = new FlickerTrigger();
		t.init(new Options());
		// Each is repeated six times, more than enough to fire if it counted.
		Event[] evs = {ev(0, "Warning", "a", "h", "m", "Associated"), ev(0, "Info", "a", "x-ap", "m", "Associated"),
			ev(0, "Info", "a", "x-wb", "m", "Associated"), ev(0, "Info", "a", "h", "m", "Reassociated")};
		for (int i = 0; i < evs.length; i++)
			for (int j = 0; j < 6; j++)
				assertFalse(t.checkCondition(evs[i]));
	}

	static HotspotTrigger hotspot(int threshold) throws Exception {
		HotspotTrigger t = new HotspotTrigger();
		Options opts = new Options();
		opts.setProperty("hot_threshold", Integer.toString(threshold));
		// Plotting needs more than 30 s between events. hotspotCountsMovesAndLeaves stamps
		// everything 0, so it never plots.
		opts.setProperty("plot_rate", "30");
		t.init(opts);
		return t;
	}

	/** A reassociation moves the client; a disassociation takes it off; others change nothing. */
	@Test
	public void hotspotCountsMovesAndLeaves() throws Exception {
		HotspotTrigger t = hotspot(2);
		String[] macs = {"m1", "m2", "m3"};
		for (int i = 0; i < macs.length; i++) t.checkCondition(ev(0, "x", macs[i], "Associated"));
		assertFalse(t.checkCondition(ev(0, "y", "m1", "Reassociated")));
		// Fires once an AP's count passes the threshold: 3 > 2 at x. The action object starts with
		// the count and the AP.
		assertTrue(t.checkCondition(ev(0, "x", "m4", "Associated")));
		assertEquals("3 x", ((String) t.getActionObject()).substring(0, 3));

		assertFalse(t.checkCondition(ev(0, "x", "m2", "Disassociating")));
		assertTrue(t.checkCondition(ev(0, "x", "m2", "Associated")));
		// an unknown client's leaving, and a client's second leaving, count nothing
		t.checkCondition(ev(0, "x", "m9", "Disassociating"));
		t.checkCondition(ev(0, "x", "m2", "Disassociating"));
		t.checkCondition(ev(0, "x", "m2", "Disassociating"));
		assertTrue(t.checkCondition(ev(0, "x", "m5", "Associated")));
		assertEquals("3 x", ((String) t.getActionObject()).substring(0, 3));
	}

	/** The first event starts the plot clock; an event past plot_rate seconds later plots. */
	@Test
	public void hotspotPlotsPastPlotRate() throws Exception {
		HotspotTrigger t = hotspot(10);
		// The first event at 100 starts the clock. 130 is exactly 30 s later, so no plot.
		assertFalse(t.checkCondition(ev(100, "x", "m1", "Associated")));
		assertFalse(t.checkCondition(ev(130, "x", "m1", "Disassociating")));
		// 31 s past the start, it plots. The result is true with no action object.
		assertTrue(t.checkCondition(ev(131, "x", "m2", "Other")));
		assertNull(t.getActionObject());
		// The clock restarted at 131, so 161 is not past 30 s.
		assertFalse(t.checkCondition(ev(161, "x", "m2", "Other")));
	}
}
