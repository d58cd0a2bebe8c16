/*
 * Stand-in for SnmpObjectId of the SNMP library SnmpTest imports, a library no
 * registry serves: an object identifier, kept as an snmp4j OID. Only the
 * members this project calls are here.
 */
package org.opennms.protocols.snmp;

import org.snmp4j.smi.OID;

/**
 * An SNMP object identifier such as ".1.3.6.1.2.1.1.3".
 */
public class SnmpObjectId {

	private OID _oid;

	/**
	 * The identifier written in dotted form, with or without a leading dot.
	 */
	public SnmpObjectId(String oid) {
		_oid = new OID(oid);
	}

	SnmpObjectId(OID oid) {
		_oid = oid;
	}

	/**
	 * A copy of the sub-identifiers.
	 */
	public int[] getIdentifiers() {
		return _oid.toIntArray();
	}

	/**
	 * Replaces the sub-identifiers.
	 */
	public void setIdentifiers(int[] ids) {
		_oid = new OID(ids);
	}

	/**
	 * Negative, zero or positive as this identifier sorts before, as or after
	 * the other in SNMP's lexicographic order.
	 */
	public int compare(SnmpObjectId other) {
		return _oid.compareTo(other._oid);
	}

	/**
	 * The identifier in dotted form with a leading dot.
	 */
	public String toString() {
		return "." + _oid.toDottedString();
	}

	OID toOID() {
		return _oid;
	}
}
