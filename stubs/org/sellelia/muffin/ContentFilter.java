/*
 * Stand-in for org.sellelia.muffin.ContentFilter, part of the filtering proxy host that
 * no registry serves: a filter of an HTML body,
 * cut into tokens, run on its own thread.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

import org.sellelia.io.InputObjectStream;
import org.sellelia.io.OutputObjectStream;

/**
 * A filter of a text/html body: run() reads its tokens from the input
 * stream and writes the page's tokens to the output stream, which it closes.
 */
public interface ContentFilter extends Filter, Runnable {

	/**
	 * Whether the filter wants the body of this reply.
	 */
	public boolean needsFiltration(Request request, Reply reply);

	/**
	 * The tokens to read.
	 */
	public void setInputObjectStream(InputObjectStream in);

	/**
	 * Where to write tokens.
	 */
	public void setOutputObjectStream(OutputObjectStream out);
}
