/*
 * Walks one SNMP subtree of an agent with get-next requests and prints each name and value. main
 * sends the first request and waits on the session's monitor. Each reply reaches snmpReceivedPdu,
 * which sends the next get-next until the walk leaves the subtree, reaches the end of the view or
 * gets an error status. Ending, timeout and internal error all notify the session, which wakes
 * main to close it.
 */
package campus.snmp;

import java.net.InetAddress;

import org.opennms.protocols.snmp.SnmpHandler;
import org.opennms.protocols.snmp.SnmpObjectId;
import org.opennms.protocols.snmp.SnmpParameters;
import org.opennms.protocols.snmp.SnmpPduPacket;
import org.opennms.protocols.snmp.SnmpPduRequest;
import org.opennms.protocols.snmp.SnmpPeer;
import org.opennms.protocols.snmp.SnmpSession;
import org.opennms.protocols.snmp.SnmpSyntax;
import org.opennms.protocols.snmp.SnmpVarBind;

import serp.util.Options;

public class SnmpTest
	implements SnmpHandler
{
	/**
	 * Start of the walk; the "oid" option overrides it.
	 */
	String m_startOid = ".1.3.6.1.2.1.1.3";

	/**
	 * Bound set in main; replies at or past it end the walk.
	 */
	SnmpObjectId m_stopAt = null;

	public void snmpInternalError(SnmpSession session, int err, SnmpSyntax pdu)
	{
		System.err.println("An unexpected error occured with the SNMP Session");
		System.err.println("The error code is " + err);

		synchronized(session) {
			session.notify();
		}
	}

	public void snmpTimeoutError(SnmpSession session, SnmpSyntax pdu)
	{
		System.err.println("The session timed out trying to communicate with the remote host");
		synchronized(session) {
			session.notify();
		}
	}

	public void snmpReceivedPdu(SnmpSession session, int cmd, SnmpPduPacket pdu)
	{
		SnmpPduRequest req = null;
		if (pdu instanceof SnmpPduRequest)
			req = (SnmpPduRequest) pdu;

		// 162: response pdu
		if (pdu.getCommand() != 162) {
			System.err.println("Error: Received non-response command " + pdu.getCommand());
			synchronized (session) {
				session.notify();
			}
			return;
		}

		// A nonzero error status ends the walk.
		if (req.getErrorStatus() != 0) {
			System.out.println("End of mib reached");
			synchronized (session) {
				session.notify();
			}
			return;
		}

		SnmpVarBind vb = pdu.getVarBindAt(0);

		// -126: end-of-mib-view type id
		if (vb.getValue().typeId() != -126 && (m_stopAt == null || m_stopAt.compare(vb.getName()) >= 0)) {
			System.out.println(vb.getName().toString() + ": " + vb.getValue());
			SnmpVarBind[] vblist = {
				new SnmpVarBind(vb.getName()) 
			};
			// 161: get-next pdu
			SnmpPduRequest newReq = new SnmpPduRequest(161, vblist);
			// Each request gets a fresh sequence number as its id.
			newReq.setRequestId(SnmpPduPacket.nextSequence());
			session.send(newReq);
			return;
		}
		System.out.println("End of mib reached");
		synchronized (session) {
			session.notify();
		} 
	}

	public static void main(String[] args)
		throws Exception
	{
		Options opts = new Options();
		opts.setFromCmdLine(args);

		SnmpTest walker = new SnmpTest();
		InetAddress remote = InetAddress.getByName(opts.getProperty("ap", "ap01.example"));
		walker.m_startOid = opts.getProperty("oid", walker.m_startOid);

		SnmpPeer peer = new SnmpPeer(remote);
		SnmpParameters parms = peer.getParameters();
		parms.setVersion(1);
		parms.setReadCommunity(opts.getProperty("community", "invalid"));

		SnmpSession session = new SnmpSession(peer);
		session.setDefaultHandler(walker);

		// stop once the walk leaves the subtree of the start oid
		SnmpObjectId id = new SnmpObjectId(walker.m_startOid);
		int[] ids = id.getIdentifiers();
		// Bumps the last sub-identifier, so ".1.3.6.1.2.1.1.3" gives ".1.3.6.1.2.1.1.4", the first
		// id after the subtree.
		ids[ids.length - 1]++;
		id.setIdentifiers(ids);
		walker.m_stopAt = id;

		SnmpVarBind[] vblist = {
			new SnmpVarBind(walker.m_startOid)
		};
		// 161: get-next pdu
		SnmpPduRequest pdu = new SnmpPduRequest(161, vblist);
		pdu.setRequestId(SnmpPduPacket.nextSequence());

		try {
			// Sending while holding the monitor means a handler cannot notify until wait releases
			// it, so a fast reply cannot wake the session before main waits.
			synchronized (session) {
				session.send(pdu);
				session.wait();
			}
		} 
		catch (InterruptedException e) {
			// On interrupt the walk is abandoned; the finally still closes the session.
			return;
		}
		finally {
			session.close();
		}
	}
}
