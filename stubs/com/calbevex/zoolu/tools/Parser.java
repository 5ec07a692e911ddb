/*
 * Stand-in for the outside zoolu stack's Parser: reads words, quoted strings and numbers from a
 * configuration line, from a given index on.
 */
package com.calbevex.zoolu.tools;

public class Parser {
	private final String str;
	private int index;

	public Parser(String str) {
		this(str, 0);
	}

	public Parser(String str, int index) {
		this.str = str;
		this.index = index;
	}

	private void skipWhiteSpace() {
		while (index < str.length() && Character.isWhitespace(str.charAt(index))) index++;
	}

	public String getRemainingString() {
		String rest = index < str.length() ? str.substring(index) : "";
		index = str.length();
		return rest;
	}

	/** The next word up to white space. */
	public String getString() {
		skipWhiteSpace();
		int start = index;
		while (index < str.length() && !Character.isWhitespace(str.charAt(index))) index++;
		return str.substring(start, index);
	}

	/** The next word, or the text between double quotes without them. */
	public String getStringUnquoted() {
		skipWhiteSpace();
		if (index < str.length() && str.charAt(index) == '"') {
			int end = str.indexOf('"', index + 1);
			if (end < 0) end = str.length();
			String s = str.substring(index + 1, end);
			index = Math.min(end + 1, str.length());
			return s;
		}
		return getString();
	}

	public int getInt() {
		return Integer.parseInt(getString());
	}
}
