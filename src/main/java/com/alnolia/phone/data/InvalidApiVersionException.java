/*
 * Unchecked, so it leaves URLLoader's version check without a catch and reaches the caller; its
 * message carries the rejected version string.
 */
package com.alnolia.phone.data;

/**
 * Thrown by {@link URLLoader} when an answer carries an apiVersion this client cannot read; the
 * user has to update the app.
 */
public class InvalidApiVersionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidApiVersionException(String apiVersion) {
		super("unsupported api version: " + apiVersion);
	}

}
