/*
 * Stand-in for org.sellelia.muffin.ReplyFilter, part of the filtering proxy host that
 * no registry serves: a filter of replies.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

/**
 * A filter that sees each reply before its body is read.
 */
public interface ReplyFilter extends Filter {

	/**
	 * Filters a reply.
	 */
	public void filter(Reply reply) throws FilterException;
}
