/*
 * Stand-in for SnmpVarBind of the SNMP library SnmpTest imports, a library no
 * registry serves: an object identifier with its value. Only the members this
 * project calls are here.
 */
package org.opennms.protocols.snmp;

/**
 * A variable binding: a name and, in an answer, its value.
 */
public class SnmpVarBind {

	private SnmpObjectId _name;
	private SnmpSyntax _value;

	/**
	 * A binding of the name with no value, as requests carry it.
	 */
	public SnmpVarBind(SnmpObjectId name) {
		this(name, null);
	}

	/**
	 * A binding of the name in dotted form with no value.
	 */
	public SnmpVarBind(String name) {
		this(new SnmpObjectId(name));
	}

	SnmpVarBind(SnmpObjectId name, SnmpSyntax value) {
		_name = name;
		_value = value;
	}

	/**
	 * The object identifier.
	 */
	public SnmpObjectId getName() {
		return _name;
	}

	/**
	 * The value; null in a request.
	 */
	public SnmpSyntax getValue() {
		return _value;
	}
}
