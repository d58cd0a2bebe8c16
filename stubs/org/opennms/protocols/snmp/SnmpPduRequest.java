/*
 * Stand-in for SnmpPduRequest of the SNMP library SnmpTest imports, a library
 * no registry serves: a request or response PDU with its error status. Only
 * the members this project calls are here.
 */
package org.opennms.protocols.snmp;

/**
 * A get, get-next or response PDU.
 */
public class SnmpPduRequest extends SnmpPduPacket {

	int _errorStatus;

	/**
	 * A PDU of the command (161 get-next, ...) with the bindings.
	 */
	public SnmpPduRequest(int command, SnmpVarBind[] vblist) {
		super(command, vblist);
	}

	/**
	 * The error status of a response: 0 for none, 2 for no such name, ...
	 */
	public int getErrorStatus() {
		return _errorStatus;
	}
}
