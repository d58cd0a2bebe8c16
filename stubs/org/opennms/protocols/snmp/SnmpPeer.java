/*
 * Stand-in for SnmpPeer of the SNMP library SnmpTest imports, a library no
 * registry serves: the agent a session asks, at the standard SNMP port 161.
 * Only the members this project calls are here.
 */
package org.opennms.protocols.snmp;

import java.net.InetAddress;

/**
 * An SNMP agent: its address, port, time-out, retries and parameters.
 */
public class SnmpPeer {

	InetAddress _address;
	int _port = 161;
	long _timeout = 1000;
	int _retries = 1;
	private SnmpParameters _parms = new SnmpParameters();

	/**
	 * The agent at the address.
	 */
	public SnmpPeer(InetAddress peer) {
		_address = peer;
	}

	/**
	 * The parameters requests to this peer are sent with.
	 */
	public SnmpParameters getParameters() {
		return _parms;
	}
}
