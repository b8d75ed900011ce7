package com.torvoria.client.gui.simple;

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
					h.addMessage(1, "CMDLINE.NO.CONFIG.FILE");
					return;
				}
				if(Controller.isAlreadyRunning()) {
					h.addMessage(1, "CMDLINE.ALREADY.RUNNING");
					return;
				}
				if(changePass) {
					try {
						if(password == null) {
							h.addMessage(1, "CHANGEPASSFRM.MSG.NO.PASS");
							return;
						}
						Controller.changePass(h, password);
					} catch(Exception ex) {
						h.addMessage(1, "CHANGEPASS.SERVER.ERROR", ex);
						return;
					}
				}
				Controller.synchronize(h);
			} catch(Exception ex) {
				h.addMessage(1, "CMDLINE.GENERAL.ERROR", ex);
			} finally {
				try {
					if(!Controller.releaseLock()) {
						h.addMessage(1, "CMDLINE.ERROR.RELEASING.LOCK");
					}
				} catch(Exception ex) {
					h.addMessage(1, "CMDLINE.ERROR.RELEASING.LOCK", ex);
					System.exit(0);
				}
				System.exit(0);
			}
		} else {
			new LoginFrame().show();
		}
	}
}
