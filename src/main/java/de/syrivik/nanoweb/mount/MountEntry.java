/*
 * A node in a tree of mount points: each entry pairs a path segment with a handler and holds child
 * entries, which getEntry searches by exact segment name.
 */
package de.syrivik.nanoweb.mount;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.StrUtil;

public class MountEntry {
	public String mountpoint;
	public IHandler handler;

	public MountEntry entries[];

	public MountEntry getEntry(String name) {
		if (StrUtil.isEmpty(name))
			return null;

		if (entries == null)
			return null;

		// Null slots are skipped, and with duplicate mountpoints the first match in array order
		// wins.
		for (int i=0; i<entries.length; i++) 
			if (entries[i] != null)
				if (name.equals(entries[i].mountpoint))
					return entries[i];

		return null;
	}

	public MountEntry(String _mountpoint, IHandler _handler, MountEntry _entries[]) {
		mountpoint = _mountpoint;
		handler = _handler;
		entries = _entries;
	}

	public MountEntry(String _mountpoint, IHandler _handler) {
		mountpoint = _mountpoint;
		handler = _handler;
		entries = null;
	}
}
