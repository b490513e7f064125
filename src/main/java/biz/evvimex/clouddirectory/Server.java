/*
 * Starts the daemon in a fixed order. It reads the config directory from the -c option, loads the
 * global settings, initialises the database and milter, may launch ELAR worker threads, and then
 * serves HTTP on the configured port with the clouddirectory mounts. The static
 * SiteConfig.config_path set here is shared state that every later SiteConfig call reads, so it
 * must be set before loadGlobalConf runs.
 */
package biz.evvimex.clouddirectory;

import biz.evvimex.clouddirectory.core.ELAREngine;
import biz.evvimex.clouddirectory.db.Database;
import biz.evvimex.clouddirectory.service.CloudDirectory;
import biz.evvimex.clouddirectory.service.Milter;

import de.syrivik.nanoweb.core.SimpleGetopt;
import de.syrivik.nanoweb.daemon.MiniServer;
import de.syrivik.nanoweb.example.DummyHandler;
import de.syrivik.nanoweb.mount.MountEntry;
import de.syrivik.nanoweb.mount.MountingHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Server {
	public static void main(String[] args) {

		System.setProperty("gnu.gcj.runtime.NameFinder.use_addr2line","false");
		// Re-wraps stdout and stderr with autoflush and UTF-8; if that fails, the default streams
		// stay in place and startup continues.
		try {
			// force UTF-8 on stdout / stderr
			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8"));
		} catch(Exception e) {
			System.err.println("Exception: " + e);
		}

		SimpleGetopt opts = new SimpleGetopt(args, "c:");
		int arg;
		while ((arg = opts.nextopt()) != -1) {
			// Only -c is handled; any other option letter falls through the switch with no effect.
			switch (arg) {
				case 'c':
					SiteConfig.config_path = opts.getOptarg();
					break;
			}
		}

		if (SiteConfig.config_path == null) {
			System.err.println("usage: clouddird -c <config-dir>");
			System.exit(1);
		}

		SiteConfig.loadGlobalConf();
		Database.init();
		Milter.startup();

		DummyHandler fallback = new DummyHandler();

		/**
		 * Starting ELAR messages Threads.
		 */
		
		try{
			
			if(SiteConfig.elarEnable()){
				
				System.out.println("Middleware : ELAR is enable....!.");
				File file_store =	new File(SiteConfig.elarStore());
				if(!file_store.exists())
					file_store.mkdirs();
				
				
				File file_archive =	new File(SiteConfig.elarArchive());
				if(!file_archive.exists())
					file_archive.mkdirs();
				
				System.out.println("Start ELAR engine....");
				// Starts one thread per configured slot; a missing or unparsable
				// elar.threadpool.size yields -1, so the loop starts none.
				for(int i=0; i < SiteConfig.getThreadPoolSize(); i++){
					new Thread(new ELAREngine(SiteConfig.keepEML())).start();
				}
				
			}
		}catch (Exception e) {
			// A missing elar.store or elar.archive makes new File throw NullPointerException,
			// which lands here and skips the rest of the ELAR startup while HTTP still starts.
			System.out.println("Exception : Error while starting ELAR: " + e);
		}

		MountEntry[] mounts = { 
			new MountEntry("clouddirectory", fallback, CloudDirectory.getMountEntries())
		};

		new MiniServer(SiteConfig.getHTTPPort(), 
			       new MountingHandler(fallback, mounts)).run();
	}
}
