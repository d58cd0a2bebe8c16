/*
 * Pairs each request with its reply and passes both to the Logger. filter(Request) stores the
 * request and the current time, and filter(Reply) logs them and clears the stored request.
 * Exceptions from log are rethrown as FilterException.
 */
package org.sellelia.muffin.filter;

import org.sellelia.muffin.FilterException;
import org.sellelia.muffin.Prefs;
import org.sellelia.muffin.Reply;
import org.sellelia.muffin.ReplyFilter;
import org.sellelia.muffin.Request;
import org.sellelia.muffin.RequestFilter;

/**
 * Remembers each request and hands it, together with its reply, to the Logger.
 */
public class LoggerFilter implements RequestFilter, ReplyFilter {

  protected Prefs  prefs;

  protected Logger _logger;
  protected Request _request;
  protected long _requestTime;

  public void setPrefs(Prefs p){
    prefs = p;
  }

  public void filter(Request request) throws FilterException {
    // If an earlier request is still waiting, log gets a null reply and writes nothing, so that
    // request is dropped before the new one replaces it.
    if (_request != null) {
      try {
        _logger.log(_request, _requestTime, null);
      } catch(Exception ex) {
        throw new FilterException(ex.toString());
      }
    }

    _request = request;
    _requestTime = System.currentTimeMillis();
  }

  /**
   * When no request is stored, log receives a null request and writes nothing.
   */
  public void filter(Reply reply) throws FilterException {
    try {
      _logger.log(_request, _requestTime, reply);
    } catch(Exception ex) {
      throw new FilterException(ex.toString());
    }

    _request = null;
  }

  public LoggerFilter(Logger logger) {
    _logger = logger;
  }

}
