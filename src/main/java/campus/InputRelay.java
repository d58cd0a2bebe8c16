package campus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import serp.util.Options;

/**
 * Accepts a single client on the configured port, default 10459, and forwards stdin to it line by
 * line.
 */
public class InputRelay {

    public static void main(String[] args) throws Exception {
        Options opts = new Options();
        opts.setFromCmdLine(args);
        // A buffer size of 1 leaves piped input in the stream for as long as possible.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in),1);
        int port = opts.getIntProperty("port",10459);
        ServerSocket server = new ServerSocket(port);
        Socket client = server.accept();
        PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream()));
        String line = in.readLine();
        while (line!=null) {
            out.println(line);
            // Flushing after each line lets the client see every line as soon as it arrives;
            // once the client has gone, the write fails and the relay stops.
            out.flush();
            if (out.checkError()) break;
            line = in.readLine();
        }
        in.close();
        out.close();
    }
}
