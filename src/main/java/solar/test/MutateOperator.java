/*
 * Operator that adds an attribute to each incoming event's list and republishes the event. The
 * attribute's name is picked at random from five fixed strings and its value is "cool place".
 * Queries always return null.
 */
package solar.test;

import java.util.List;
import java.util.Random;

import serp.util.Options;

import solar.api.Attribute;
import solar.api.Event;
import solar.api.Request;
import solar.impl.PlainEvent;
import solar.service.dan.Operator;

/**
 * Mutate an event by appending an random attribute.
 *
 */
public class MutateOperator extends Operator {
    String[] array = new String[] {
	"Google", "Microsoft", "IBM", "Intel", "HP"
    };

    Random _ran;

    public void init(Options opts) {
	// A given seed makes the name choices repeatable; the default seed is the current time.
	long seed = opts.getLongProperty("seed", System.currentTimeMillis());
	_ran = new Random(seed);
    }

    public void handleEvent(Event evt)
	throws Exception {
	List attrs = evt.getAttributes();
	int idx = _ran.nextInt();

	// Remainder, then absolute value: -7 % 5 is -2, which becomes 2, so the index stays within 0
	// to 4.
	idx %= array.length;
	idx = (idx < 0 ? -idx : idx);
	Attribute attr = new Attribute(array[idx], "cool place");
	attrs.add(attr);
	new PlainEvent(attrs);
	publish(evt);
    }

    public Object handleQuery(Request query)
	throws Exception {
	return null;
    }
}
