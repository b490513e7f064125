package de.syrivik.nanoweb.mount;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.StrUtil;

// FIXME: we need a nested logic to check on every level if there's a handler,
//        since otherwise upper-handler will catch the lookups

public class MountTable {

	/**
	 * Result of a lookup: the handler, the part of the path that was consumed (root) and the
	 * remainder (path).
	 */
	public class Mapping {
		public String root;
		public String path;
		public IHandler handler;
	}

	public MountEntry root;
	
	public MountTable(IHandler _root_handler, MountEntry _entries[]) {
		root = new MountEntry("/", _root_handler, _entries);
	}

	/**
	 * Walks the segments down the mount tree. Empty segments from a leading slash or doubled
	 * slashes are skipped.
	 */
	public Mapping find(String path) {
		if (path == null)
			return null;

		String _path[] = path.split("/");
		MountEntry entry = root;

		for (int i=0; i<_path.length; i++) {
			if ( ! StrUtil.isEmpty(_path[i]) ) {
				MountEntry sub = entry.getEntry(_path[i]);
				
				// On the first unmatched segment, the last matched entry handles the request. For
				// "/a/b/c" with only "a" mounted, root is built from "" and "a", and path from "b"
				// and "c".
				if (sub == null) {
					// TODO: allow null/void handler at intermediate level ?
					// origin mount not found, so we take the last known mount
					Mapping map  = new Mapping();
					map.handler = entry.handler;

					for (int j=0; j<i; j++)					
						map.root = StrUtil.add_path(map.root, _path[j]);

					for (int j=i; j<_path.length; j++)
						map.path = StrUtil.add_path(map.path, _path[j]);

					return map;
				}

				entry = sub;
			}
		}

		// Every segment matched, so the whole path counts as root and the remainder is "/".
		Mapping map = new Mapping();
		map.handler = entry.handler;
		map.path = "/";
		// FIXME: optimize !
		map.root = "/";
		for (int j=0; j<_path.length; j++)
			map.root = StrUtil.add_path(map.root, _path[j]);

		return map;
	}
}
