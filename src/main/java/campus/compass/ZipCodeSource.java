/*
 * Converts between a city/state pair and a zip code by filling in and submitting a form on a
 * remote web page with HttpUnit, then scraping the returned HTML line by line. It also maps US
 * state names to two-letter abbreviations. Every lookup is cached in both directions in two static
 * tables keyed by the "city|state" string and by the zip, so a result found by either lookup
 * serves later calls of the other without a web request. The public methods are static
 * synchronized and share one class-wide lock; getCity and getState re-enter it through getRegion.
 * The state table is built lazily on the first call that needs it.
 */
package campus.compass;

import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;

public class ZipCodeSource
{
	// state name to abbr mapping
	public static Hashtable _state = null;
	
	// cache
	protected static Hashtable _region = new Hashtable();
	/**
	 * _region maps a "city|state" key to a zip and _zipcode maps it back; both are written
	 * together after each successful web lookup and nothing is ever removed.
	 */
	protected static Hashtable _zipcode = new Hashtable();

	// convert city/state to zipcode
	public synchronized static String getZipCode(String city, String state)
		throws Exception
	{
		// The key is built from the exact strings passed in, so a different spelling or case of
		// the same place misses the cache and goes to the web.
		String region = encodeRegion(city, state);
		String ret = (String)_region.get(region);
		if(ret != null)
			return ret;
		
		String zipSearch = "http://www.cedar.buffalo.edu/AdServ/zip-search.html";

		// create a client connection
		WebConversation wc = new WebConversation();

		WebResponse wp = wc.getResponse(zipSearch);
		WebForm form = wp.getFormWithName("ctystzip");
		// City and state go into the form's single field, joined by one space.
		form.setParameter("ctystzip", city + " " + state);
		wp = form.submit();		
		BufferedReader in = new BufferedReader(new InputStreamReader(wp.getInputStream()));
		// Each line is checked and ret is overwritten on every match, so the last line containing
		// "city name" decides the result.
		for(String line = in.readLine(); line != null; line = in.readLine()) {
			if(line.indexOf("city name") != -1) {
				int p1 = line.indexOf("<BR><BR>");
				int p2 = line.indexOf(" ", p1);
				// The zip is the text after the first "<BR><BR>" (8 characters) up to the next
				// space; for a line ending "city name<BR><BR>03755 HANOVER" this gives "03755".
				ret = line.substring(p1+8, p2).trim();
			}
		}
		in.close();
		// No matching line leaves ret null, so the call fails and nothing is cached.
		if(ret == null)
			throw new Exception("City/State not found.");

		_region.put(region, ret);
		_zipcode.put(ret, region);
		return ret;
	}

	// convert zipcode to city/state
	public synchronized static String getRegion(String zipcode)
		throws Exception
	{
		String city = null;
		String state = null;
		String region = null;

		// A hit returns the encoded "city|state" key, which getCity and getState split apart.
		region = (String)_zipcode.get(zipcode);
		if(region != null)
			return region;

		String zipSearch = "http://www.cedar.buffalo.edu/AdServ/zip-search.html";

		// create a client connection
		WebConversation wc = new WebConversation();

		WebResponse wp = wc.getResponse(zipSearch);
		WebForm form = wp.getFormWithName("ctystzip");
		form.setParameter("ctystzip", zipcode);
		wp = form.submit();		
		BufferedReader in = new BufferedReader(new InputStreamReader(wp.getInputStream()));
		for(String line = in.readLine(); line != null; line = in.readLine()) {
			if(line.indexOf("city name") != -1) {
				int p1 = line.indexOf("----<BR>");
				int p2 = line.indexOf("<BR>", p1+8);
				// Takes the text between "----<BR>" and the next "<BR>", dropping its last
				// character, and splits it on runs of spaces.
				String[] fd = line.substring(p1 + 8, p2-1).split("[ ]+");
				int len = fd.length - 3;
				city = "";
				// The city is every field before the fourth from the end, which is the state; for
				// fields WHITE, RIVER, JUNCTION, VT plus three more, len is 4, the loop joins
				// fields 0 to 2 and state is fd[3].
				for(int i=0; i<len-1; i++)
					city += fd[i] + " ";
				city = city.trim();
				state = fd[fd.length-4];
			}
		}
		in.close();
		if(city == null)
			throw new Exception("Zip code not found.");

		// The key is built from the scraped text, so it can differ from a key a getZipCode caller
		// built for the same place; the zip then appears under both keys in _region.
		region = encodeRegion(city, state);
		_zipcode.put(zipcode, region);
		_region.put(region, zipcode);
		return region;
	} 

	public synchronized static String getCity(String zipcode)
		throws Exception
	{
		return decodeCity(getRegion(zipcode));
	}

	public synchronized static String getState(String zipcode)
		throws Exception
	{
		return decodeState(getRegion(zipcode));
	}

	private final static String encodeRegion(String city, String state)
	{
		return city + "|" + state;
	}

	private final static String decodeCity(String region)
	{
		// Splits at the first "|": the city is the text before it and decodeState returns the text
		// after it.
		int p = region.indexOf("|");
		return region.substring(0, p);
	}

	private final static String decodeState(String region)
	{
		int p = region.indexOf("|");
		return region.substring(p+1);
	}

	// get state name from abbr
	public synchronized static String getStateName(String abbr)
	{
		if(abbr == null)
			throw new IllegalArgumentException("Null argument specified.");

		if(_state == null)
			initStateMapping();
		
		String ret = null; 
		// Finds the name by a linear scan of the values; an unknown or differently cased
		// abbreviation returns null.
		Iterator itr = _state.keySet().iterator();
		while(itr.hasNext()) { 
			ret = (String)itr.next();
			if(abbr.equals(_state.get(ret))) {
				return ret;
			}
		}
		
		return null;
	}	

	// get state abbr
	public synchronized static String getStateAbbr(String name)
	{
		if(name == null)
			throw new IllegalArgumentException("Null argument specified.");

		if(_state == null)
			initStateMapping();

		// Exact, case-sensitive match on the full name; unknown names return null.
		return (String)_state.get(name);
	}

	// init state name/abbr map
	private final static synchronized void initStateMapping()
	{
		// Holds exactly the 50 states, one entry per state.
		_state = new java.util.Hashtable();
		_state.put("Alabama", "AL");
		_state.put("Alaska", "AK");
		_state.put("Arizona", "AZ");
		_state.put("Arkansas", "AR");
		_state.put("California", "CA");
		_state.put("Colorado", "CO");
		_state.put("Connecticut", "CT");
		_state.put("Delaware", "DE");
		_state.put("Florida", "FL");
		_state.put("Georgia", "GA");
		_state.put("Hawaii", "HI");
		_state.put("Idaho", "ID");
		_state.put("Illinois", "IL");
		_state.put("Indiana", "IN");
		_state.put("Iowa", "IA");
		_state.put("Kansas", "KS");
		_state.put("Kentucky", "KY");
		_state.put("Louisiana", "LA");
		_state.put("Maine", "ME");
		_state.put("Maryland", "MD");
		_state.put("Massachusetts", "MA");
		_state.put("Michigan", "MI");
		_state.put("Minnesota", "MN");
		_state.put("Mississippi", "MS");
		_state.put("Missouri", "MO");
		_state.put("Montana", "MT");
		_state.put("Nebraska", "NE");
		_state.put("Nevada", "NV");
		_state.put("New Hampshire", "NH");
		_state.put("New Jersey", "NJ");
		_state.put("New Mexico", "NM");
		_state.put("New York", "NY");
		_state.put("North Carolina", "NC");
		_state.put("North Dakota", "ND");
		_state.put("Ohio", "OH");
		_state.put("Oklahoma", "OK");
		_state.put("Oregon", "OR");
		_state.put("Pennsylvania", "PA");
		_state.put("Rhode Island", "RI");
		_state.put("South Carolina", "SC");
		_state.put("South Dakota", "SD");
		_state.put("Tennessee", "TN");
		_state.put("Texas", "TX");
		_state.put("Utah", "UT");
		_state.put("Vermont", "VT");
		_state.put("Virginia", "VA");
		_state.put("Washington", "WA");
		_state.put("West Virginia", "WV");
		_state.put("Wisconsin", "WI");
		_state.put("Wyoming", "WY");
	}
	
	public static void main(String[] args) throws Exception
	{
		// Looks up a zip by city and state, then a city and state by zip, printing each result.
		System.out.println(ZipCodeSource.getZipCode("Hanover", "New Hampshire"));
		System.out.println(ZipCodeSource.getCity("03766"));
		System.out.println(ZipCodeSource.getState("03766"));
	}

}
