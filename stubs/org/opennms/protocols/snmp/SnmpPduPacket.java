/*
 * Stand-in for SnmpPduPacket of the SNMP library SnmpTest imports, a library
 * no registry serves: an SNMP PDU with its command, request id and variable
 * bindings. Only the members this project calls are here.
 */
package org.opennms.protocols.snmp;

/**
 * An SNMP PDU. The command is the PDU's ASN.1 tag: 160 get, 161 get-next,
 * 162 response.
 */
public class SnmpPduPacket implements SnmpSyntax {

	private static int _sequence = 0;

	int _command;
	int _requestId;
	SnmpVarBind[] _vblist;

	SnmpPduPacket(int command, SnmpVarBind[] vblist) {
		_command = command;
		_vblist = vblist;
	}

	/**
	 * A new request id, one more than the last one given.
	 */
	public static synchronized int nextSequence() {
		return ++_sequence;
	}

	/**
	 * Sets the id that matches an answer to its request.
	 */
	public void setRequestId(int id) {
		_requestId = id;
	}

	/**
	 * The PDU's command.
	 */
	public int getCommand() {
		return _command;
	}

	/**
	 * The variable binding at the index.
	 */
	public SnmpVarBind getVarBindAt(int i) {
		return _vblist[i];
	}

	/**
	 * The command as a signed byte.
	 */
	public byte typeId() {
		return (byte) _command;
	}
}
