package solar.util;

import java.io.File;

/**
 * Implementation of native system commands in java.
 */
public class SystemUtil {

	///////////////////////
	// System methods
	///////////////////////

	/**
	 * Call command line
	 */
	public static Process command( String cmd, String[] envp, File dir ) throws Exception {
		// Runs through /bin/sh -c so pipes and redirection work; this needs a POSIX shell.
		String[] tokenizedCom = { "/bin/sh", "-c",  cmd };
		// Null envp inherits the environment and a null dir uses the working directory.
		return Runtime.getRuntime().exec( tokenizedCom, envp, dir );
	}

	/**
	 * Call command line
	 */
	public static Process command( String cmd, String dir ) throws Exception {
		return command( cmd, null, new File(dir) );
	}

	/**
	 * Call command line
	 */
	public static Process command( String cmd ) throws Exception {
		return command( cmd, null, null );
	}

}
