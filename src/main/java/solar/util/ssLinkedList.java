package solar.util;

/**
 * A singly linked list with a tail pointer, for the fast queues.
 */
public class ssLinkedList {
	private static class Node {
		Object _item;
		Node _next;

		Node(Object item) {
			_item = item;
		}
	}

	private Node _head;
	private Node _tail;

	/**
	 * Append item at the tail.
	 */
	public void add_to_tail(Object item) {
		Node node = new Node(item);
		// An empty list has a null head and a null tail, so the first node becomes both.
		if (_tail == null) {
			_head = node;
		} else {
			_tail._next = node;
		}
		_tail = node;
	}

	/**
	 * Remove and return the head item, or null when the list is empty.
	 */
	public Object remove_head() {
		if (_head == null) return null;
		Node node = _head;
		_head = node._next;
		// When the last node leaves, the tail is cleared too, so the next add sets the head again.
		if (_head == null) _tail = null;
		return node._item;
	}
}
