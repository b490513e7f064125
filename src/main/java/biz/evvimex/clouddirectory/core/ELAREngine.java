package biz.evvimex.clouddirectory.core;

import biz.evvimex.clouddirectory.SiteConfig;

import de.syrivik.nanoweb.core.Log;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Polling worker. It scans the store directory, locks one file, archives it with a fresh ELAR, and
 * sleeps when nothing is free.
 */
public class ELAREngine implements Runnable {

    private static String logname = "ELAREngine";
    /**
     * Names of the files that threads of this JVM hold locked, guarded by the class lock. Closing
     * any channel to a file drops every lock this process holds on it, so no other thread may
     * open such a file.
     */
    private static final Set<String> locked = new HashSet<String>();
    private boolean keepEML = true;

    public ELAREngine(boolean keepEML) {
        this.keepEML = keepEML;
    }

    @Override
    public void run() {
        FileChannel channel;
        while (true) {
            FileLock lock = null;
            channel = null;
            String filename = null;
            try {
                String path = SiteConfig.elarStore();
                String names[] = new File(path).list();
                if (names != null && names.length != 0) {
                    // The class lock keeps threads in this JVM from scanning and locking at the
                    // same time. Files locked here are skipped; tryLock returns null when
                    // another process holds the lock.
                    synchronized (ELAREngine.class) {
                        for (String name : names) {
                            if (locked.contains(name)) {
                                continue;
                            }
                            // Opened read-write because an exclusive lock needs a writable
                            // channel, but never created: a file archived and removed since the
                            // listing is skipped.
                            try {
                                channel = FileChannel.open(new File(SiteConfig.elarStore() + name).toPath(),
                                        StandardOpenOption.READ, StandardOpenOption.WRITE);
                            } catch (NoSuchFileException gone) {
                                continue;
                            }
                            try {
                                lock = channel.tryLock();
                            }
                            catch( Exception ee ) {
                                Log.error( logname, " Overlap : " + name );
                            }
                            if (lock != null) {
                                filename = name;
                                locked.add(name);
                                break;
                            } else {
                                try {
                                    channel.close();
                                } catch (Exception e) {
                                    Log.error(logname, "Error while releasing channel");
                                }
                            }
                        }
                    }
                    // The lock stays held while writeXML runs and is released in finally.
                    if (filename != null) {
                        if (Files.exists((new File(SiteConfig.elarStore() + filename)).toPath())) {
                            // A record that could not be stored stays in the store; wait before
                            // trying again.
                            if (!new ELAR().writeXML(filename)) {
                                Thread.sleep(SiteConfig.elarThreadSleepTime());
                            }
                        } else {
                            Log.debug(logname, "File do not exists really " + filename);
                        }
                    } else {
                        // Every file is locked elsewhere, so wait before scanning again.
                        Thread.sleep(SiteConfig.elarThreadSleepTime());
                    }
                } else {
                    Log.debug(logname, "No files in store - sleep ......");
                    Thread.sleep(SiteConfig.elarThreadSleepTime());
                }
            } catch (InterruptedException e) {
                // Interrupted while sleeping: the worker ends.
                return;
            } catch (Exception e) {
                Log.error(logname, "Tried to store in DB" , e);
                try {
                    Thread.sleep(SiteConfig.elarThreadSleepTime());
                } catch (Exception ee) {
                    Log.error(logname, "Error while tried to sleep thread after error in archive process", ee);
                }
            } finally {
                // Only the locked file's channel is still open here. Channels that failed to lock
                // were closed inside the scan.
                if (lock != null) {
                    try {
                        lock.release();
                    } catch (Exception e) {
                        Log.error(logname, "Error while releasing lock");
                    }
                    try {
                        channel.close();
                    } catch (Exception e) {
                        Log.error(logname, "Error while releasing channel");
                    }
                    synchronized (ELAREngine.class) {
                        locked.remove(filename);
                    }
                }
            }
        }
    }
}
