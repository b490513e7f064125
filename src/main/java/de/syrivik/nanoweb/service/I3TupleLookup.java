/*
 * A yes-or-no check on three strings; failures surface as ServiceFailure.
 */
package de.syrivik.nanoweb.service;

public interface I3TupleLookup {
	public boolean	check(String a, String b, String c) throws ServiceFailure;
}
