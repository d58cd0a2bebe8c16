/*
 * Stand-in for SnmpSyntax of the SNMP library SnmpTest imports, a library no
 * registry serves: an SNMP value. Only the members this project calls are here.
 */
package org.opennms.protocols.snmp;

/**
 * An SNMP value; toString() gives it as text.
 */
public interface SnmpSyntax {

	/**
	 * The value's ASN.1 tag as a signed byte, e.g. -126 (0x82) for
	 * end-of-mib-view.
	 */
	public byte typeId();
}
