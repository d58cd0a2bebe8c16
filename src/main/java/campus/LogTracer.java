/*
 * Replays timestamped log lines from a file or standard input at their original pace, handing each
 * to an observer or printing it. Each line must begin with ten digits of seconds, which run
 * compares with the previous stamp to decide how long to wait.
 */
package campus;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import serp.util.Options;

public class LogTracer {

    private BufferedReader _in;
    private TracerObserver _observer;
    private long _clock = 0L, _tstamp = 0L;

    public void setObserver(TracerObserver ob) {
        _observer = ob;
    }

    public void run() throws Exception {
        String line = _in.readLine();

        // use Solar logging time stamp to determine
        // how much to sleep
        while (line!=null) {
            // A line shorter than ten characters or with a non-digit stamp throws and ends the
            // replay.
            long ts = Long.parseLong(line.substring(0,10));

            // first time run
            if (_clock==0L) {
                _clock = ts;
                _tstamp = System.currentTimeMillis();
                processOneLine(line);

            // processing logs on the same second
            // process directly
            } else if (_clock==ts) {
                processOneLine(line);

            // sleep until the new time stamp is due
            } else {
                // Waits the stamp gap minus the time already spent since the last stamp: from 100
                // to 103 with 1200 ms elapsed gives 3000-1200 = 1800 ms. Gaps of 10 ms or less,
                // and earlier stamps, give no sleep.
                long sleep = (ts-_clock)*1000 - (System.currentTimeMillis()-_tstamp);
                if (sleep>10) Thread.sleep(sleep);
                _clock = ts;
                _tstamp = System.currentTimeMillis();
                processOneLine(line);
            }
            line = _in.readLine();
        }
    }

    private final void processOneLine(String line)
        throws Exception {
        if (_observer!=null) _observer.handleMessage(line);
        else System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        Options opts = new Options();
        opts.setFromCmdLine(args);
        LogTracer tracer = new LogTracer(opts);
        tracer.run();
    }

    public LogTracer(Options opts) throws Exception {
        String log = opts.getProperty("log");
        InputStream in = (log==null)?System.in:(new FileInputStream(log));
        _in = new BufferedReader(new InputStreamReader(in),1);
    }

    public static interface TracerObserver {
        public void handleMessage(String line) throws Exception;
    }
}
