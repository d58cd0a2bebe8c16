package solar.util;

import javax.xml.parsers.SAXParserFactory;

/**
 * XML util methods
 */
public class XmlUtil {

	/**
	 * A SAX parser factory that keeps external entities out of what it parses.
	 */
	public static SAXParserFactory newSAXParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Turning off both kinds of external entity stops a parsed document from pulling in
		// outside content.
		try {
			factory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features; use its defaults
		}
		return factory;
	}
}
