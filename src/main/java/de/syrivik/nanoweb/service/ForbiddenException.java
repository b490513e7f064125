package de.syrivik.nanoweb.service;

/**
 * The service refuses the operation; the REST handler answers 403.
 */
public class ForbiddenException extends ServiceFailure {
	private static final long serialVersionUID = 102L;
	public ForbiddenException(String message)	{ super (message); }
}
