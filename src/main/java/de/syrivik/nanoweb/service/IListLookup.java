package de.syrivik.nanoweb.service;

// map one ID to a list of entries

public interface IListLookup {
	/**
	 * add and remove report through their boolean whether the change was made.
	 */
	public String[]	lookup(String id) throws ServiceFailure;
	public boolean	add(String id, String item) throws ServiceFailure;
	public boolean	remove(String id, String item) throws ServiceFailure;
}
