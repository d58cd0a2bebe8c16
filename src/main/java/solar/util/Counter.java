package solar.util;

/**
 * An efficient counter that can be incremented and decremented.
 * An kind of incrementable integer.
 */
public class Counter {
	/**
	 * Plain int with no synchronization; plus and minus wrap silently on overflow.
	 */
	protected int _counter;

	/**
	 * Add a value to the counter.
	 * 
	 * @return the total value of the counter
	 */
	public int plus( int delta ) {
		_counter += delta;
		return _counter;
	}

	/**
	 * Subtract a value from the counter.
	 * 
	 * @return the total value of the counter
	 */
	public int minus( int delta ) {
		_counter -= delta;
		return _counter;
	}

	/**
	 * Increment the counter. ++ behind.
	 * 
	 * @return the value of the counter before incrementing
	 */
	public int pplus() {
		// Post-increment: a counter at 5 returns 5 and then holds 6.
		return _counter++;
	}

	/**
	 * Decrement the counter. -- behind.
	 * 
	 * @return the value of the counter before decrementing
	 */
	public int mminus() {
		// Post-decrement: a counter at 5 returns 5 and then holds 4.
		return _counter--;
	}

	/**
	 * Access the total value of the counter.
	 * 
	 * @return the total value of the counter
	 */
	public int value() {
		return _counter;
	}
	
	public String toString() {
		return Integer.toString( _counter );
	}

	/**
	 * Test on the counter.
	 */
	public static void main( String[] args ) {
		// Starts at 100, so this prints 90 and then 100.
		Counter cnt = new Counter(100);
		System.out.println( cnt.minus(10) );
		System.out.println( cnt.plus(10) );
	}

	/**
	 * Create a counter with a default value of 0.
	 */
	public Counter() {
		_counter = 0;
	}

	/**
	 * Create a counter with an initial value.
	 */
	public Counter(int counter) {
		_counter = counter;
	}

}
