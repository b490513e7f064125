/*
 * Checked exception raised by the service layer on failure, optionally wrapping the underlying
 * cause.
 */
package de.syrivik.nanoweb.service;

public class ServiceFailure extends Exception {
	private static final long serialVersionUID = 100L;
	public ServiceFailure(String message)	{ super (message); }
	public ServiceFailure(String message, Exception cause)	{ super (message, cause); }
}
