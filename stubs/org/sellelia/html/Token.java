/*
 * Stand-in for org.sellelia.html.Token, part of the filtering proxy host that
 * no registry serves: a piece of an HTML page, a tag or the text between tags.
 * Only the members this project calls are here.
 */
package org.sellelia.html;

/**
 * A piece of an HTML page: a tag (type 2) or text (type 1).
 */
public class Token {

	private static final int TEXT = 1;
	private static final int TAG = 2;

	protected StringBuffer _text = new StringBuffer();

	/**
	 * An empty token.
	 */
	public Token() {
	}

	/**
	 * Adds s to the token's text.
	 */
	public void append(String s) {
		_text.append(s);
	}

	/**
	 * 2 when the token is one tag ("&lt;" a name or "/" ... "&gt;"), else 1.
	 */
	public int getType() {
		int len = _text.length();
		if (len > 2 && _text.charAt(0) == '<' && _text.charAt(len - 1) == '>'
			&& (Character.isLetter(_text.charAt(1)) || _text.charAt(1) == '/'))
			return TAG;
		return TEXT;
	}

	/**
	 * The tag this token holds.
	 */
	public Tag createTag() {
		return new Tag(_text.toString());
	}

	/**
	 * The token's text, as it stands in the page.
	 */
	public String toString() {
		return _text.toString();
	}
}
