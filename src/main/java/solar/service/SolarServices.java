package solar.service;

/**
 * Holds the process-wide ServiceManager.
 */
public class SolarServices {
	/**
	 * Made when the class loads; Planet.main inits it with its options.
	 */
	private static ServiceManager _instance = new ServiceManager();

	/**
	 * The process-wide ServiceManager.
	 */
	public static ServiceManager getInstance() {
		return _instance;
	}

	private SolarServices() {
	}
}
