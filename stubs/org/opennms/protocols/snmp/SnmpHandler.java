/*
 * Stand-in for SnmpHandler of the SNMP library SnmpTest imports, a library no
 * registry serves: what an SnmpSession calls when an answer, a time-out or an
 * error comes. Only the members this project calls are here.
 */
package org.opennms.protocols.snmp;

/**
 * Receives the outcome of the requests an SnmpSession sends.
 */
public interface SnmpHandler {

	/**
	 * Called when a request could not be sent; pdu is the request.
	 */
	public void snmpInternalError(SnmpSession session, int err, SnmpSyntax pdu);

	/**
	 * Called when the peer did not answer a request within its time-out and
	 * retries; pdu is the request.
	 */
	public void snmpTimeoutError(SnmpSession session, SnmpSyntax pdu);

	/**
	 * Called with each PDU the peer answers; cmd is its command.
	 */
	public void snmpReceivedPdu(SnmpSession session, int cmd, SnmpPduPacket pdu);
}
