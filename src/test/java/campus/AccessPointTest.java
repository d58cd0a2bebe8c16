package campus;

import static org.junit.Assert.*;

import org.junit.Test;

public class AccessPointTest {

	/** "-wb", digits before "-ap" and one trailing dash are dropped from the name. */
	@Test
	public void buildingCode() {
		assertEquals("baker", AccessPoint.getBuildingCode("baker11-ap"));
		assertEquals("olin", AccessPoint.getBuildingCode("olin-wb"));
		// "olin-2-ap" loses "-ap", then "2", then the trailing dash.
		assertEquals("olin", AccessPoint.getBuildingCode("olin-2-ap"));
		assertEquals("st-west", AccessPoint.getBuildingCode("st-west-ap"));
		// With no "-ap" suffix, the trailing digit stays.
		assertEquals("gym2", AccessPoint.getBuildingCode("gym2"));
	}
}
