/*
 * Parses and prints a bracketed text form of nested attribute records, such as [a=1,b=[c=2]]. The
 * parser scans one character at a time, using a state of KEY, VALUE or DELIMIT to decide which of
 * '[', ']', '=' and ',' is legal next. It keeps two parallel stacks, one of keys and one of open
 * records. Values are kept as trimmed substrings, and a nested record becomes an Attribute whose
 * value is a PlainAttributeRecord. toString writes the bracketed form back from each Attribute's
 * own toString.
 */
package solar.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import solar.api.Attribute;
import solar.api.AttributeRecord;
import solar.api.ParsingException;

public class PlainAttributeRecord extends AbstractAttributeRecord {
	/**
	 * Parser states that say which separator may come next.
	 */
	private final static int KEY = 1;
	private final static int VALUE = 2;
	private final static int DELIMIT = 3;

	/**
	 * Trace of "[a=1,b=[c=2]]": '[' pushes "root" and a new record; '=' reads key a; ',' stores
	 * a=1; '=' reads key b; '[' pushes b and a child record; '=' reads key c; the first ']' stores
	 * c=2, then pops b and the child and adds them to the root; the second ']' pops root, and the
	 * root's list [a=1, b=[...]] is returned.
	 */
	private final List parsePlainAttributeRecord(String rec) 
	throws ParsingException {
		Stack keys = new Stack();
		Stack records = new Stack();
		PlainAttributeRecord curRec = null;
		String key = null;
		String val = null;
		int pos = 0;
		// Starting in VALUE lets only an opening '[' begin the input; a leading '=', ',' or ']' is
		// rejected.
		int expect = VALUE;
	
		char ch;
		int i;
		int len = rec.length();
		for (i = 0; i < len; i++) {
			ch = rec.charAt(i);
			switch (ch) {
			case '[':
				// Start a new mini record.
				if (expect == KEY) throw new ParsingException("Pasring error.");

				// The outermost bracket has no key before it, so it is filed under "root"; a
				// nested bracket takes the key read before its '='.
				key = (key == null) ? "root" : key;
				keys.push(key);
				curRec = new PlainAttributeRecord();
				records.push(curRec);
				pos = i + 1;
				expect = KEY;
				break;
			case ']':
				if (records.empty()) throw new ParsingException(
											"Parsing error.");
				// An empty record, "[]", closes right after its bracket.
				if (expect == KEY && rec.charAt(i - 1) != '[') throw new ParsingException("Pasring error.");

				// A pending key=value ends at this bracket, so it is stored before the record
				// closes.
				if (expect == VALUE) {
					if (key == null) throw new ParsingException(
											"Parsing error.");
					val = rec.substring(pos, i).trim();
					curRec._attributes.add(new Attribute(key, val));
				}
				// The closed record becomes the value of the key pushed at its '['. At the
				// outermost level there is no parent, so this wrapper is dropped and curRec still
				// points at the root record that is returned.
				Attribute attr = new Attribute((String)keys.pop(), 
										records.pop());
				if (!records.empty()) {
					curRec = (PlainAttributeRecord)records.peek();
					curRec._attributes.add(attr);
				}
				key = null;
				val = null;
				pos = i + 1;
				// After a closing bracket only ',' or ']' is accepted as the next separator; '='
				// is rejected.
				expect = DELIMIT;
				break;
			case '=':
				if (expect != KEY) throw new ParsingException("Pasring error.");

				if (val != null) throw new ParsingException("Pasring error.");

				key = rec.substring(pos, i).trim();
				val = null;
				pos = i + 1;
				expect = VALUE;
				break;
			case ',':
				if (expect == KEY) throw new ParsingException("Pasring error.");

				if (expect == VALUE) {
					if (key == null) throw new ParsingException("Pasring error.");

					val = rec.substring(pos, i).trim();
					curRec._attributes.add(new Attribute(key, val));
				}
				key = null;
				val = null;
				pos = i + 1;
				expect = KEY;
				break;
			default:
				// Any other character is part of a key or a value.
				break;
			}
		}

		// Unclosed brackets leave records on the stack, and input with no '[' (including an empty
		// string) never sets curRec; both cases are rejected.
		if (!records.empty() || curRec == null) {
			throw new ParsingException("Pasring error.");
		}

		// Now we can have the value.
		return curRec._attributes;
	}

	/**
	 * Lists are compared in order. Because the check uses instanceof, a PlainEvent can equal a
	 * PlainAttributeRecord that holds the same list.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof PlainAttributeRecord)) return false;

		PlainAttributeRecord other = (PlainAttributeRecord)obj;
		return _attributes.equals(other._attributes);
	}

	/**  
	 *  Returns a string that represents the value of this object. 
	 *  @see java.lang.Object#toString()
	 */
	public String toString() {
		// The plain format is : [i=m,o=n...[i1=m1,o2=n2,...]]
		String ret = "[";
		// Then we append all attributes.
		Iterator itr = _attributes.iterator();
		// The comma is added only between items, so an empty record prints as "[]".
		while (itr.hasNext()) {
			Attribute attr = (Attribute)itr.next();
			ret += attr.toString();
			ret += itr.hasNext() ? "," : "";
		}
		ret += "]";
		return ret;
	}

	public byte[] toBytes() {
		// Uses the platform default charset.
		return toString().getBytes();
	}

	/**
	 * Gives an empty list; the parser creates one of these for each '['.
	 */
	protected PlainAttributeRecord() {
		_attributes = new Vector();
	}

	public PlainAttributeRecord(String rec) throws ParsingException {
		_attributes = parsePlainAttributeRecord(rec);
	}

	/**
	 * Copies the list, so later changes to aList do not reach this record.
	 */
	public PlainAttributeRecord(java.util.List aList) {
		_attributes = new Vector(aList);
	}

	public PlainAttributeRecord(AttributeRecord aRec) {
		_attributes = new Vector(aRec.getAttributes());
	}
}
