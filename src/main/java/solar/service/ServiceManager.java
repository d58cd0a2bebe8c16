package solar.service;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import serp.util.Options;

/**
 * Creates, configures and starts the services that its options name.
 * <p>
 * The options list the services under <code>services</code> (names
 * separated by commas or blanks, in start order); <code>NAME.class</code>
 * gives the class of service NAME, and every other <code>NAME.KEY</code> is
 * the key KEY of its own config section.
 */
public class ServiceManager {
	private static Logger _log = Logger.getLogger(ServiceManager.class);

	protected Options _opts = new Options();
	protected Hashtable _services = new Hashtable();
	protected List _names = new Vector();

	/**
	 * Create the services the options name, init each of them, then init
	 * their dependents.
	 */
	public void init(Options opts) throws ServiceException {
		// The options are kept so that getServiceConfig can read the sections later.
		_opts = opts;
		// With no services option there are no tokens, so no service starts. Commas, blanks and
		// tabs all separate names.
		StringTokenizer st = new StringTokenizer(opts.getProperty("services", ""), ", \t");
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			String cls = opts.getProperty(name + ".class");
			if (cls == null)
				throw new ServiceException("No class given for service " + name + ".");
			try {
				// The class name is trimmed, and the class needs a public no-argument constructor.
				Service service = (Service) Class.forName(cls.trim()).newInstance();
				service.setName(name);
				service.setServiceManager(this);
				// A name listed twice replaces its first instance in the table but stays twice in
				// _names, so it is inited twice.
				_services.put(name, service);
				_names.add(name);
			} catch (Exception ex) {
				// One failing service stops the whole start, and none of the services made before
				// it is inited.
				throw new ServiceException("Fail to create service " + name + ".", ex);
			}
		}

		// Every init finishes before any initDependents, so a service can look up any other in
		// initDependents, whatever the order.
		Iterator itr = _names.iterator();
		while (itr.hasNext()) getService((String) itr.next()).init();
		itr = _names.iterator();
		while (itr.hasNext()) {
			Service service = getService((String) itr.next());
			service.initDependents();
			_log.info("started service " + service.getName() + " ("
				+ service.getClass().getName() + ")");
		}
	}

	/**
	 * The service of the given name, or null.
	 */
	public Service getService(String name) {
		return (Service) _services.get(name);
	}

	/**
	 * The services, in start order.
	 */
	public List getServices() {
		List ret = new Vector();
		Iterator itr = _names.iterator();
		while (itr.hasNext()) ret.add(_services.get(itr.next()));
		return ret;
	}

	/**
	 * The config section of the named service: its keys without the
	 * "NAME." prefix.
	 */
	public Options getServiceConfig(String name) {
		Options ret = new Options();
		String prefix = name + ".";
		Enumeration keys = _opts.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// The prefix includes the dot, so service a does not take the keys of service ab.
			if (key.startsWith(prefix))
				ret.setProperty(key.substring(prefix.length()), _opts.getProperty(key));
		}
		return ret;
	}
}
