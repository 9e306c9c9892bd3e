/*
 * Generic envelope holding an API version string, an error object and a typed payload.
 */
package com.alnolia.phone.data;

public class Response<T> {

	public String apiVersion;
	
	public Error error;

	public T data;

}
