/*
 * Publishes a test stream of plain events through a pub-sub client. main builds Options from the
 * command line and an optional config file, then connects a PubSubClient to a rendezvous host and
 * port. It hands that client to run, which registers this object as a publisher and emits one
 * event per second with no end.
 */
package solar.test;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Random;

import serp.util.Options;
import serp.util.TypedProperties;

import solar.api.Event;
import solar.api.Id;
import solar.impl.EventFactory;
import solar.service.pubsub.Publisher;
import solar.service.pubsub.client.PubSubClient;

/**
 * Sends data to Scribe
 */
public class ScribeSender implements Publisher {
  /**
   * Seeded with the start time, so each run yields a different sequence of values.
   */
  protected Random _random = new Random(System.currentTimeMillis());

  //////////////
  // Publisher
  //////////////

  public void run( PubSubClient client, Options opts ) throws Exception {
    Id pubid = new Id ( opts.getProperty( "pubid", "pubsub-pub" ) );
		// Registration must come before publish, which sends events under this same id.
		client.addPublisher( pubid, this );

    // Publish some events
    int cnt = 0;
    // The loop has no exit; run returns only by an exception, such as an interrupted sleep or a
    // failed publish.
    while ( true ) {
      // For example, the first event reads "[tstamp=<millis>, counter=0, value=437]"; counter
      // grows by one per event and value lies in 0..999.
      String content = 
        "[tstamp=" + Long.toString( System.currentTimeMillis() )
        + ", counter=" + Integer.toString( cnt++ )
        + ", value=" + Integer.toString( _random.nextInt(1000) ) + "]";
      Event evt = EventFactory.getPlainEvent( content );
      client.publish(pubid, evt);
      Thread.sleep( 1000 ); // 1 per sec
    }
	}

	///////////////////
	// Main test
	///////////////////

	public static void main( String[] args ) throws Exception {
		Options opts = new Options();
		opts.setFromCmdLine(args);
		// Possibly read from cfg file
		String cfg = opts.getProperty("cfg");
		if (cfg != null) {
			FileInputStream in = new FileInputStream(cfg);
			opts.load(in);
			in.close();
			// Applying the arguments again after loading the file lets command-line values
			// override the file's values.
			opts.setFromCmdLine(args);
		}
    // Connect to the rendezvous node
    String host = opts.getProperty( "host", "localhost" );
    int port = opts.getIntProperty( "port", 5470 );
		PubSubClient client = new PubSubClient(host, port, opts);
    
    // Start the publisher
		(new ScribeSender()).run(client, opts);
	}
}
