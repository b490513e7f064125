package de.syrivik.nanoweb.service;

/**
 * The object asked for does not exist; the REST handler answers 404.
 */
public class NotFoundException extends ServiceFailure {
	private static final long serialVersionUID = 101L;
	public NotFoundException(String message)	{ super (message); }
}
