package solar.service.pack;

import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;

import solar.api.Event;
import solar.service.pack.lang.FilterConfig;

/**
 * A filter that decides, event by event, which buffered events a pack keeps.
 * It is built from a {@link FilterConfig}; the filter it knows is
 * <code>RANDOM</code>, which drops each event with the chance given by its
 * argument <code>percent</code>. Without a configuration it keeps every
 * event.
 */
public class PackFilter {
    /**
     * Name of the random filter.
     */
    public static final String RANDOM = "RANDOM";

    /**
     * One generator for all filters, so that filters built together draw
     * apart.
     */
    protected static Uniform _unigen =
	new Uniform(new MersenneTwister(new java.util.Date()));

    protected FilterConfig _config;
    protected double _percent;

    /**
     * Start a packing run.
     */
    public void startSession(PackSession session) {
    }

    /**
     * Whether to keep the event.
     */
    public boolean filter(Event evt) {
	// Without a configuration the filter draws nothing and keeps every event.
	if (_config == null) {
	    return true;
	}
	// Every filter shares one generator, so draws on it are taken one at a time.
	synchronized(_unigen) {
	    // Keeps an event when a draw from 0 to 100 is at least percent. With percent 30, about 70%
	    // are kept; 0 keeps all, and 100 keeps about none.
	    return (_unigen.nextDoubleFromTo(0, 100) >= _percent);
	}
    }

    /**
     * End a packing run.
     */
    public void endSession(PackSession session) {
    }

    /**
     * The filter of a configuration, or one that keeps every event if config
     * is null.
     *
     * @throws IllegalArgumentException if the filter's name is unknown.
     */
    public PackFilter(FilterConfig config) {
	_config = config;
	if (config == null) {
	    return;
	}
	// Only RANDOM is accepted. Any other name fails here, which is each time a PackPolicy getter
	// is called.
	if (!RANDOM.equals(config.getName())) {
	    throw new IllegalArgumentException("Unknown pack filter " +
					       config.getName());
	}
	// A percent that is not a number makes the constructor throw.
	_percent = Double.parseDouble(config.getArgument("percent"));
    }
}
