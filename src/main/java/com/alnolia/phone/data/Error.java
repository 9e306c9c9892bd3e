/*
 * Plain holder for a backend error code and its message.
 */
package com.alnolia.phone.data;

/**
 * The error object a backend answer may carry next to its data ({@link Response#error}).
 */
public class Error {

	public int code;
	public String message;

}
