/*
 * Checked exception with a message, thrown for missing favorites and unknown types.
 */
package com.lanvebex.enorelnavfavorite.services;

public class ENORelNavFavoriteException extends Exception {


	private static final long serialVersionUID = 1L;

	public ENORelNavFavoriteException(String msg) {
	    super(msg);
	  }
}
