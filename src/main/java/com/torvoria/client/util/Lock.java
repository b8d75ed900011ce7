/*
 * Guards against a second running instance, either by an exclusive lock on .apus.lck in the
 * working directory or, in socket mode, by binding the configured lock port. exists() must run
 * first, since it loads cfgFile and, when it wins the file lock, keeps the lock and stream open in
 * the static fields that remove() later releases.
 */
package com.torvoria.client.util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.channels.FileLock;

public class Lock {

	private static ConfigFile cfgFile = null;
	private static FileOutputStream fos=null;
	private static String home = System.getProperty("user.dir");
	private static boolean isFileLock = true;
	private static FileLock lock=null;
	private static String LOCKFILE = ".apus.lck";
	private static ServerSocket srvSkt = null;
	
	public static boolean create() throws Exception {
		if(isFileLock) {
			File lockFile = new File(home+File.separator+LOCKFILE);
			return lockFile.createNewFile();
		}
		else {
			srvSkt = new ServerSocket(Integer.parseInt(cfgFile.getLockPort()));
			return (!srvSkt.isBound());
		}
	}
	
	public static boolean exists() throws Exception {
		if(cfgFile==null) cfgFile = new ConfigFile();
			if(isFileLock) {
			fos=new FileOutputStream(home+File.separator+LOCKFILE);
			// tryLock returns null when another process holds the lock, which counts as an
			// instance already running.
			lock=fos.getChannel().tryLock();
			if(lock==null) {
				fos.close();
				return true;
			}
			else
				return false;
			}
			else {
			try {
				srvSkt = new ServerSocket(Integer.parseInt(cfgFile.getLockPort()));
			} catch (BindException ioE){
				return true;
			}
			srvSkt.close();
			return false;
			}
	}
	
	public static boolean remove() throws Exception {
		if(isFileLock) {
		if(lock!=null){
			lock.release();
			fos.close();
			return true;
		}
		else
			return false;
		}
		else {
			srvSkt.close();
			return srvSkt.isClosed();
		}
	}

}
