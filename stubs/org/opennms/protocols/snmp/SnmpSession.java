/*
 * Stand-in for SnmpSession of the SNMP library SnmpTest imports, a library no
 * registry serves: sends PDUs to one peer and hands each answer, time-out or
 * error to the default handler. snmp4j does the protocol work. Only the
 * members this project calls are here.
 */
package org.opennms.protocols.snmp;

import java.io.IOException;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A session with one SNMP agent over UDP.
 */
public class SnmpSession {

	private SnmpPeer _peer;
	private SnmpHandler _handler;
	private Snmp _snmp;
	private ResponseListener _listener = new Listener();

	/**
	 * Opens a UDP socket for requests to the peer.
	 */
	public SnmpSession(SnmpPeer peer) throws IOException {
		_peer = peer;
		_snmp = new Snmp(new DefaultUdpTransportMapping());
		_snmp.listen();
	}

	/**
	 * Sets the handler that gets the outcome of every request.
	 */
	public void setDefaultHandler(SnmpHandler handler) {
		_handler = handler;
	}

	/**
	 * Sends the PDU to the peer and returns; its answer, time-out or error
	 * goes to the default handler.
	 */
	public void send(SnmpPduPacket pdu) {
		SnmpParameters parms = _peer.getParameters();
		CommunityTarget target = new CommunityTarget(
			new UdpAddress(_peer._address, _peer._port), new OctetString(parms._community));
		target.setVersion(parms._version);
		target.setTimeout(_peer._timeout);
		target.setRetries(_peer._retries);

		// snmp4j keeps PDU types as signed bytes
		PDU req = new PDU();
		req.setType((byte) pdu._command);
		req.setRequestID(new Integer32(pdu._requestId));
		for (int i = 0; i < pdu._vblist.length; i++)
			req.add(new VariableBinding(pdu._vblist[i].getName().toOID()));
		try {
			_snmp.send(req, target, pdu, _listener);
		} catch (IOException ex) {
			_handler.snmpInternalError(this, -1, pdu);
		}
	}

	/**
	 * Closes the socket.
	 */
	public void close() {
		try {
			_snmp.close();
		} catch (IOException ex) {
		}
	}

	private class Listener implements ResponseListener {
		public void onResponse(ResponseEvent event) {
			// stop the retries of an answered request
			_snmp.cancel(event.getRequest(), this);
			SnmpPduPacket sent = (SnmpPduPacket) event.getUserObject();
			PDU resp = event.getResponse();
			if (event.getError() != null) {
				_handler.snmpInternalError(SnmpSession.this, -1, sent);
				return;
			}
			if (resp == null) {
				_handler.snmpTimeoutError(SnmpSession.this, sent);
				return;
			}
			List vbs = resp.getVariableBindings();
			SnmpVarBind[] vblist = new SnmpVarBind[vbs.size()];
			for (int i = 0; i < vblist.length; i++) {
				VariableBinding vb = (VariableBinding) vbs.get(i);
				vblist[i] = new SnmpVarBind(new SnmpObjectId(vb.getOid()), new Value(vb.getVariable()));
			}
			SnmpPduRequest pdu = new SnmpPduRequest(resp.getType() & 0xff, vblist);
			pdu.setRequestId(resp.getRequestID().getValue());
			pdu._errorStatus = resp.getErrorStatus();
			_handler.snmpReceivedPdu(SnmpSession.this, pdu.getCommand(), pdu);
		}
	}

	// a value of an answer
	private static class Value implements SnmpSyntax {
		private Variable _var;

		Value(Variable var) {
			_var = var;
		}

		public byte typeId() {
			return (byte) _var.getSyntax();
		}

		public String toString() {
			return _var.toString();
		}
	}
}
