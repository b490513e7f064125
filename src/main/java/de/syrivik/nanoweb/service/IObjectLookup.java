/*
 * Create, read, update and delete on objects keyed by a string id, each carried as a Properties
 * map.
 */
package de.syrivik.nanoweb.service;

import java.util.Properties;

public interface IObjectLookup {
	public Properties get(String	id) throws ServiceFailure;
	public void       update(String	id, Properties data) throws ServiceFailure;
	public String     create(String id, Properties data) throws ServiceFailure;
	public void       delete(String	id) throws ServiceFailure;
}
