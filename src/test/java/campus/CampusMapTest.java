package campus;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CampusMapTest {

	/**
	 * The shipped map files: "?" is no value and a building with no address
	 * is placed in Hanover; an AP's layout and configuration lines merge;
	 * configuration lines with no AP name are skipped.
	 */
	@Test
	public void loadsTheMapFiles() throws Exception {
		// Reads the map files from the source tree, so the test must run from the project root.
		CampusMap map = new CampusMap("src/main/java/campus");
		Building baker = map.getBuildingByAp("baker11-ap");
		assertEquals("Baker Library", baker.getName());
		assertNull(baker.getUrl());
		assertEquals("Hanover NH US 03755 90", baker.getCity() + " " + baker.getState() + " "
			+ baker.getCountry() + " " + baker.getZipCode() + " " + baker.getCertainty());
		Building hopkins = map.getBuildingByAp("hopkins-wb1-ap");
		assertEquals("1 Main Street 95", hopkins.getStreet() + " " + hopkins.getCertainty());

		// _accesspoints is read directly, so this test must stay in package campus.
		AccessPoint ap = (AccessPoint) map._accesspoints.get("baker12-ap");
		assertEquals(2, ap.getFloor());
		assertEquals(3.5, ap.getZ(), 0);
		assertEquals("baker 6 127.0.0.12", ap.getBuilding() + " " + ap.getChannel() + " " + ap.getIpAddress());
		// The shipped files hold exactly four APs.
		assertEquals(4, map._accesspoints.size());
	}

	/** An empty line in any of the map files is skipped. */
	@Test
	public void skipsEmptyLines() throws Exception {
		File dir = new File("target/campusmap");
		dir.mkdirs();
		String[] names = {CampusMap.BUILDINGS, CampusMap.APLOCATE, CampusMap.APCONFIG};
		for (int i = 0; i < names.length; i++) {
			byte[] data = Files.readAllBytes(new File("src/main/java/campus", names[i]).toPath());
			// Each copy gets one extra newline, so every file ends with an empty line.
			Files.write(new File(dir, names[i]).toPath(), (new String(data) + "\n").getBytes());
		}
		CampusMap map = new CampusMap(dir.getPath());
		assertEquals(4, map._accesspoints.size());
		assertEquals("Baker Library", map.getBuildingByAp("baker11-ap").getName());
	}

	/** A location with no certainty reads back from its log string. */
	@Test
	public void locationLogString() {
		// Certainty 0 must survive the round trip through the log string.
		Location loc = Location.parseLogString(new Location("1 Main Street", "Hanover", "NH", "US", "03755", 0).toLogString());
		assertEquals("Hanover 03755 0", loc.getCity() + " " + loc.getZipCode() + " " + loc.getCertainty());
	}
}
