package de.syrivik.nanoweb.mount;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.IRequest;

import java.io.IOException;

/**
 * Hands each request to the handler mounted at its path, with URL-Root set to the mount point and
 * URL-Path to the rest. A request the mounted handler leaves unhandled goes to the fallback.
 */
public class MountingHandler implements IHandler {
	private IHandler fallback;
	private MountTable table;

	public MountingHandler(IHandler fallback, MountEntry[] entries) {
		this.fallback = fallback;
		this.table = new MountTable(fallback, entries);
	}

	public boolean handle(IRequest request) throws IOException {
		MountTable.Mapping map = table.find(request.getPath());
		if (map == null || map.handler == null)
			return fallback.handle(request);

		request.setAttribute("URL-Root", map.root);
		request.setAttribute("URL-Path", map.path);

		if (map.handler.handle(request))
			return true;
		return fallback.handle(request);
	}
}
