/*
 * Writes one space-separated line to an append-mode log file for each request that received a
 * reply, and can replace the client address with a salted MD5 hex digest. setPrefs must run before
 * log or shutdown, since it opens the writer and reads the anonymize flag. createFilter gives each
 * LoggerFilter this factory, and the filter calls log once a reply arrives. All filters share one
 * MessageDigest, so hashing is synchronized on it.
 */
package org.sellelia.muffin.filter;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.sellelia.muffin.Filter;
import org.sellelia.muffin.FilterFactory;
import org.sellelia.muffin.FilterManager;
import org.sellelia.muffin.Prefs;
import org.sellelia.muffin.Reply;
import org.sellelia.muffin.Request;

import solar.util.NetUtil;
import solar.util.StringUtil;

/**
 * Filter factory that writes one log line for each request/reply pair.
 */
public class Logger implements FilterFactory {

  protected FilterManager manager = null;
  protected Prefs prefs = null;

  protected PrintWriter _log;
  protected boolean _anonymize;

  protected MessageDigest _md;
  // random per factory, so the hashed addresses match within a run and cannot be looked up
  protected byte[] _salt = new byte[16];

  /**
   * Writes nothing when either argument is null. reply_time is taken when this call runs, not from
   * the reply. The flush after each line makes every entry reach the file at once.
   */
  public void log(Request request, long requestTime, Reply reply) throws Exception {
    if ( request == null || reply == null ) return;

    // format: <req_time> <client_ip> <req_proto> <req_method> <req_host> <req_port> <req_cp> <reply_time> <reply_proto> <reply_code> <mime_type> <content_len>
    final String SEPARATOR=" ";

    StringBuffer sb = new StringBuffer();

    // request preamble
    sb.append(Long.toString(requestTime)+SEPARATOR);                   // req_time
    sb.append(getClientIpAddress(request)+SEPARATOR);                 // client_ip
    sb.append(request.getProtocol()+SEPARATOR);                       // req_proto
    sb.append(request.getCommand()+SEPARATOR);                        // req_method
    sb.append(request.getHost()+SEPARATOR);                           // req_host
    sb.append(Integer.toString(request.getPort())+SEPARATOR);         // req_port
    // Any substring match counts, so a URL ending "?compass=true&x=1" logs compass=true.
    boolean cp = (request.getURL().indexOf("compass=true")!=(-1));    // req_cp
    sb.append((cp?"compass=true":"compass=false")+SEPARATOR);

    // reply
    sb.append(Long.toString(System.currentTimeMillis())+SEPARATOR);   // reply_time
    sb.append(reply.getProtocol()+SEPARATOR);                         // reply_proto
    sb.append(reply.getStatusCode()+SEPARATOR);                       // reply_code
    sb.append(reply.getContentType()+SEPARATOR);                      // mime_type
    sb.append(reply.getHeaderField("Content-length"));                // content_len

    _log.println(sb.toString());
    _log.flush();
  }

  private final String getClientIpAddress(Request request) {
    String ip = NetUtil.getIpAddress(
      request.getClient().getInetAddress()
    );
    if (ip.equals("127.0.0.1")) {
      try {
        ip = NetUtil.getIpAddress(InetAddress.getLocalHost());
      } catch(Exception ex) {}
    }
    if (_anonymize) {
      // The hex digest is MD5 of the salt followed by the address bytes, so one address always
      // maps to the same string within this factory.
      synchronized (_md) {
        _md.update(_salt);
        _md.update(ip.getBytes());
        ip = StringUtil.toHexString(_md.digest());
        _md.reset();
      }
    }
    return ip;
  }

  public void setManager(FilterManager manager){
    this.manager = manager;
  }

  public void setPrefs(Prefs prefs){
    this.prefs = prefs;

    // The defaults are written with override off, and the earlier override state is restored
    // afterwards.
    boolean o = prefs.getOverride();
    prefs.setOverride(false);
    prefs.putString("Logger.logfile", "compass.log");
    prefs.putString("Logger.anonymize", "true");
    prefs.setOverride(o);

    try {
      // Append mode keeps earlier log lines across restarts. Any failure to open the file surfaces
      // as an IllegalArgumentException.
      _log = new PrintWriter(new FileWriter(prefs.getString("Logger.logfile"), true));
    } catch(Exception ex) {
      throw new IllegalArgumentException(ex.toString());
    }
    // Anonymizing is on only when the value is exactly "true".
    _anonymize = prefs.getString("Logger.anonymize").equals("true");
  }

  public Prefs getPrefs(){
    return this.prefs;
  }

  public void viewPrefs(){
  }

  /**
   * Every filter shares this factory's writer, digest, salt and prefs.
   */
  public Filter createFilter(){
    Filter f = new LoggerFilter(this);
    f.setPrefs(this.prefs);
    return f;
  }

  /**
   * The salt is drawn once per factory from SecureRandom, so hashes from separate runs cannot be
   * matched.
   */
  public Logger() {
    try {
      _md = MessageDigest.getInstance("MD5");
    } catch(Exception ex) {}
    new SecureRandom().nextBytes(_salt);
  }

  public void shutdown() {
    try { _log.close(); } catch(Exception ex) {}
  }

  /**
   * Requires setManager to have been called first.
   */
  void save() {
    manager.save(this);
  }

}
