package org.sellelia.muffin;

import java.net.InetAddress;

import org.sellelia.util.ThreadPool;

/**
 * This class is an interface between Compass and Muffin, which is an HTTP proxy.
 *
 */
public class CompassMain {
    public CompassMain(serp.util.Options opts) {
        try {
            // Sets Main.host, falling back to the loopback address when the local name cannot be
            // resolved.
            Main.host = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            Main.host = "127.0.0.1";
        }

        // The user directory is checked and configurations scanned before default.conf is chosen,
        // so the choice is made from the scanned set.
        Main.configs = new Configuration();
        Main.configs.checkUserDirectory();
        Main.configs.scan();

        String defaultConfig = "default.conf";
        Main.configs.setDefault(defaultConfig);
        Main.configs.setCurrent(defaultConfig);

        String defaultProps = "muffin.props";
        Main.options = new Options(defaultProps);
        // The GUI is disabled unless "nogui" is set to false
        Main.options.putBoolean("muffin.noWindow", opts.getBooleanProperty("nogui", true));

        // Options are synced before Main starts, so it reads the noWindow value set above.
        Main.options.sync();
        Main.pool   = new ThreadPool("Muffin Threads");

        // Main is built on its own thread so this constructor returns without waiting for the
        // proxy.
        new Thread(new Runnable() {
                public final void run() { new Main(); }
            }).start();
    }

    public void enableFilter(String filter) {
        // e.g. "org.sellelia.muffin.filter.GifFilter",
        Main.getFilterManager().enable(filter);
    }
}
