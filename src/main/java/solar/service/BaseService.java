package solar.service;

import org.apache.log4j.Logger;

import solar.api.Event;
import solar.api.Request;
import solar.service.dispatch.DispatchUnit;

/**
 * The base of services: its name, its manager and its inited state.
 */
public abstract class BaseService implements Service {
	private static Logger _baseLog = Logger.getLogger(BaseService.class);

	protected String _name;
	protected ServiceManager _serviceManager;
	protected boolean _inited = false;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public ServiceManager getServiceManager() {
		return _serviceManager;
	}

	public void setServiceManager(ServiceManager manager) {
		_serviceManager = manager;
	}

	/**
	 * Nothing to set up by default.
	 */
	public void init() throws ServiceException {
	}

	/**
	 * Marks the service as inited.
	 */
	public void initDependents() throws ServiceException {
		// An override that skips this leaves the service uninited, and then assertInited throws.
		setInited(true);
	}

	/**
	 * Set whether the service is inited.
	 */
	public void setInited(boolean inited) {
		_inited = inited;
	}

	/**
	 * Throws IllegalStateException unless the service is inited.
	 */
	public void assertInited() {
		if (!_inited)
			throw new IllegalStateException("Service " + _name + " is not inited.");
	}

	/**
	 * The service named by this service's config key configKey, or by
	 * defaultName when the key is not set.
	 *
	 * @throws ServiceException if the manager has no such service.
	 */
	public Service getDependentService(String configKey, String defaultName)
		throws ServiceException {
		// The key is read from this service's own section: for service svc and key k, that is
		// option svc.k.
		String name = _serviceManager.getServiceConfig(_name)
			.getProperty(configKey, defaultName);
		// With the key unset and a null default, there is no dependency, and null is returned
		// rather than an exception.
		if (name == null) return null;
		Service ret = _serviceManager.getService(name);
		// The named service must exist. It may not be inited yet, since services become inited in
		// start order.
		if (ret == null)
			throw new ServiceException("Service " + _name + " needs service " + name + ".");
		return ret;
	}

	/**
	 * No requests are served by default.
	 */
	public Object handleRequest(Request req) throws Exception {
		throw new UnsupportedOperationException("Service " + _name + " handles no request.");
	}

	/**
	 * Events are dropped by default.
	 */
	public void handleEvent(Event evt) throws Exception {
		_baseLog.warn("Service " + _name + " drops event " + evt);
	}

	/**
	 * Hands the event in the unit to handleEvent.
	 */
	public void handleDispatchUnit(DispatchUnit dunit) throws Exception {
		// This assumes the unit carries an Event; any other Adu throws ClassCastException.
		handleEvent((Event) dunit.getAdu());
	}
}
