package solar.service;

import solar.api.Event;
import solar.api.Request;
import solar.service.dispatch.DispatchUnit;

/**
 * A service hosted by a ServiceManager. The manager names it, calls init()
 * on every service, then initDependents() on every service, so that a
 * service may look up the others in initDependents().
 */
public interface Service {
	/**
	 * The name the manager gave this service.
	 */
	public String getName();

	/**
	 * Set the name of this service.
	 */
	public void setName(String name);

	/**
	 * The manager that hosts this service.
	 */
	public ServiceManager getServiceManager();

	/**
	 * Set the manager that hosts this service.
	 */
	public void setServiceManager(ServiceManager manager);

	/**
	 * Read the configuration and set up this service alone.
	 */
	public void init() throws ServiceException;

	/**
	 * Look up the services this one depends on; the service is then inited.
	 */
	public void initDependents() throws ServiceException;

	/**
	 * Handle a request, as sent by RPC; the reply is returned.
	 */
	public Object handleRequest(Request req) throws Exception;

	/**
	 * Handle an event addressed to this service.
	 */
	public void handleEvent(Event evt) throws Exception;

	/**
	 * Handle what dispatch received for this service.
	 */
	public void handleDispatchUnit(DispatchUnit dunit) throws Exception;
}
