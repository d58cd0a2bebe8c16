package solar.service.pack;

import java.io.Serializable;

import solar.service.pack.lang.FilterConfig;

/**
 * A subscriber's packing policy: the configurations of its cool, warm and
 * hot filters. Each getter builds a new filter from its configuration.
 */
public class PackPolicy implements Serializable {
    protected FilterConfig _cool;
    protected FilterConfig _warm;
    protected FilterConfig _hot;

    /**
     * Set the cool filter's configuration.
     */
    public void setCoolFilter(FilterConfig config) {
	// A null configuration gives a filter that keeps every event.
	_cool = config;
    }

    /**
     * Set the warm filter's configuration.
     */
    public void setWarmFilter(FilterConfig config) {
	_warm = config;
    }

    /**
     * Set the hot filter's configuration.
     */
    public void setHotFilter(FilterConfig config) {
	_hot = config;
    }

    /**
     * A cool filter.
     */
    public PackFilter getCoolFilter() {
	// Each call returns a new filter, so no filter state is shared. A bad configuration fails
	// here, not in the setter.
	return new PackFilter(_cool);
    }

    /**
     * A warm filter.
     */
    public PackFilter getWarmFilter() {
	return new PackFilter(_warm);
    }

    /**
     * A hot filter.
     */
    public PackFilter getHotFilter() {
	return new PackFilter(_hot);
    }
}
