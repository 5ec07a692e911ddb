/*
 * Stand-in for the outside zoolu stack's Configure: the word that marks an unset value.
 */
package com.calbevex.zoolu.tools;

public class Configure {
	public static final String NONE = "NONE";
}
