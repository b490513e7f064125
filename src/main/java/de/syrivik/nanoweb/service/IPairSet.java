/*
 * A yes-or-no check on two strings, failing with ServiceFailure.
 */
package de.syrivik.nanoweb.service;

public interface IPairSet {

	public boolean	check(String a, String b) throws ServiceFailure;
}
