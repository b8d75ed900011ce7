/*
 * Runs the client's jobs from static methods that share one configuration, which is loaded lazily
 * by the getters or by checkForConfigFile. changePass and synchronize each build a remote session
 * from the config's proxy and timeout settings. Each wraps its remote work in an optional dial-up
 * connect before and hang-up after. synchronize processes partnerships and then receives files,
 * reconnecting between attempts. changePass changes the remote password and saves it to the
 * config. The volatile session field lets setCancelState, called from another thread, stop either
 * job at its next cancel check.
 */
package com.torvoria.client.controller;

import JDUN.DialUpManager;

import com.Ostermiller.util.Browser;
import com.torvoria.client.comm.ApusClientSession;
import com.torvoria.client.comm.RuntimeEventHandler;
import com.torvoria.client.comm.exception.ClientCommException;
import com.torvoria.client.comm.exception.DesEncrypterException;
import com.torvoria.client.util.ConfigFile;
import com.torvoria.client.util.DeamonActivityConn;
import com.torvoria.client.util.Lock;
import com.torvoria.client.util.Logger;
import com.torvoria.client.util.Messages;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Controller {
	/**
	 * Shared configuration. It is replaced by writeConfData. changePass, synchronize,
	 * rotateAndClearLogs and testConn read it without a null check, so a loader must have run
	 * first.
	 */
	private static ConfigFile confFile = null;

	/**
	 * Holds the last result returned by Lock.create or Lock.remove.
	 */
	private static boolean hasLock = false;
	/**
	 * Attempts per step in synchronize; after three failures the step is abandoned and the method
	 * moves on.
	 */
	private static final int MAX_RETRIES = 3;

	/**
	 * Visible across threads so setCancelState reaches the session in use. synchronize sets it to
	 * null when it completes normally.
	 */
	private static volatile ApusClientSession session = null;
	/**
	 * Built from the same settings as session and passed with it to the activity connection. This
	 * class never logs it in.
	 */
	private static ApusClientSession sessionActiveConn = null;

	/**
	 * Steps run in a fixed order: dial, login, change password, save config, logoff, then hang up.
	 * Login and password-change exceptions are swallowed without a message.
	 */
	public static void changePass(RuntimeEventHandler runtimeEventHandler,
			String novaSenha) {

		session = new ApusClientSession(runtimeEventHandler, confFile
				.getProxyHost(), confFile.getProxyPort(), confFile
				.getProxyUser(), confFile.getProxyPass(), confFile
				.getProxyNTLMDomain(), confFile.getProxyNTLMHost(), confFile
				.getCommSoTimeout(), confFile.getCommConnTimeout(), confFile
				.getCommEnv(), confFile.getUseNTLMAuth());

		// se configurado, faz a conexao dial up
		if (confFile.getUseDialUp()) {
			runtimeEventHandler.addMessage(RuntimeEventHandler.INFO,
					Messages.getMessage("DIALUP.STARTING.CONN"),
					new Object[] { confFile.getDialUpConn() });
			try {
				// Returning here bypasses the try below, so no hang-up is attempted for a
				// connection that failed to dial.
				if (!dial(confFile.getDialUpConn())) {
					runtimeEventHandler.addMessage(
							RuntimeEventHandler.ERROR, Messages
									.getMessage("DIALUP.ERROR.CONNECTING"));
					return;
				}
				runtimeEventHandler.addMessage(
						RuntimeEventHandler.INFO, Messages
								.getMessage("DIALUP.CONN.OK"));
			} catch (Exception e) {
				runtimeEventHandler.addMessage(
						RuntimeEventHandler.ERROR, Messages
								.getMessage("DIALUP.ERROR.CONNECTING"), e);
				return;
			}
		}

		try {
			// A cancel here returns through the outer finally, so the dial-up line is still hung
			// up.
			if (session.getCancelState())
				return;

			session.login(confFile.getRemoteUser(), confFile.getRemotePass(),
					true);

			try {
				if (session.getCancelState())
					return;
				session.changePass(confFile.getRemotePass(), novaSenha);
				// The config changes only after the server accepted the new password. If write
				// fails, memory holds the new password while the file keeps the old one.
				confFile.setRemotePass(novaSenha);

				try {
					confFile.write();
				} catch (Exception e) {
					runtimeEventHandler.addMessage(
							RuntimeEventHandler.ERROR, Messages
									.getMessage("CHANGEPASS.ERROR.WRITTING.CONF.FILE"));
				}

			} finally {
				// Logs off whenever login succeeded, including after a cancel or a failed change.
				session.logoff();
			}

		} catch (Exception e) {
			// falhas na troca de senha sao ignoradas

		} finally {
			
			// se configurado, faz a desconexao dial up
			if (confFile.getUseDialUp()) {
				runtimeEventHandler.addMessage(RuntimeEventHandler.INFO,
						Messages.getMessage("DIALUP.HANGING.UP"),
						new Object[] { confFile.getDialUpConn() });
				try {
					if (!hangup(confFile.getDialUpConn())) {
						runtimeEventHandler.addMessage(
								RuntimeEventHandler.ERROR, Messages
										.getMessage("DIALUP.ERROR.HANGING.UP"));
						return;
					}
					runtimeEventHandler.addMessage(
							RuntimeEventHandler.INFO, Messages
									.getMessage("DIALUP.HANGUP.OK"));
				} catch (Exception e) {
					runtimeEventHandler.addMessage(
							RuntimeEventHandler.ERROR, Messages
									.getMessage("DIALUP.ERROR.HANGING.UP"), e);
					return;
				}
			}

		}
	}

	/**
	 * When no config file exists, confFile keeps whatever value it already had.
	 */
	public static boolean checkForConfigFile() throws Exception {
		if (ConfigFile.checkForConfigFile()) {
			confFile = new ConfigFile();
			return true;
		} else
			return false;
	}

	public static boolean checkForLogFiles() {
		return Logger.checkForLogFiles();
	}

	/**
	 * Any nonzero result code from the synchronous dial counts as failure.
	 */
	public static boolean dial(String conn) throws Exception {
		DialUpManager dm = new DialUpManager();
		int nResult = dm.dialEntrySynchronous(conn);

		if (nResult != 0)
			return false;
		else
			return true;
	}

	/**
	 * Same lazy-load pattern as the other getters: the first caller creates the ConfigFile and
	 * later calls reuse it.
	 */
	public static boolean getDebugStatus() throws Exception {
		if (confFile == null)
			confFile = new ConfigFile();

		return confFile.getDebugEnabled();
	}

	/**
	 * Returns null outside Windows without creating a DialUpManager.
	 */
	public static String[] getDialUpConnections() throws Exception {
		if (!isWindowsEnvironment())
			return null;

		DialUpManager dialUp = new DialUpManager();
		return dialUp.getEntryNames();
	}

	public static String getLocalUser() throws Exception {
		if (confFile == null)
			confFile = new ConfigFile();

		return confFile.getLocalUser();
	}

	public static boolean getLock() throws Exception {
		hasLock = Lock.create();
		return hasLock;
	}

	public static String getRemotePass() throws Exception {
		if (confFile == null)
			confFile = new ConfigFile();

		return confFile.getRemotePass();
	}

	public static String getRemoteUser() throws Exception {
		if (confFile == null)
			confFile = new ConfigFile();

		return confFile.getRemoteUser();
	}

	public static boolean hangup(String conn) throws Exception {
		DialUpManager dm = new DialUpManager();
		return dm.hangUpEntry(conn);
	}

	public static boolean isAlreadyRunning() throws Exception {
		return Lock.exists();
	}

	/**
	 * Case-insensitive substring test, so " Windows 10" gives true and a null property gives
	 * false.
	 */
	public static boolean isWindowsEnvironment() {
		String osName = System.getProperty("os.name");

		if (osName != null
				&& (osName.trim().toLowerCase().indexOf("windows") >= 0))
			return true;
		else
			return false;
	}

	/**
	 * user and password must be non-null because equals is called on them. Both must match the
	 * stored values exactly, including case.
	 */
	public static boolean loginLocal(String user, String password)
			throws Exception {
		if (confFile == null)
			confFile = new ConfigFile();

		if (user.equals(confFile.getLocalUser())
				&& password.equals(confFile.getLocalPass()))
			return true;
		else
			return false;
	}

	public static boolean prepareLogToSend() {
		return Logger.packLogFiles();
	}

	public static void registerJDUN() {
		// registra JDUN
		DialUpManager
				.setRegistrationKey("XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");

	}

	public static boolean releaseLock() throws Exception {
		hasLock = Lock.remove();
		return hasLock;
	}

	/**
	 * The backup-day setting is a string parsed to a long, so "7" becomes 7. A non-numeric value
	 * throws NumberFormatException.
	 */
	public static boolean rotateAndClearLogs() {
		return Logger.rotateAndClearLogs(Long.parseLong(confFile.getBkpDays()));
	}

	/**
	 * Reads the volatile field once, so the null check and the call use the same session even if
	 * synchronize clears the field meanwhile.
	 */
	public static void setCancelState() {
		ApusClientSession atual = session;
		if (atual != null)
			atual.setCancelState(true);
	}

	public static void startWebAdmin() throws IOException {
		Browser.init();
		Browser.displayURL("http://www.webadmin.example/infotrack");

	}

	/**
	 * Rotates logs, dials if configured, and logs in. It then runs the partnership step and then
	 * the file-receive step, each up to MAX_RETRIES times. Afterwards it logs off, deactivates the
	 * activity connection and hangs up.
	 */
	public static void synchronize(RuntimeEventHandler runtimeEventHandler) {
		runtimeEventHandler.addMessage(RuntimeEventHandler.INFO,
				"MAINFRM.TITLE");

		// A rotation failure is only reported; synchronization continues.
		if ( !rotateAndClearLogs() )
			runtimeEventHandler.addMessage(RuntimeEventHandler.ERROR, 
			Messages.getMessage("MAINFRM.MSG.ERR.ROTATING.LOGS"));

		// recupera parametros de execucao do arquivo de propriedades
		int numRetries = 0;
		boolean executar = false;
		DeamonActivityConn activityConn= null;
		session = new ApusClientSession(runtimeEventHandler, 
				confFile.getProxyHost(), confFile.getProxyPort(), 
				confFile.getProxyUser() ,confFile.getProxyPass(), 
				confFile.getProxyNTLMDomain(), confFile.getProxyNTLMHost(), 
				confFile.getCommSoTimeout(), confFile.getCommConnTimeout(),
				confFile.getCommEnv(), confFile.getUseNTLMAuth());
		sessionActiveConn = new ApusClientSession(runtimeEventHandler, 
				confFile.getProxyHost(), confFile.getProxyPort(), 
				confFile.getProxyUser() ,confFile.getProxyPass(), 
				confFile.getProxyNTLMDomain(), confFile.getProxyNTLMHost(),
				confFile.getCommSoTimeout(), confFile.getCommConnTimeout(),
				confFile.getCommEnv(), confFile.getUseNTLMAuth());	

		// se configurado, faz a conexao dial up
		if (confFile.getUseDialUp()) {
			runtimeEventHandler
					.addMessage(RuntimeEventHandler.INFO, Messages
							.getMessage("DIALUP.STARTING.CONN"),
									new Object[] { confFile.getDialUpConn() });
			try {
				if (!dial(confFile.getDialUpConn())) {
					runtimeEventHandler.addMessage(
							RuntimeEventHandler.ERROR, Messages
									.getMessage("DIALUP.ERROR.CONNECTING"));
					return;
				}
				runtimeEventHandler.addMessage(
						RuntimeEventHandler.INFO, Messages
								.getMessage("DIALUP.CONN.OK"));
			} catch (Exception e) {
				runtimeEventHandler.addMessage(
						RuntimeEventHandler.ERROR, Messages
								.getMessage("DIALUP.ERROR.CONNECTING"), e);
				return;
			}
		}

		// conexao e download dos arquivos
		try {

			if (session.getCancelState())
				return;

			// Timeouts are multiplied by 1000 for the activity connection, so 30 becomes 30000,
			// while the sessions receive the unscaled values.
			activityConn = DeamonActivityConn.getActivityConn(
					confFile.getCommSoTimeout()*1000, 
					confFile.getCommConnTimeout()*1000);
					
			session.login(confFile.getRemoteUser(), confFile.getRemotePass(), false);

			try {
				// Marked active again after every login, including reconnects inside the retry
				// loops.
				activityConn.setActive(true,session,sessionActiveConn);
				numRetries = 0;
				executar = true;

				// executar becomes true only on failure. For example, two failures then a success
				// mean three attempts and numRetries ends at 2. Three failures end the loop, and
				// file receiving still runs.
				while (executar && numRetries < MAX_RETRIES) {
					executar = false;

					try {
						if (session.getCancelState())
							return;

						session.getAndProccessPartnerships(confFile
						.getUsePartnershipXml(), Integer
						.parseInt(confFile
						.getTimeOutPartnershipXml()), confFile
						.getRemoteUser());

					} catch (Exception e1) {
						// reconecta ao servidor antes de tentar novamente
						session.logoff();
						// If this reconnect throws, the exception leaves both loops and reaches
						// the outer catch. File receiving is then skipped, and the inner finally
						// still logs off.
						session.login(confFile.getRemoteUser(),
								confFile.getRemotePass(), false);
						activityConn.setActive(true,session,sessionActiveConn);

						executar = true;
						numRetries++;	

						runtimeEventHandler.addMessage(
								RuntimeEventHandler.INFO,
								"Ocorreu erro em "
										+ "session.getAndProccessPartnerships() - "
										+ "tentativa "
										+ numRetries
										+ ": "
										+ Messages
												.getMessage(e1
														.getMessage()));
					}
				}

				// Resets the retry state so the receive step gets its own three attempts.
				executar = true;
				numRetries = 0;

				while (executar && numRetries < MAX_RETRIES) {
					executar = false;

					try {
						if (session.getCancelState())
							return;

						session.receiveFiles();

					} catch (Exception e) {
						// The counter is printed before it is incremented, so the first failure
						// reports attempt 0.
						runtimeEventHandler.addMessage(
								RuntimeEventHandler.INFO,
								"Ocorreu erro session.receiveFiles() - "
								+ "tentativa " + numRetries + ": "
								+ Messages.getMessage(e.getMessage()));

						// reconecta ao servidor antes de tentar novamente
						session.logoff();
						session.login(confFile.getRemoteUser(),
								confFile.getRemotePass(), false);
						activityConn.setActive(true,session,sessionActiveConn);

						executar = true;
						numRetries++;	
					}
				}

			}finally{
				try {
					// Logoff errors are dropped so that deactivation and hang-up in the outer
					// finally still run.
					session.logoff();
				} catch (ClientCommException e1) {}
			}		
		} catch (Exception e) {
			// Written only to standard output, not to the event handler.
			System.out.print(e.toString());

		} finally {
			// activityConn is still null if cancel or a failure happened before getActivityConn.
			if (activityConn != null)
				activityConn.setActive(false,session,sessionActiveConn);
			
			// se configurado, faz a desconexao dial up
			if (confFile.getUseDialUp()) {
				runtimeEventHandler.addMessage(RuntimeEventHandler.INFO,
						Messages.getMessage("DIALUP.HANGING.UP"), new Object[] { confFile.getDialUpConn() });
				try {
					if (!hangup(confFile.getDialUpConn())) {
						runtimeEventHandler.addMessage(RuntimeEventHandler.ERROR,
								Messages.getMessage("DIALUP.ERROR.HANGING.UP"));
						// Returning from this finally skips terminate below, leaving the session
						// field set.
						return;
					}
					runtimeEventHandler.addMessage(RuntimeEventHandler.INFO,
							Messages.getMessage("DIALUP.HANGUP.OK"));
				} catch (Exception e) {
					runtimeEventHandler.addMessage(RuntimeEventHandler.ERROR,
							Messages.getMessage("DIALUP.ERROR.HANGING.UP"), e);
					return;
				}
			}
		}

		// Reached only when no early return occurred. Clearing the field afterwards makes later
		// setCancelState calls do nothing.
		session.terminate();
		session = null;
		System.gc();
	}

	public static boolean testConn(String pxHost, String pxPort,
			String pxUser, String pxPass,
			String pxNTLMDomain, String pxNTLMHost, boolean isNTLMAuth) {
		
		// A throwaway session with no event handler; only the proxy values come from the
		// arguments, the timeouts and environment from confFile. It is not stored in session, so
		// setCancelState cannot reach it.
		ApusClientSession localSession = new ApusClientSession(null, 
				pxHost, pxPort, pxUser, pxPass, pxNTLMDomain, pxNTLMHost, 
				confFile.getCommSoTimeout(), confFile.getCommConnTimeout(),
				confFile.getCommEnv(), isNTLMAuth);
		
		try {
			if (localSession.testConn())
				return true;
			else
				return false;
		} catch (ClientCommException ccE) {
			// Only ClientCommException maps to false; unchecked exceptions propagate to the
			// caller.
			return false;
		}
		
	}
	
	public static void writeConfData(ConfigFile newConfFile)
		throws FileNotFoundException, IOException, DesEncrypterException {
		// Writes first; the shared config is swapped only if the write succeeds, so a failed write
		// leaves the old config in use.
		newConfFile.write();
		confFile = newConfFile;
	}	
}
