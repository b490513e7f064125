package biz.evvimex.clouddirectory.core;

import biz.evvimex.clouddirectory.SiteConfig;

import de.syrivik.nanoweb.core.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;

/**
 * Polling worker. It scans the store directory, locks one file, archives it with a fresh ELAR, and
 * sleeps when nothing is free.
 */
public class ELAREngine implements Runnable {

    private static String logname = "ELAREngine";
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
            RandomAccessFile rfile = null;
            String filename = null;
            String output = null;
            int size = 1;
            try {
                String path = SiteConfig.elarStore();
                File f = null;
                String names[] = null;
                f = new File(path);
                names = f.list();
                if (names != null && names.length != 0) {
                    // The class lock keeps threads in this JVM from scanning and locking at the
                    // same time. tryLock throws when this JVM already holds a lock on the file,
                    // and returns null when another process holds it.
                    synchronized (ELAREngine.class) {
                        for (String name : names) {
                            // Opened read-write because an exclusive lock needs a writable
                            // channel.
                            rfile = new RandomAccessFile(SiteConfig.elarStore() + name, "rw");
                            channel = rfile.getChannel();
                            try {
                                lock = channel.tryLock();
                            }
                            catch( Exception ee ) {
                                Log.error( logname, " Overlap : " + name );
                            }
                            if (lock != null) {
                                filename = name;
                                break;
                            } else {
                                try {
                                    channel.close();
                                } catch (Exception e) {
                                    Log.error(logname, "Error while releasing channel");
                                }
                                try {
                                    rfile.close();
                                } catch (Exception e) {
                                    Log.error(logname, "Error closing rfile");
                                }
                            }
                        }
                    }
                    // The lock stays held while writeXML runs and is released in finally.
                    if (filename != null) {
                        if (Files.exists((new File(SiteConfig.elarStore() + filename)).toPath())) {
                            new ELAR().writeXML(filename);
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
                    try {
                        rfile.close();
                    } catch (Exception e) {
                        Log.error(logname, "Error closing rfile");
                    }
                }
            }
        }
    }
}
