/*
 * Starts the client as a one-shot command-line synchronization when "-sync" is given, and
 * otherwise shows the login window. The command-line path checks for a config file and a running
 * instance, optionally changes the password passed after "-password", synchronizes, then releases
 * the lock and exits.
 */
package com.torvoria.client.gui.simple;

import com.torvoria.client.comm.RuntimeEventHandler;
import com.torvoria.client.controller.Controller;

public class Run {

	public static void main(String[] args) {
		Controller.registerJDUN();
		boolean commandLine = false;
		boolean changePass = false;
		String password = null;
		for(int i = 0; i < args.length; i++) {
			if(args[i].trim().equals("-sync")) {
				commandLine = true;
			}
			if(args[i].trim().equals("-password")) {
				changePass = true;
				try {
					// If "-password" is the last argument the index is out of range, so password
					// stays null and that is reported below instead of synchronizing.
					password = args[i+1];
				} catch(Exception ex) {
					password = null;
				}
			}
			
		}
		if(commandLine) {
			CommandLineExecRuntimeEventHandler h = new CommandLineExecRuntimeEventHandler();
			try {
				if(!Controller.checkForConfigFile()) {
					h.addMessage(RuntimeEventHandler.ERROR, "CMDLINE.NO.CONFIG.FILE");
					return;
				}
				if(Controller.isAlreadyRunning()) {
					h.addMessage(RuntimeEventHandler.ERROR, "CMDLINE.ALREADY.RUNNING");
					return;
				}
				if(changePass) {
					try {
						if(password == null) {
							h.addMessage(RuntimeEventHandler.ERROR, "CHANGEPASSFRM.MSG.NO.PASS");
							return;
						}
						Controller.changePass(h, password);
					} catch(Exception ex) {
						h.addMessage(RuntimeEventHandler.ERROR, "CHANGEPASS.SERVER.ERROR", ex);
						return;
					}
				}
				Controller.synchronize(h);
			} catch(Exception ex) {
				h.addMessage(RuntimeEventHandler.ERROR, "CMDLINE.GENERAL.ERROR", ex);
			} finally {
				// The early returns above still pass through this block, so the lock release and
				// the exit run on every command-line path.
				try {
					if(!Controller.releaseLock()) {
						h.addMessage(RuntimeEventHandler.ERROR, "CMDLINE.ERROR.RELEASING.LOCK");
					}
				} catch(Exception ex) {
					h.addMessage(RuntimeEventHandler.ERROR, "CMDLINE.ERROR.RELEASING.LOCK", ex);
					System.exit(0);
				}
				System.exit(0);
			}
		} else {
			new LoginFrame().show();
		}
	}
}
