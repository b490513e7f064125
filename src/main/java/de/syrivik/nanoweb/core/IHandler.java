/*
 * Declares a callback that receives one request, returns a boolean result and may throw
 * IOException.
 */
package de.syrivik.nanoweb.core;

import java.io.IOException;

public interface IHandler {
	boolean handle(IRequest request) throws IOException;
}
