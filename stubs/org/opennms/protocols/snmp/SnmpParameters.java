/*
 * Stand-in for SnmpParameters of the SNMP library SnmpTest imports, a library
 * no registry serves: the protocol version and community a peer is asked
 * with. Only the members this project calls are here.
 */
package org.opennms.protocols.snmp;

/**
 * The version and read community of requests to a peer.
 */
public class SnmpParameters {

	int _version = 0;
	String _community = "public";

	/**
	 * Sets the version as the message's version field carries it: 0 for
	 * SNMPv1, 1 for SNMPv2c.
	 */
	public void setVersion(int version) {
		_version = version;
	}

	/**
	 * Sets the community of get and get-next requests.
	 */
	public void setReadCommunity(String community) {
		_community = community;
	}
}
