/*
 * Stand-in for org.sellelia.html.Tag, part of the filtering proxy host that
 * no registry serves: an HTML tag by its name. Only the members this project
 * calls are here.
 */
package org.sellelia.html;

/**
 * An HTML tag; an end tag's name starts with "/".
 */
public class Tag {

	protected String _name;

	Tag(String text) {
		int end = 2;
		while (end < text.length() && text.charAt(end) != '>' && text.charAt(end) != '/'
			&& !Character.isWhitespace(text.charAt(end)))
			end++;
		_name = text.substring(1, end);
	}

	/**
	 * Whether the tag has the given name, case aside ("body", "/title").
	 */
	public boolean is(String name) {
		return _name.equalsIgnoreCase(name);
	}
}
