/*
 * Fetches a Properties map for an id and updates one key-value entry at a time.
 */
package de.syrivik.nanoweb.service;

import java.util.Properties;

public interface IPropertiesLookup {

	public Properties lookup(String id) throws ServiceFailure;
	public boolean update(String id, String key, String value) throws ServiceFailure;
}
