package solar.service.pack.lang;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The configuration of a pack filter: its name and its named arguments.
 */
public class FilterConfig implements Serializable {
    protected String _name;
    /**
     * A Hashtable refuses null keys and values, so an argument needs both a name and a value. A
     * repeated name replaces the earlier value.
     */
    protected Hashtable _arguments = new Hashtable();

    /**
     * Set the filter's name.
     */
    public void setName(String name) {
	_name = name;
    }

    /**
     * The filter's name.
     */
    public String getName() {
	return _name;
    }

    /**
     * Add a named argument.
     */
    public void addArgument(String key, String value) {
	_arguments.put(key, value);
    }

    /**
     * The value of a named argument, or null.
     */
    public String getArgument(String key) {
	return (String)_arguments.get(key);
    }
}
