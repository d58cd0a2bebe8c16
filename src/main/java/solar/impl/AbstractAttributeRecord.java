/*
 * Keeps an ordered list of attributes and answers lookups by key over it, with the byte encoding
 * left to subclasses. Every lookup walks _attributes from the start and compares keys with equals,
 * so keys may repeat and their order is kept. Single-key lookups stop at the first match and
 * return null when nothing matches. Multi-key lookups collect every match into a new Vector, which
 * is empty when nothing matches. A subclass must set _attributes before any lookup runs.
 */
package solar.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import solar.SolarConstants;
import solar.api.Attribute;
import solar.api.AttributeRecord;

public abstract class AbstractAttributeRecord implements AttributeRecord, SolarConstants {

	private static final long serialVersionUID = 222195485672L;

	// The content of this attribute record.
	protected List _attributes;

	public Attribute getAttribute(String key) {
		// We just use the first match for the time being.
		Attribute ret = null;
		Iterator itr = _attributes.iterator();
		while (itr.hasNext()) {
			Attribute attr = (Attribute)itr.next();
			if (attr.getKey().equals(key)) {
				ret = attr;
				break;
			}
		}
		return ret;
	}

	public java.util.List getAttributes(String key) {
		java.util.List ret = new Vector();

		Iterator itr = _attributes.iterator();
		while (itr.hasNext()) {
			Attribute attr = (Attribute)itr.next();
			if (attr.getKey().equals(key)) ret.add(attr);			
		}
		return ret;
	}

	/**
	 * Returns the record's own list rather than a copy.
	 */
	public java.util.List getAttributes() {
		return _attributes;
	}

	/**
	 * Keys come out in attribute order with duplicates kept, so index i here lines up with index i
	 * of getValues().
	 */
	public java.util.List getKeys() {
		java.util.List ret = new Vector();
		Iterator itr = _attributes.iterator();
		while (itr.hasNext()) {
			Attribute attr = (Attribute)itr.next();
			ret.add(attr.getKey());
		}
		return ret;
	}

	public java.util.List getValues() {
		java.util.List ret = new Vector();
		Iterator itr = _attributes.iterator();
		while (itr.hasNext()) {
			Attribute attr = (Attribute)itr.next();
			ret.add(attr.getValue());			
		}
		return ret;
	}

	/**
	 * A null result can mean either that no attribute has the key or that the first match holds a
	 * null value.
	 */
	public Object getValue(String key) {
		// We just use the first match for the time being.
		Object ret = null;
		Iterator itr = _attributes.iterator();
		while (itr.hasNext()) {
			Attribute attr = (Attribute)itr.next();
			if (attr.getKey().equals(key)) {
				ret = attr.getValue();
				break;
			}
		}
		return ret;
	}

	public java.util.List getValues(String key) {
		java.util.List ret = new Vector();
		Iterator itr = _attributes.iterator();
		while (itr.hasNext()) {
			Attribute attr = (Attribute)itr.next();
			if (attr.getKey().equals(key)) ret.add(attr.getValue());
		}
		return ret;
	}

	public abstract byte[] toBytes();
}
