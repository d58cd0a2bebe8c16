package solar;

import java.io.FileInputStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import serp.util.Options;

import solar.service.SolarServices;

/**
 * The Solar server: starts the services its options name (see
 * solar.service.ServiceManager) in this process's SolarServices.
 * <p>
 * Options: <code>-cfg FILE</code> a properties file of options (the command
 * line overrides it); <code>-debug true</code> logs at DEBUG rather than
 * INFO; <code>-logfile FILE</code> logs to FILE rather than the console.
 */
public class Planet {
	private static Logger _log = Logger.getLogger(Planet.class);

	/**
	 * Give log an appender and a level from the options: the file of
	 * <code>logfile</code> or the console, DEBUG if <code>debug</code> is
	 * true, else INFO.
	 */
	public static void configLogger(Logger log, Options opts) throws Exception {
		PatternLayout layout = new PatternLayout("%d{HH:mm:ss,SSS} %-5p %c{1} - %m%n");
		String file = opts.getProperty("logfile");
		if (file == null) {
			// Each call adds an appender, so configuring one logger twice logs every line twice.
			log.addAppender(new ConsoleAppender(layout));
		} else {
			log.addAppender(new FileAppender(layout, file));
		}
		// A missing debug option counts as false, which means INFO.
		log.setLevel(opts.getBooleanProperty("debug", false) ? Level.DEBUG : Level.INFO);
	}

	/**
	 * Entry point.
	 */
	public static void main(String[] args) throws Exception {
		Options opts = new Options();
		// The command line is read first only to learn -cfg.
		opts.setFromCmdLine(args);

		// Allow for the specified config name.
		String cfg = opts.getProperty("cfg");
		if (cfg != null) {
			opts.load(new FileInputStream(cfg));
			// The command line is read again after the file so that its values override the
			// file's.
			opts.setFromCmdLine(args);
		}

		configLogger(Logger.getRootLogger(), opts);
		// Services start in this thread, so a ServiceException ends main before the started
		// message.
		SolarServices.getInstance().init(opts);
		_log.info("Planet started.");
	}
}
