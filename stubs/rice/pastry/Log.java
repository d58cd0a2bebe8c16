/*
 * Stand-in for rice.pastry.Log of the overlay library that no registry
 * serves: the overlay's debug verbosity.
 */
package rice.pastry;

/**
 * The verbosity of the overlay's debug output.
 */
public class Log {

	private static int _verbosity = 0;

	/**
	 * Reads the verbosity from the arguments: "-verbose" prints everything.
	 */
	public static void init(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-verbose")) {
				_verbosity = Integer.MAX_VALUE;
			}
		}
	}

	/**
	 * Whether output of the given level is printed.
	 */
	public static boolean ifp(int level) {
		return level <= _verbosity;
	}
}
