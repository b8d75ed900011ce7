/*
 * Runs one client session against the partner portal over a single commons-httpclient HttpClient,
 * which holds the proxy settings, timeouts and session cookies that every request shares. The
 * constructor builds all operation URLs from the chosen environment; login must succeed before the
 * send and receive jobs, because it creates the per-user directories those jobs read and write.
 * Most server calls follow one pattern: execute, release the connection, require status 200, parse
 * the XML reply with external entities disabled, then let checkResult turn an ERROR status into an
 * exception. Sending records each file in lastFile.dat, with its MD5, before telling the server,
 * so that checkBrokenSentFile can settle an interrupted send on the next run. Receiving downloads
 * zips, places their data files, acknowledges them and then uploads zipped control records; both
 * jobs stop at the next checkpoint once cancelState is true.
 */
package com.torvoria.client.comm;

import com.torvoria.apus2.ObjectHolder;
import com.torvoria.client.comm.exception.AckFileException;
import com.torvoria.client.comm.exception.ChangePasswordException;
import com.torvoria.client.comm.exception.ClientCommException;
import com.torvoria.client.comm.exception.DispFilesException;
import com.torvoria.client.comm.exception.DownloadException;
import com.torvoria.client.comm.exception.ListFilesException;
import com.torvoria.client.comm.exception.LoginException;
import com.torvoria.client.comm.exception.MD5Exception;
import com.torvoria.client.comm.exception.PartnershipsException;
import com.torvoria.client.comm.exception.PrePosProcessException;
import com.torvoria.client.comm.exception.ProcDispFileException;
import com.torvoria.client.comm.exception.ProcSentFileException;
import com.torvoria.client.comm.exception.SendLogFilesException;
import com.torvoria.client.comm.exception.UploadException;
import com.torvoria.client.util.DeamonActivityConn;
import com.torvoria.client.util.FileUtil;
import com.torvoria.client.util.Logger;
import com.torvoria.client.util.MD5Helper;
import com.torvoria.client.util.Messages;
import com.torvoria.client.util.WildcardFileFilter;
import com.torvoria.client.util.Zipper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ApusClientSession {

	/**
	 * Drains one output stream of a child process on its own thread, so that a full pipe buffer
	 * cannot stall the child. Lines are read until end of stream whether or not they are printed;
	 * printOutput only decides whether each non-blank line reaches the event handler.
	 */
	class StreamGobbler extends Thread
	{
	    InputStream is;
	    String type;
	    boolean printOutput = false;
	    
	    /**
	     * type is only a label put before each printed line, such as "Error" or "Output" as passed
	     * by executaPrePosProcessamento.
	     */
	    StreamGobbler(InputStream is, String type, boolean printOutput)
	    {
	        this.is = is;
	        this.type = type;
	        this.printOutput = printOutput;
	    }
	    
	    /**
	     * Ends when the child closes the stream, which normally happens when the process exits;
	     * the reader is not closed here.
	     */
	    public void run()
	    {
	        try
	        {
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);
	            String line=null;
	            
	            while ( (line = br.readLine()) != null)
	                if (this.printOutput)
	                	if (line.trim().length() > 0)
	                	{
	                		// For type "Error" and the line "disk full" this logs "Error>disk
	                		// full" at DEBUG level.
	                		eventhandler.addMessage(RuntimeEventHandler.DEBUG, new StringBuffer(String.valueOf(type)).append(">").append(line).toString());
	                	}
	        } 
	        catch (IOException ioE) 
	        {
	            // A read failure is only logged, and the thread then ends; the process that owns
	            // the stream is not affected.
	            eventhandler.addMessage(RuntimeEventHandler.ERROR, "PREPOS.PROC.ERROR", ioE);
	        }
	    }    
	}

	//COTROLE CANCEL DA OPERACAO
	private boolean cancelState = false;

	/**
	 * Every String URL field in this class is built once by prepareWorkURLs from the environment's
	 * base address, and stays fixed for the life of the session.
	 */
	private String ackURL;

	private String brokenFileURL;

	private String changePassURL;

	/**
	 * Set by login. It holds the .ctl.xml and .ctl.zip control files and dispResultsFile.dat
	 * between distribution and the report upload.
	 */
	private File dispControlDir;

	/**
	 * Set by login. receiveFile writes downloaded zips here, and dispFiles processes every .zip it
	 * finds here.
	 */
	private File downloadDir;

	private String downloadFileURL;

	private String getCounterFilesToReceiveURL;

	private String getFileListURL;

	// DIRETORIOS DE TRABALHO
	private File homeDir;

	/**
	 * Shared by all requests, so cookies set by login, including the session cookie read through
	 * getCookies, carry over to later calls. terminate sets it to null, and it must not be used
	 * after that.
	 */
	private HttpClient httpClient;
	
	// Autenticacao NTLM Proxy
	private AuthScope authScope;

	/**
	 * authScope and credent are only assigned when a proxy user is configured; otherwise both stay
	 * null and no proxy credentials are registered.
	 */
	private Credentials credent;
	
	private String logBordoURL;

	// URLs DE OPERACAO DIARIOS
	private String logSessaoURL;
	
	private String loginURL;

	private String logoffURL;
	
	private String partnershipsURL;

	private String postLogFilesURL;
	private String procDispFileURL;
	private String procSentURL;
	
	private String contexto;
	private String dominio;
	private String endereco;
	// configuracoes de comunicacao via HTTP / HTTPS
	private String protocolo;
	/**
	 * protocolo, dominio, portaHttp, contexto and endereco are all set together by prepareWorkURLs
	 * before the HttpClient is created, because the constructor's host setup and protocol
	 * registration read them.
	 */
	private int portaHttp;

	/**
	 * The four domain constants are the hosts that prepareWorkURLs chooses between, by environment
	 * name.
	 */
	private final String dominioLocal = "localhost";
	private final String dominioDesv = "www1.portal.example";
	private final String dominioHom = "homolog.portal.example";
	private final String dominioProd = "www.portal.example";
	
	// LOGING E SENHA DO USUARIO
	private String usuario = null;
	/**
	 * usuario and senha are stored by login on each call, before the request is made.
	 */
	private String senha = null;
	
	// Base de partnerships de envio / recebimento
	private final String PARTNERSHIP_XML = "partnerships.xml";

	// EVENT HANDLING
	private RuntimeEventHandler eventhandler;

	/**
	 * Created only when the constructor gets a non-null event handler. It carries out the file
	 * moves in dispFiles, checkBrokenSentFile, getDispControlFiles and processSentFile.
	 */
	private FileUtil fu;

	// Teste de conexao
	private String testConnURL;
	/**
	 * Ends in "JSESSIONID=" so activeConn can append the current session id.
	 */
	private String activeConnURL;

	// URLS DE OPERACAO
	private String trackingURL;
	/**
	 * Ends in "storeDir=", so callers must append the encoded target directory, then
	 * "&sessionIdToBeValidated=" and the session id.
	 */
	private String uploadFileURL;

	// DIRETORIOS DE TRABALHO
	private File uploadDir;
	/**
	 * workDir receives unzipped download contents and the combined dispControl.zip. uploadDir is
	 * created by login like the others.
	 */
	private File workDir;

	/**
	 * Takes the proxy port as text and both timeouts in seconds. commEnv selects the server
	 * environment. A non-numeric pxPort makes Integer.parseInt throw NumberFormatException out of
	 * the constructor. The order of steps matters: URLs first, then protocol registration, then
	 * the client, its state, and finally the proxy credentials, which are added to the state
	 * already installed.
	 */
	public ApusClientSession(RuntimeEventHandler eventhandler, String pxHost, String pxPort, String pxUser, String pxPass, String pxNTLMDomain, String pxNTLMHost, int commSoTimeout, int commConnTimeout, String commEnv, boolean isNTLMAuth) {
		// EVENT HANDLING
		if (eventhandler != null)
			this.eventhandler = eventhandler;

		// PREPARE URLS
		prepareWorkURLs(commEnv);
		
		// SE FOR DESENVOLVIMENTO OU HOMOLOGACAO
		if (commEnv.equals("DEV-HTTPS") || commEnv.equals("HOM-HTTPS")) {
			// DUMMY PROTOCOL
			Protocol.registerProtocol(protocolo, new Protocol(protocolo, new SelfSignedSSLProtocolSocketFactory(), portaHttp));
		}

		// HTTP CLIENT
		httpClient = new HttpClient();
		// Binds the client to the environment's host, port and scheme, so the methods can post to
		// full URLs built from the same base.
		httpClient.getHostConfiguration().setHost(dominio, portaHttp, protocolo);
		
		// DUMMY COOKIE
		Cookie httpClientCookie = new Cookie(dominio, "HTTPCLIENT_ENABLED", "", "/", null, false);
		// Seeds the state with a cookie named HTTPCLIENT_ENABLED, empty value, path "/", no
		// expiry, not secure, for the environment's domain. The state is installed further down,
		// after the timeouts are set.
		HttpState initialState = new HttpState();
		initialState.addCookie(httpClientCookie);
		
		// Browser-compatible policy applies lenient cookie matching to the session cookies the
		// server sets.
		httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		
		// AJUSTE DE TIMEOUT DE CONEXAO
		if (commSoTimeout > 0) {
			// Socket timeout values from 1 to 14 seconds are logged and ignored, and zero or
			// negative values leave the library default. For example, 30 passes the check and
			// becomes 30000 ms at the setSoTimeout call.
			if (commSoTimeout < 15)
				Logger.addTimestampedMessage(new StringBuffer("DEBUG").append("\t")
														.append("commSoTimeout < 15s, ajuste desprezado. ")
														.append(commSoTimeout).toString());
			else {
				Logger.addTimestampedMessage(new StringBuffer("DEBUG").append("\t")
														.append("commSoTimeout = ")
														.append(commSoTimeout).toString());
				httpClient.getParams().setSoTimeout(commSoTimeout * 1000);
			}
		}
		if (commConnTimeout > 0) {
			if (commConnTimeout < 1)
				Logger.addTimestampedMessage(new StringBuffer("DEBUG").append("\t")
														.append("commConnTimeout < 1m, ajuste desprezado. ")
														.append(commConnTimeout).toString());
			else {
				Logger.addTimestampedMessage(new StringBuffer("DEBUG").append("\t")
														.append("commConnTimeout = ")
														.append(commConnTimeout).toString());
				// The connection manager timeout bounds how long a request waits for a pooled
				// connection. A positive value such as 5 becomes 5000 ms, and zero or negative
				// keeps the default.
				httpClient.getParams().setConnectionManagerTimeout(commConnTimeout * 1000);
			}
		}

		// Replaces the client's default state with the one holding the seed cookie. Proxy
		// credentials below are written into this same object through getState.
		httpClient.setState(initialState);
		
		// CONFIGURACAO DE PROXY
		if ((pxHost != null) && (pxPort != null)) {
			// A proxy is only configured when host and port are both non-null and not blank after
			// trimming; otherwise connections go direct.
			if (!pxHost.trim().equals("") && !pxPort.trim().equals("")) {
				// PROXY HOST & PORT
				httpClient.getHostConfiguration().setProxy(pxHost, Integer.parseInt(pxPort));

				// PROXY AUTHENTICATION
				if (pxUser != null) {
					// Without a non-blank proxy user no credentials are registered, so a proxy
					// that demands authentication will refuse the requests.
					if (!pxUser.trim().equals("")) {
						
						// Autenticacao NTLM Proxy
						if (isNTLMAuth) {
							// NTLM scope is built on pxNTLMHost and the proxy port, with
							// pxNTLMDomain as the realm only when it is non-blank. A blank or null
							// password is passed as null in both branches.
							if(pxNTLMDomain == null || "".equals(pxNTLMDomain.trim()))
								authScope = new AuthScope(pxNTLMHost, Integer.parseInt(pxPort));
							else
								authScope = new AuthScope(pxNTLMHost, Integer.parseInt(pxPort), pxNTLMDomain);
							credent = new NTCredentials(pxUser, (pxPass == null) || (pxPass.trim().equals("")) ? null : pxPass, pxNTLMHost, pxNTLMDomain);
						} else {
							// Basic proxy authentication is scoped to the proxy host and port
							// themselves.
							authScope = new AuthScope(pxHost, Integer.parseInt(pxPort));
							credent = new UsernamePasswordCredentials(pxUser, (pxPass == null) || (pxPass.trim().equals("")) ? null : pxPass);
						}
						
						// Credentials take effect for any proxy challenge matching authScope on
						// every later request of this client.
						httpClient.getState().setProxyCredentials(authScope, credent);
					}
				}
			}
		}

		// FILE OPERATIONS
		if (eventhandler != null)
			fu = new FileUtil(this.eventhandler);
	}

	// FUNCAO AUXILIAR - PARTE DE GET FILE LIST
	private void ackFile(String arquivo) throws ClientCommException, AckFileException, AuthenticationException {

		// Confirms to the server that a downloaded file was received, posting its server-side name
		// as "arquivo". dispFiles calls it after the data file is in place, and treats any
		// exception as a reason to remove what it placed. Transport, HTTP status and reply-reading
		// errors become ClientCommException; unparseable XML and a server ERROR become
		// AckFileException.
		PostMethod ackPost = new PostMethod(ackURL);

		NameValuePair nomeArquivoVP = new NameValuePair("arquivo", arquivo);

		ackPost.setRequestBody(new NameValuePair[] { nomeArquivoVP });

		eventhandler.addMessage(RuntimeEventHandler.INFO, "ACKFILE.STARTING.OPERATION");

		String xmlData = null;
		try {
			httpClient.executeMethod(ackPost);
			xmlData = ackPost.getResponseBodyAsString();
		}
		catch (HttpException httpE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "ACKFILE.HTTP.COMM.ERROR", httpE);
			throw new ClientCommException("ACKFILE.HTTP.COMM.ERROR", httpE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "ACKFILE.IO.COMM.ERROR", ioE);
			throw new ClientCommException("ACKFILE.IO.COMM.ERROR", ioE);
		}
		// The whole body has already been read into xmlData, so releasing the connection here
		// still leaves the status code and xmlData usable below.
		ackPost.releaseConnection();

		// Anything but 200 fails, redirects included, since this method does not follow them.
		if (ackPost.getStatusCode() != HttpStatus.SC_OK) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "ACKFILE.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(ackPost.getStatusCode())).toString()});
			throw new ClientCommException("ACKFILE.UNEXPECTED.HTTP.CODE");
		}

		Document doc = null;

		// The body is trimmed before parsing, because leading whitespace before the XML
		// declaration would make the parser reject it.
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "ACKFILE.PARSING.XML.DATA", new Object[] {xmlData.trim()});
		try {
			doc = parseXML(xmlData.trim());
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "ACKFILE.XML.PARSED.OK");

			// A non-null result means the reply carried status ERROR; its text is logged, and the
			// exception carries only the message key.
			String result = checkResult(doc);
			if (result != null) {
				// ERRO
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "ACKFILE.SERVER.ERROR", new Object[] { result });
				throw new AckFileException("ACKFILE.SERVER.ERROR");
			}
		}
		catch (ParserConfigurationException pcE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "ACKFILE.XML.DATA", pcE);
			throw new AckFileException("ACKFILE.XML.DATA", pcE);
		}
		catch (SAXException saxE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "ACKFILE.XML.DATA", saxE);
			throw new AckFileException("ACKFILE.XML.DATA", saxE);
		}
		catch (MalformedURLException murlE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "ACKFILE.XML.DATA", murlE);
			throw new AckFileException("ACKFILE.XML.DATA", murlE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "ACKFILE.IO.ERROR.XML.DATA", ioE);
			throw new ClientCommException("ACKFILE.IO.ERROR.XML.DATA", ioE);
		}
		eventhandler.addMessage(RuntimeEventHandler.INFO, "ACKFILE.OK");
	}

	// FUNCAO AUXILIAR
	private void apagaCTL() {
		// Deletes every file in dispControlDir whose name matches "*.ctl.*", which covers both the
		// .ctl.xml records and the .ctl.zip files built from them. Failed deletions are ignored.
		// procControlDispFile calls this once the control zip has been uploaded and processed.
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "APAGACTL.STARTING.OPERATION");
		
		WildcardFileFilter wildcardFileFilter = new WildcardFileFilter();
		wildcardFileFilter.setFilter("*.ctl.*");
		String[] files = dispControlDir.list(wildcardFileFilter);
		
		// list returns null when dispControlDir does not exist or cannot be read; the loop guard
		// then skips the deletions.
		for (int y = 0; ((files != null) && (y < files.length)); y++) {
			new File(dispControlDir, files[y]).delete();
		}
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "APAGACTL.OK");
	}

	// JOB DE TROCAR SENHA
	public void changePass(String senhaAtual, String senhaNova) throws ClientCommException, ChangePasswordException, AuthenticationException {

		// Posts the current and new password as "password" and "newPassword". It follows the same
		// execute, status check, parse and checkResult sequence as ackFile; a server ERROR or bad
		// XML becomes ChangePasswordException, and transport or reading problems become
		// ClientCommException.
		PostMethod authpost = new PostMethod(changePassURL);

		NameValuePair password = new NameValuePair("password", senhaAtual);
		NameValuePair newPassword = new NameValuePair("newPassword", senhaNova);

		authpost.setRequestBody(new NameValuePair[] { password, newPassword });

		eventhandler.addMessage(RuntimeEventHandler.INFO, "CHANGEPASS.STARTING.OPERATION");

		String xmlData = null;
		try {
			httpClient.executeMethod(authpost);
			xmlData = authpost.getResponseBodyAsString();
		}
		catch (HttpException httpE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "CHANGEPASS.HTTP.COMM.ERROR", httpE);
			throw new ClientCommException("CHANGEPASS.HTTP.COMM.ERROR", httpE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "CHANGEPASS.IO.COMM.ERROR", ioE);
			throw new ClientCommException("CHANGEPASS.IO.COMM.ERROR", ioE);
		}
		// Released before the status check; the body is already held in xmlData.
		authpost.releaseConnection();

		if (authpost.getStatusCode() != HttpStatus.SC_OK) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "CHANGEPASS.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(authpost.getStatusCode())).toString()});
			throw new ClientCommException("CHANGEPASS.UNEXPECTED.HTTP.CODE");
		}

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "CHANGEPASS.PARSING.XML.DATA", new Object[] {xmlData.trim()});

		try {
			Document doc = parseXML(xmlData.trim());
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "CHANGEPASS.XML.PARSED.OK");

			String result = checkResult(doc);
			if (result != null) {
				// ERRO
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "CHANGEPASS.SERVER.ERROR", new Object[] { result });
				throw new ChangePasswordException("CHANGEPASS.SERVER.ERROR");
			}
		}
		catch (ParserConfigurationException pcE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "CHANGEPASS.ERROR.XML.DATA", pcE);
			throw new ChangePasswordException("CHANGEPASS.ERROR.XML.DATA", pcE);
		}
		catch (SAXException saxE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "CHANGEPASS.ERROR.XML.DATA", saxE);
			throw new ChangePasswordException("CHANGEPASS.ERROR.XML.DATA", saxE);
		}
		catch (MalformedURLException murlE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "CHANGEPASS.ERROR.XML.DATA", murlE);
			throw new ChangePasswordException("CHANGEPASS.ERROR.XML.DATA", murlE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "CHANGEPASS.IO.ERROR.XML.DATA", ioE);
			throw new ClientCommException("CHANGEPASS.IO.ERROR.XML.DATA", ioE);
		}
		eventhandler.addMessage(RuntimeEventHandler.INFO, "CHANGEPASS.OK");
	}

	// JOB DE CHECAR ARQUIVOS PROBLEMATICOS (SERVER-SIDE)
	public void checkBrokenSentFile() throws ClientCommException, ProcSentFileException {
		// Settles a send left unfinished by an earlier run, using the lastFile.dat record that
		// stageFile writes before each processSentFile request. With no record it does nothing.
		// Otherwise the record's md5 is posted. A WARNING status only drops the record; OK moves
		// the source file "last" to its backup "bkp" and then drops it; any other status drops it
		// without moving. homeDir must already be set by login.
		try {
			// processSentFile deletes this file after a complete send, so its presence means the
			// previous send never reached that point.
			File propsFile = new File(homeDir, "lastFile.dat");

			if (propsFile.exists()) {
				Properties props = new Properties();
				FileInputStream fis = new FileInputStream(propsFile);
				props.load(fis);
				fis.close();

				// The server is told only the content hash, not the path, so it identifies the
				// file by its MD5 as computed in stageFile.
				String md5 = props.getProperty("md5");

				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "BROKENFILE.BUILDING.HTTP.REQUEST");
				PostMethod procPost = new PostMethod(brokenFileURL);

				NameValuePair md5VP = new NameValuePair("md5", md5);

				procPost.setRequestBody(new NameValuePair[] { md5VP });
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "BROKENFILE.HTTP.REQUEST.BUILT");

				eventhandler.addMessage(RuntimeEventHandler.INFO, "BROKENFILE.STARTING.OPERATION");

				String xmlData = null;
				try {
					httpClient.executeMethod(procPost);
					xmlData = procPost.getResponseBodyAsString();
				}
				catch (HttpException httpE) {
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "BROKENFILE.HTTP.COMM.ERROR", httpE);
					throw new ClientCommException("BROKENFILE.HTTP.COMM.ERROR", httpE);
				}
				catch (IOException ioE) {
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "BROKENFILE.IO.COMM.ERROR", ioE);
					throw new ClientCommException("BROKENFILE.IO.COMM.ERROR", ioE);
				}
				// Released before the status check; xmlData already holds the reply.
				procPost.releaseConnection();

				if (procPost.getStatusCode() != HttpStatus.SC_OK) {
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "BROKENFILE.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(procPost.getStatusCode())).toString()});
					throw new ClientCommException("BROKENFILE.UNEXPECTED.HTTP.CODE");
				}

				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "BROKENFILE.PARSING.XML.DATA", new Object[] {xmlData.trim()});
				Document doc = null;
				try {
					doc = parseXML(xmlData.trim());
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "BROKENFILE.XML.PARSED.OK");

					String result = checkResult(doc);
					if (result != null) {
						// ERRO
						eventhandler.addMessage(RuntimeEventHandler.ERROR, "BROKENFILE.SERVER.ERROR", new Object[] { result });
						throw new ProcSentFileException("BROKENFILE.SERVER.ERROR");
					}
					// Only the first <status> element's text is compared, as "WARNING" first and
					// then "OK"; a reply without a <result> wrapper skips checkResult's ERROR test
					// but still reaches these comparisons.
					if ((doc != null) && (doc.getElementsByTagName("status") != null)) {
						// On WARNING the record is dropped and the source file stays where it is.
						if (doc.getElementsByTagName("status").item(0).getFirstChild().getNodeValue().equals("WARNING")) {
							// O ARQUIVO JA EXISTIA E OS DADOS OS SERVIDORES SAO DIFERENTES
							propsFile.delete();
						} else {
							if ((doc != null) && (doc.getElementsByTagName("status") != null)) {
								if (doc.getElementsByTagName("status").item(0).getFirstChild().getNodeValue().equals("OK")) {
									// MOVA O ARQUIVO PARA O BACKUP
									File src = new File((String)props.get("last"));

									File dest = new File((String)props.get("bkp"));
									// An older backup with the same name is removed first, so the
									// move has a free target.
									if (dest.exists()) {
										dest.delete();
									}
									try {
										fu.moveFile(src, dest);
									}
									catch (Exception e) {
										// A failed move is rethrown as IOException, so the catch
										// further down turns it into ClientCommException. That
										// happens before the record is deleted, so the next call
										// retries the same file.
										throw new IOException(e);
									}
								}
							}
							// Reached for OK and for any other status except WARNING; both paths
							// clear the record, since the server has now answered for that hash.
							propsFile.delete();
						}
					}
				}
				catch (ParserConfigurationException pcE) {
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "BROKENFILE.ERROR.XML.DATA", pcE);
					throw new ProcSentFileException("BROKENFILE.ERROR.XML.DATA", pcE);
				}
				catch (SAXException saxE) {
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "BROKENFILE.ERROR.XML.DATA", saxE);
					throw new ProcSentFileException("BROKENFILE.ERROR.XML.DATA", saxE);
				}
				catch (MalformedURLException murlE) {
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "BROKENFILE.ERROR.XML.DATA", murlE);
					throw new ProcSentFileException("BROKENFILE.ERROR.XML.DATA", murlE);
				}
				catch (IOException ioE) {
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "BROKENFILE.IO.ERROR.XML.DATA", ioE);
					throw new ClientCommException("BROKENFILE.IO.ERROR.XML.DATA", ioE);
				}
				eventhandler.addMessage(RuntimeEventHandler.INFO, "BROKENFILE.FILE.SUBMITED");
			}
		}
		catch (IOException ioE) {
			// Reached when lastFile.dat exists but cannot be read.
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "BROKENFILE.IO.COMM.ERROR", ioE);
			throw new ClientCommException("BROKENFILE.IO.COMM.ERROR", ioE);
		}
	}

	// FUNCAO UTILITARIA PARA CHECAR SE HOUVE ERRO
	private String checkResult(Document doc) {
		// Returns null unless the reply has a <result> element and the first <status> text,
		// trimmed, is "ERROR". Example:
		// <result><status>ERROR</status><message>quota</message></result> returns "quota", and the
		// same reply with status OK returns null. A <status> of ERROR without any <result> element
		// also returns null. Every server call in this class depends on this rule to detect a
		// refusal.
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "CHECKRESULT.STARTING");
		NodeList result = doc.getElementsByTagName("result");
		if ((result != null) && (result.getLength() != 0)) {
			NodeList status = doc.getElementsByTagName("status");
			if ((status != null) && (status.getLength() != 0)) {
				// Only the first <status> anywhere in the document is examined, whatever element
				// encloses it.
				String value = status.item(0).getFirstChild().getNodeValue();
				if ((value != null) && (value.trim().equals("ERROR"))) {
					NodeList msg = doc.getElementsByTagName("message");
					if ((msg != null) && (msg.getLength() != 0)) {
						String message = msg.item(0).getFirstChild().getNodeValue();
						eventhandler.addMessage(RuntimeEventHandler.DEBUG, "CHECKRESULT.ERROR.FOUND", new Object[] { message });
						return message;
					}
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "CHECKRESULT.ERROR.NO.MESSAGE");
					// An ERROR without a <message> still has to return non-null, so the localized
					// default text is used and callers still raise their exception.
					return Messages.getMessage("CHECKRESULT.ERROR.NO.MESSAGE");
				}
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "CHECKRESULT.OK");
				return null;
			}
			return null;
		}
		return null;
	}

	// FUNCAO AUXILIAR - PARTE DE GET FILE LIST
	private Hashtable dispFiles(String serverFile) throws DispFilesException, AckFileException, ClientCommException {
		// Distributes every .zip currently in downloadDir, not only the one just downloaded. Each
		// zip is unzipped into workDir, its rules file is loaded as Properties, its data file is
		// placed under the target name, the server is acked with serverFile, and a control record
		// is written to dispControlDir. Failures are recorded per zip rather than thrown, and the
		// returned table maps each zip's name to its ObjectHolder.
		eventhandler.addMessage(RuntimeEventHandler.INFO, "DISPFILE.STARTING.OPERATION");
		
		WildcardFileFilter wildcardFileFilter = new WildcardFileFilter();
		wildcardFileFilter.setFilter("*.zip");
		// The *.zip filter limits the work to downloaded archives; other files in downloadDir are
		// left alone.
		String[] files = downloadDir.list(wildcardFileFilter);
		Vector unzippedFiles = null;
		Hashtable hashtable = new Hashtable();
		ObjectHolder objectHolder = null;

		// sdf stamps the dataHora element of each control record. sdf2 builds control file names
		// of the form dd-MM-yyyy-HH-mm-ss-SSS followed by "-", the loop index and ".ctl.xml"; the
		// index keeps names apart for zips handled within the same millisecond.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Each loop pass builds a new ObjectHolder. Through setA, setB and setC it receives a
		// Boolean success flag, the destination path and, on failure, the error key.
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss-SSS");
		
		for (int i = 0; i < files.length; i++) {
			// RESULTADO DA DISTRIBUICAO DE CADA ZIP
			objectHolder = new ObjectHolder();
			File zippedFile = new File(downloadDir.getAbsolutePath(), files[i]);
			String errorKey = null;

			try {
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.UNZIPPING.FILE", new Object[] { zippedFile.getAbsolutePath(), workDir.getAbsolutePath() });

				// Zipper.unzip returns the paths it extracted into workDir; the code below expects
				// exactly a data file and rulesFile.dat among the first two entries.
				unzippedFiles = Zipper.unzip(zippedFile.getAbsolutePath(), workDir.getAbsolutePath());
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.UNZIPPING.FILE.OK");
			}
			catch (IOException e) {
				// errorKey is set and the loop goes on. When a later step fails, the catch at the
				// end of the pass replaces this key with DISPFILE.DISP.ERROR.
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "DISPFILE.UNZIP.ERROR", e);
				errorKey = "DISPFILE.UNZIP.ERROR";
			}

			Properties properties = new Properties();
			File rulesFile = null;
			File dataFile = null;

			try {
				try {
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.RETRIEVING.DATA.AND.RULES.FILES");

					String someFileName = (String)unzippedFiles.elementAt(0);
					// Entry order inside the zip is not fixed, so the first entry is tested: if it
					// ends with rulesFile.dat the second is taken as data, otherwise the reverse.
					if (someFileName.endsWith("rulesFile.dat")) {
						rulesFile = new File(someFileName);
						dataFile = new File((String)unzippedFiles.elementAt(1));
						eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.RULES.FILE.FOUND");
					}
					else {
						dataFile = new File(someFileName);
						rulesFile = new File((String)unzippedFiles.elementAt(1));
						eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.DATA.FILE.FOUND");
					}
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.RETRIEVING.DATA.AND.RULES.FILES.DONE");

					// SERIALIZA TODAS AS PROPRIEDADES (PARSE)
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.PARSING.RULES.FILE");
					// The rules file supplies every key read below: TrackID, ReceiverLocalPath,
					// ReceiverLocalFile, ReceiverOverAppend, FileName, ReceiverPosAS,
					// ReceiverPosU, Sender, Receiver, DocType, ECXFileName and ECXFileSize.
					FileInputStream in = new FileInputStream(rulesFile);
					properties.load(in);
					in.close();
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.PARSING.RULES.FILE.DONE");
				}
				catch (FileNotFoundException e) {
					// A missing rules file is logged and the pass continues with empty properties,
					// so the steps below see null values.
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "DISPFILE.RULESFILE.NOT.FOUND", e);
					errorKey = "DISPFILE.RULESFILE.NOT.FOUND";
				}

				eventhandler.addMessage(RuntimeEventHandler.INFO, "DISPFILE.PROCESSING.FILE", new Object[] { properties.getProperty("TrackID") });

				// CRIE O DIRETORIO LOCAL PARA RECEBER O ARQUIVO
				String receiverLocalPath = properties.getProperty("ReceiverLocalPath");
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.CREATING.LOCAL.RECEIVE.DIR", new Object[] { receiverLocalPath });
				File receiverLocalPathFile = new File(receiverLocalPath);
				receiverLocalPathFile.mkdirs();
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.CREATING.LOCAL.RECEIVE.DIR.DONE");

				// The check runs after mkdirs, so it covers both a directory that could not be
				// created and one without write permission.
				if (!receiverLocalPathFile.canWrite()) {
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "DISPFILE.LOCAL.RECEIVE.DIR.NO.ACCESS", new Object[] { receiverLocalPath });
					// continue skips recording: this zip gets no entry in the returned table and
					// stays in downloadDir for a later pass.
					continue;
				}
				else {
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.RETRIEVING.DISP.DATA");

					// TRANSFIRA OS DADOS DO ARQUIVO
					String receiverLocalFile = properties.getProperty("ReceiverLocalFile");
					String receiverOverAppend = properties.getProperty("ReceiverOverAppend");
					String fileName = properties.getProperty("FileName");

					String receiverPosAS = properties.getProperty("ReceiverPosAS");
					String receiverPosU = properties.getProperty("ReceiverPosU");

					// Joins the local path and file name, for example "/in" and "out.txt" into
					// "/in/out.txt"; ClientRules.applyRules then rewrites it using the sender's
					// original FileName.
					String newFileName = new StringBuffer(String.valueOf(receiverLocalPath)).append(File.separator).append(receiverLocalFile).toString();
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.RETRIEVING.DISP.DATA.DONE", new Object[] { receiverLocalFile, receiverOverAppend, fileName });

					// APLIQUE AS REGRAS DE TRANFORMACAO DE NOME CONFORME FORMATO DO NOME DE ENTRADA
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.APPLYING.CLIENT.RULES");
					newFileName = ClientRules.applyRules(newFileName, fileName);
					// A null from the rules means the name mask could not be applied. The zip is
					// deleted and the exception is caught at the end of the pass, which records
					// DISPFILE.DISP.ERROR.
					if (newFileName == null) {
						eventhandler.addMessage(RuntimeEventHandler.ERROR, "DISPFILE.DISP.MASK.ERROR");
						zippedFile.delete();
						throw new AckFileException("DISPFILE.DISP.MASK.ERROR");
					}
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.APPLYING.CLIENT.RULES.DONE", new Object[] { newFileName });

					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.DISP.START");

					File file = new File(newFileName);
					// Creates the parent of the resolved path as well, in case the rules produced
					// a path outside the directory created above.
					File dir = new File(file.getParent());
					dir.mkdirs();

					// The destination path is recorded before the file is placed, so a failed pass
					// still reports where the file was meant to go.
					objectHolder.setB(file.getAbsolutePath());

					// SE O ARQUIVO JA EXISTIR, FACA O APPEND NELE
					boolean backupMoved = false;
					// An existing target is appended to unless ReceiverOverAppend equals "OVER" in
					// any letter case, in which case it is replaced. A new target is simply moved
					// into place.
					if (file.exists()) {
						eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.FILE.ALREADY.EXISTS");
						if (!receiverOverAppend.toUpperCase().equals("OVER")) {
							eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.APPENDING.FILE");
							// Appends byte by byte, then syncs to disk before deleting the data
							// file, so the data is never only in memory when its source
							// disappears.
							FileInputStream in = new FileInputStream(dataFile);
							FileOutputStream out = new FileOutputStream(file, true);
							int c;
							while ((c = in.read()) != -1)
								out.write(c);
							in.close();
							out.flush();
							out.getFD().sync();
							out.close();
							dataFile.delete();
							backupMoved = true;
						}
						else {
							// Replacing deletes the old target first, so that moveFile finds no
							// file in its way.
							eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.OVERWRITTING.FILE");
							file.delete();
							backupMoved = fu.moveFile(dataFile, file);
						}
					}
					else
						// move o arquivo
						backupMoved = fu.moveFile(dataFile, file);

					// SE ESSE JEITO DAR ERRO, FAÇA OUTRO JEITO
					
					if (!backupMoved) {
						// A move that returned false is tried once more, and an exception from the
						// retry counts as failure.
						try {
							fu.moveFile(dataFile, file);
							backupMoved = true;
						} catch (Exception e) {
							backupMoved = false;
						}
					} else {
						eventhandler.addMessage(RuntimeEventHandler.DEBUG, "Arquivo copiado com sucesso utilizando renameTo");
					}

					// Getting here means the data file could not be placed, and the exception is
					// recorded for this zip by the catch at the end of the pass.
					if (!backupMoved) {
						eventhandler.addMessage(RuntimeEventHandler.ERROR, "DISPFILE.FILE.NOT.MOVED", new Object[] {dataFile.getPath(), file.getPath()});
						throw new DispFilesException("DISPFILE.FILE.NOT.MOVED");
					}

					eventhandler.addMessage(RuntimeEventHandler.INFO, "DISPFILE.FILE.DISP.OK", new Object[] { newFileName });
					// ack o arquivo
					try {
						// The ack is sent only after the file is in place, and it names
						// serverFile, the same name for every zip handled in this call.
						ackFile(serverFile);
					}
					catch (Exception e) {
						// SE O ACKFILE FALHAR, SEMPRE TENTE APAGAR O ARQUIVO
						if (!file.delete())
							throw new DispFilesException("DISPFILE.DISP.ACKFILE.DELFILE.ERROR");
						else {
							// LIMPE O ZIP QUE TA SEVINDO DE REFERENCIA
							zippedFile.delete();
							eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.WRITTING.SERIALIZED.DATA.DONE");
							// LANCA PARA QUE ENTRE NO CATCH PRINCIPAL
							throw new Exception(e);
						}
					}

					// limpe o arquivo zip
					zippedFile.delete();

					// The synchronous post-processing command gets the placed path, Sender,
					// Receiver and DocType. A null or empty ReceiverPosAS skips it.
					executaPrePosProcessamento(true, new String[] { receiverPosAS, newFileName, properties.getProperty("Sender"), properties.getProperty("Receiver"), properties.getProperty("DocType") }, "p\ufffds-processamento Apus (s\ufffdncrona)");
					// The user command runs asynchronously with the placed path and DocType, and
					// its exit code is never read.
					executaPrePosProcessamento(false, new String[] { receiverPosU, newFileName, properties.getProperty("DocType") }, "p\ufffds-processamento usu\ufffdrio (ass\ufffdncrona)");

					// gere um arquivo de controle
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.CTL.FILE.BUILD.STARTED");
					Date date = new Date();
					// One control record per placed file. Its name ends in .ctl.xml, so
					// getDispControlFiles picks it up later.
					File controlFile = new File(dispControlDir, new StringBuffer(String.valueOf(sdf2.format(date))).append("-").append(i).append(".ctl.xml").toString());
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.CTL.FILE.WRITTING.DATA", new Object[] { controlFile.getAbsolutePath() });
					// Values are written as they come from the rules file; a missing key is
					// appended as the text "null", since StringBuffer.append renders a null String
					// that way.
					FileWriter fw = new FileWriter(controlFile);
					fw.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
					fw.write("<contents xmlns=\"http://www.portal.example/controlMessage\"><contentDispControl>");
					fw.write(new StringBuffer("<trackID>").append(properties.getProperty("TrackID")).append("</trackID>").toString());
					fw.write(new StringBuffer("<sender>").append(properties.getProperty("Sender")).append("</sender>").toString());
					fw.write(new StringBuffer("<receiver>").append(properties.getProperty("Receiver")).append("</receiver>").toString());
					fw.write(new StringBuffer("<docType>").append(properties.getProperty("DocType")).append("</docType>").toString());
					fw.write(new StringBuffer("<fileName>").append(properties.getProperty("FileName")).append("</fileName>").toString());
					fw.write(new StringBuffer("<ecxFileName>").append(properties.getProperty("ECXFileName")).append("</ecxFileName>").toString());
					fw.write(new StringBuffer("<ecxFileSize>").append(properties.getProperty("ECXFileSize")).append("</ecxFileSize>").toString());
					fw.write(new StringBuffer("<receiverLocalFile>").append(properties.getProperty("ReceiverLocalFile")).append("</receiverLocalFile>").toString());
					fw.write(new StringBuffer("<receiverLocalPath>").append(properties.getProperty("ReceiverLocalPath")).append("</receiverLocalPath>").toString());
					fw.write(new StringBuffer("<dataHora>").append(sdf.format(date)).append("</dataHora>").toString());
					// Detalhe da origem no dispResults
					fw.write(new StringBuffer("<destinationFile>").append(newFileName).append("</destinationFile>").toString());
					
					// Identificacao da versao do cliente
					fw.write(new StringBuffer("<apusVersion>").append(Messages.getMessage("APUSCLIENT.VERSION")).append("</apusVersion>").toString());
					fw.write("</contentDispControl></contents>");
					fw.close();
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.CTL.FILE.WRITTING.DATA.DONE");

					// limpe os arquivos
					dataFile.delete();
					// After a move, dataFile no longer exists and its deletion does nothing; after
					// an append it was already deleted. rulesFile is the one left to remove.
					rulesFile.delete();
				}
			}
			catch (Exception e) {
				// TRANSFORMARA EM ERRO E CONTINUARA O PROCESSO
				errorKey = "DISPFILE.DISP.ERROR";
			}

			// The catch just above receives every exception in the pass, including the
			// DispFilesException and AckFileException thrown within it, and records
			// DISPFILE.DISP.ERROR. So a failed zip never stops the remaining ones.
			if (errorKey != null) {
				objectHolder.setA(new Boolean(false));
				objectHolder.setC(errorKey);
				errorKey = null;
			}
			else
				objectHolder.setA(new Boolean(true));

			// Keyed by zip file name; a later zip with the same name would replace the earlier
			// entry.
			hashtable.put(zippedFile.getName(), objectHolder);
		}
		return hashtable;
	}

	// FUNCAO AUXILIAR - COMPACTACAO DE ARQUIVOS DE DISTRIBUICAO
	private String getDispControlFiles(Hashtable hashtable) throws DispFilesException, AckFileException, ClientCommException {
		// Packs the distribution report. The results table is serialized to dispResultsFile.dat;
		// each *.ctl.xml is renamed to descriptor.xml and zipped alone into a .ctl.zip; then all
		// those zips plus the .dat file are zipped into workDir/dispControl.zip, whose path is
		// returned. It returns null when there is neither a control file nor a results file to
		// send.
		File dispResultsFile = new File(dispControlDir, "dispResultsFile.dat");

		// FAÇA O DAT FILE
		if (!hashtable.isEmpty()) {
			// An empty table writes nothing. Any dispResultsFile.dat left by an earlier failed
			// round is still included further down if it exists.
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.WRITTING.SERIALIZED.DATA");
			FileOutputStream out = null;
			ObjectOutputStream s = null;
			try {
				// The old file is removed first, so the new serialization does not mix with an
				// earlier one.
				dispResultsFile.delete();
				out = new FileOutputStream(dispResultsFile);
				s = new ObjectOutputStream(out);
				s.writeObject(hashtable);
				s.flush();
				out.flush();
				// Synced to disk before closing, so the report survives a crash before the upload.
				out.getFD().sync();
				out.close();
				s.close();
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.WRITTING.SERIALIZED.DATA.DONE");
			}
			catch (Exception e) {
				if (s != null) {
					try {
						s.close();
					}
					catch (Exception ex) {}
				}
				if (out != null) {
					try {
						out.close();
					}
					catch (Exception ex) {}
				}
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "DISPFILE.WRITTING.SERIALIZED.DATA.ERROR", e);
				throw new DispFilesException("DISPFILE.WRITTING.SERIALIZED.DATA.ERROR", e);
			}
		}

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.ZIPPING.CONTROL.DATA");

		WildcardFileFilter wildcardFileFilter = new WildcardFileFilter();
		wildcardFileFilter.setFilter("*.ctl.xml");
		// Every control record in the directory is packed, including ones left by an earlier round
		// whose upload failed.
		String[] files = dispControlDir.list(wildcardFileFilter);
		Vector vector = new Vector();

		if (files != null) {
			for (int y = 0; y < files.length; y++) {
				File preDescriptor = new File(dispControlDir, files[y]);
				// Each record is given the fixed name descriptor.xml before zipping, so every
				// .ctl.zip is built from a file with the same name.
				File descriptor = new File(dispControlDir, "descriptor.xml");
				try {
					fu.moveFile(preDescriptor, descriptor);
				}
				catch (Exception e) {
					throw new DispFilesException("DISPFILE.DISP.ERROR", e);
				}

				// FACA UM ZIP
				Vector tempZip = new Vector();
				tempZip.add(descriptor.getAbsolutePath());
				// For example "x-0.ctl.xml" becomes the zip name "x-0.ctl.zip", next to the
				// records in dispControlDir.
				File zippedDescriptor = new File(dispControlDir, files[y].replaceAll(".xml", ".zip"));
				try {
					Zipper.zip(tempZip, zippedDescriptor.getAbsolutePath());
				}
				catch (Exception e) {
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "DISPFILE.RESULTS.SAVE.ERROR");
					throw new DispFilesException("DISPFILE.RESULTS.SAVE.ERROR", e);
				}

				// Removed right away, because the next iteration moves another record to the same
				// name.
				descriptor.delete();
				vector.addElement(zippedDescriptor.getAbsolutePath());
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.CTL.FILE.ADDED", new Object[] { zippedDescriptor.getAbsolutePath() });
			}
		}

		// Included whenever it exists, even if this round's table was empty.
		if (dispResultsFile.exists()) {
			vector.addElement(dispResultsFile.getAbsolutePath());
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.DAT.FILE.ADDED", new Object[] { dispResultsFile.getAbsolutePath() });
		}

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.ZIPPING.CONTROL.DATA.DONE");

		if (!vector.isEmpty()) {
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "DISPFILE.ZIPPING.ADDED.FILES");
			try {
				// A fixed name in workDir. receiveFiles checks for a leftover file with this name
				// when it finishes.
				String zipFileName = new StringBuffer(String.valueOf(workDir.getAbsolutePath())).append(File.separator).append("dispControl.zip").toString();
				Zipper.zip(vector, zipFileName);
				// The .dat file is deleted once packed; the .ctl.zip files stay until apagaCTL
				// runs after the upload.
				dispResultsFile.delete();
				eventhandler.addMessage(RuntimeEventHandler.INFO, "DISPFILE.OK");
				return zipFileName;
			}
			catch (Exception e) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "DISPFILE.RESULTS.SAVE.ERROR");
				throw new DispFilesException("DISPFILE.RESULTS.SAVE.ERROR", e);
			}
		}
		eventhandler.addMessage(RuntimeEventHandler.INFO, "DISPFILE.OK");
		// Nothing to report; the caller skips the upload.
		return null;
	}

	// FUNCAO UTILITARIA - PROCESSAMENTO PRE E POS
	private void executaPrePosProcessamento(boolean sincrono, String[] cmd, String descricao) throws PrePosProcessException {
		// Builds a space-separated copy of cmd for the log only; {"/opt/p", "a.txt", "T"} gives
		// "/opt/p a.txt T ". Null elements appear as "null".
		String param = "";
		for (int i = 0; i < cmd.length; i++)
			param = new StringBuffer(String.valueOf(param)).append(String.valueOf(cmd[i])).append(" ").toString();

		// A null or empty cmd[0] means no command is configured, and the call does nothing.
		if ((cmd[0] != null) && (cmd[0].length() > 0)) {
			eventhandler.addMessage(RuntimeEventHandler.INFO, "PREPOS.PROC.INICIO", new Object[] { descricao, param });
			try {
				// The array is passed to exec as is, so each element is one argument and no shell
				// splits or expands it.
				Process proc = Runtime.getRuntime().exec(cmd);
				// Both streams are drained in every case, but lines are only logged for
				// synchronous runs, since sincrono is also the printOutput flag.
				StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "Error", sincrono);
				StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "Output", sincrono);
				errorGobbler.start();
				outputGobbler.start();
				// Synchronous runs block until the process ends and log its exit code; a non-zero
				// code is not treated as an error. Asynchronous runs return at once, and the
				// process keeps running.
				if (sincrono) {
					int out = proc.waitFor();
					eventhandler.addMessage(RuntimeEventHandler.INFO, "PREPOS.PROC.RESULT", new Object[] { String.valueOf(out) });
				}
			}
			catch (IOException ioE) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "PREPOS.PROC.ERROR", ioE);
				throw new PrePosProcessException("PREPOS.PROC.ERROR", ioE);
			}
			catch (InterruptedException iE) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "PREPOS.PROC.ERROR", iE);
				throw new PrePosProcessException("PREPOS.PROC.ERROR", iE);
			}
		}
	}

	// JOB DE ENVIO DE ARQUIVOS DE ACORDO COM OS PARTNERSHIPS
	public void getAndProccessPartnerships(boolean usePartnershipXml, int timeOutPartnershipXml, String remoteUser) throws ClientCommException, PartnershipsException,
										UploadException, SendLogFilesException, ProcSentFileException, PrePosProcessException, AuthenticationException {

		// Send job. It first runs checkBrokenSentFile to settle any interrupted send, then loads
		// the partnerships document, from the local cache when usePartnershipXml is true or fresh
		// from the server otherwise. It builds one upload URL from the document's session id and
		// upload directory, sends any packed log file, and then sends the files of each
		// partnership. Cancellation is checked after the log upload and after each partnership
		// that has a directory.
		String url = null;
		Document doc = null;
		// Verifica arquivo anterior cujo envio nao foi concluido
		checkBrokenSentFile();
		if (usePartnershipXml) {
			// GENRENCIA O ARQUIVO XML COM BASE NA DATA DE MODIFICAO
			doc = getPartnershipsDocXML(timeOutPartnershipXml, remoteUser);
		} else {
			doc = getPartnerships();
		}
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "GETANDPROCCESSPARTNERSHIPS.RETRIEVING.DATA");
		
		// Both values come from attributes of the first <partnerships> element; for a cached
		// document the session id has already been replaced with the current session cookie.
		String sessionId = (doc.getElementsByTagName("partnerships").item(0)).getAttributes().getNamedItem("sessionid").getNodeValue();
		String uploadDir = (doc.getElementsByTagName("partnerships").item(0)).getAttributes().getNamedItem("uploadDir").getNodeValue();

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "GETANDPROCCESSPARTNERSHIPS.DATA.RETRIEVED", new Object[] { sessionId, uploadDir });
		
		try {
			// For example, an uploadDir of "in dir" is encoded as "in+dir", giving uploadFileURL +
			// "in+dir&sessionIdToBeValidated=" + sessionId. The same URL is used for every
			// partnership and for the log upload.
			url = new StringBuffer(String.valueOf(uploadFileURL)).append(URLEncoder.encode(uploadDir, "ISO-8859-1")).append("&sessionIdToBeValidated=").append(sessionId).toString();
		} catch (UnsupportedEncodingException ueex) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "UNSUPORTED_ENCODING", new Object[] {"ISO-8859-1"});
			throw new ClientCommException("UNSUPORTED_ENCODING");
		}

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "GETANDPROCCESSPARTNERSHIPS.URL.BUILT", new Object[] { url });
		// The log upload only happens when the packed log file exists; sendFile deletes it after a
		// successful upload.
		if (new File(Logger.getPackedLogFileToSend()).exists()) {
			sendLogFiles(url);
		}
		
		// CANCEL
		if (cancelState) {
			eventhandler.addMessage(RuntimeEventHandler.INFO, "CANCEL.REQUESTED");
			return;
		}

		eventhandler.addMessage(RuntimeEventHandler.INFO, "GETANDPROCCESSPARTNERSHIPS.PROCESSING.PARNERSHIPS");
		// Every <partnership> element in the document is processed in document order.
		NodeList partnerships = doc.getElementsByTagName("partnership");
		// PARA CADA PARTNERSHIP
		for (int i = 0; ((partnerships != null) && (i < partnerships.getLength())); i++) {
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "GETANDPROCCESSPARTNERSHIPS.STARTING.PARTNERSHIP");
			String nomeDir = null;
			String mask = null;
			String destinatario = null;
			String idPrjDocSpk = null;
			String docDesc = null;
			String backupDir = null;
			String senderPattern = null;
			// processamento pre e pos
			String senderPreAs = null;
			String senderPreU = null;
			String senderPosAS = null;
			String senderPosU = null;

			Node partnership = partnerships.item(i);
			// RECUPERA DADOS
			NodeList data = partnership.getChildNodes();
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "GETANDPROCCESSPARTNERSHIPS.RECOVERING.PARTNERSHIP.DATA");
			// Each child element is matched by name and read from its "value" attribute; unknown
			// children are ignored, and a field with no matching child stays null.
			for (int j = 0; ((data != null) && (j < data.getLength())); j++) {
				if (data.item(j).getNodeName().equals("nomeDir"))
					nomeDir = data.item(j).getAttributes().getNamedItem("value").getNodeValue();
				else if (data.item(j).getNodeName().equals("mascaraEnvio"))
					mask = data.item(j).getAttributes().getNamedItem("value").getNodeValue();
				else if (data.item(j).getNodeName().equals("destinatario"))
					destinatario = data.item(j).getAttributes().getNamedItem("value").getNodeValue();
				else if (data.item(j).getNodeName().equals("idPrjDocSpk"))
					idPrjDocSpk = data.item(j).getAttributes().getNamedItem("value").getNodeValue();
				else if (data.item(j).getNodeName().equals("docDesc"))
					docDesc = data.item(j).getAttributes().getNamedItem("value").getNodeValue();
				else if (data.item(j).getNodeName().equals("backupDir"))
					backupDir = data.item(j).getAttributes().getNamedItem("value").getNodeValue();
				else if (data.item(j).getNodeName().equals("senderPattern"))
					senderPattern = data.item(j).getAttributes().getNamedItem("value").getNodeValue();
				// processamento de pre e pos envio
				else if (data.item(j).getNodeName().equals("senderPreAs"))
					senderPreAs = data.item(j).getAttributes().getNamedItem("value").getNodeValue();
				else if (data.item(j).getNodeName().equals("senderPreU"))
					senderPreU = data.item(j).getAttributes().getNamedItem("value").getNodeValue();
				else if (data.item(j).getNodeName().equals("senderPosAS"))
					senderPosAS = data.item(j).getAttributes().getNamedItem("value").getNodeValue();
				else if (data.item(j).getNodeName().equals("senderPosU"))
					senderPosU = data.item(j).getAttributes().getNamedItem("value").getNodeValue();
			}
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "GETANDPROCCESSPARTNERSHIPS.PARTNERSHIP.DATA.RECOVERED");

			// A partnership without a non-blank nomeDir is skipped.
			if ((nomeDir != null) && (!nomeDir.trim().equals(""))) {
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "GETANDPROCCESSPARTNERSHIPS.PARTNERSHIP.STARTING.PROCCESS");
				File dir = new File(nomeDir);
				// Exceptions from pre- or post-processing or from the upload propagate and end the
				// whole job; only failures in processSentFile are caught per file.
				sendAndProcessFiles(dir, url, mask, destinatario, idPrjDocSpk, docDesc, backupDir, senderPattern, senderPreAs, senderPreU, senderPosAS, senderPosU);
				
				// LIMPA AS VARIAVEIS
				nomeDir = null;
				mask = null;
				destinatario = null;
				idPrjDocSpk = null;
				docDesc = null;
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "GETANDPROCCESSPARTNERSHIPS.PARTNERSHIP.PROCCESS.DONE");
				
				// CANCEL
				if (cancelState) {
					eventhandler.addMessage(RuntimeEventHandler.INFO, "CANCEL.REQUESTED");
					return;
				}
			}
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "GETANDPROCCESSPARTNERSHIPS.FINISHING.PARTNERSHIP");
		}
		eventhandler.addMessage(RuntimeEventHandler.INFO, "GETANDPROCCESSPARTNERSHIPS.OK");
	}

	// Metodo que retorna o estado de cancelamento da operacao.
	public boolean getCancelState(){
		// Reports the flag that setCancelState writes.
		return cancelState;
	}
	
	// FUNCAO AUXILIAR - PARTE DE GET FILE LIST
	private Document getCounterFilesToReceive() throws ClientCommException,
														ListFilesException {

		// Fetches the count of files waiting for download with a GET and returns the parsed reply.
		// It uses the same status, parse and checkResult rules as getFilesToReceive, with
		// COUNTERFILESTORECEIVE message keys.
		GetMethod filesGet = new GetMethod(getCounterFilesToReceiveURL);

		String xmlData = null;

		eventhandler.addMessage(RuntimeEventHandler.INFO, "COUNTERFILESTORECEIVE.STARTING.OPERATION");

		try {
			httpClient.executeMethod(filesGet);
			xmlData = filesGet.getResponseBodyAsString();
		} catch (HttpException httpE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "COUNTERFILESTORECEIVE.HTTP.COMM.ERROR", httpE);
			throw new ClientCommException("COUNTERFILESTORECEIVE.HTTP.COMM.ERROR", httpE);
		} catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "COUNTERFILESTORECEIVE.IO.COMM.ERROR", ioE);
			throw new ClientCommException("COUNTERFILESTORECEIVE.IO.COMM.ERROR", ioE);
		}

		filesGet.releaseConnection();

		if (filesGet.getStatusCode() != HttpStatus.SC_OK) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "COUNTERFILESTORECEIVE.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(filesGet.getStatusCode())).toString()});
			throw new ClientCommException("COUNTERFILESTORECEIVE.UNEXPECTED.HTTP.CODE");
		}

		Document doc = null;

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "COUNTERFILESTORECEIVE.PARSING.XML.DATA", new Object[] {xmlData.trim()});
		try {
			doc = parseXML(xmlData.trim());
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "COUNTERFILESTORECEIVE.XML.PARSED.OK");

			String result = checkResult(doc);
			if (result != null) {
				// ERRO
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "COUNTERFILESTORECEIVE.SERVER.ERROR", new Object[] { result });
				throw new ListFilesException("COUNTERFILESTORECEIVE.SERVER.ERROR");
			}
		}
		catch (ParserConfigurationException pcE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "COUNTERFILESTORECEIVE.XML.DATA", pcE);
			throw new ListFilesException("COUNTERFILESTORECEIVE.XML.DATA", pcE);
		}
		catch (SAXException saxE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "COUNTERFILESTORECEIVE.XML.DATA", saxE);
			throw new ListFilesException("COUNTERFILESTORECEIVE.XML.DATA", saxE);
		}
		catch (MalformedURLException murlE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "COUNTERFILESTORECEIVE.XML.DATA", murlE);
			throw new ListFilesException("COUNTERFILESTORECEIVE.XML.DATA", murlE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "COUNTERFILESTORECEIVE.IO.ERROR.XML.DATA", ioE);
			throw new ClientCommException(ioE);
		}
		eventhandler.addMessage(RuntimeEventHandler.INFO, "COUNTERFILESTORECEIVE.OK");
		
		return doc;
	}

	// FUNCAO AUXILIAR - PARTE DE GET FILE LIST
	private Document getFilesToReceive() throws ClientCommException, ListFilesException {
		// Fetches the download list with a GET. receiveFiles reads the sessionid and uploadDir
		// attributes of its <arquivos> element and a nomeArquivo attribute from each <arquivo>. A
		// server ERROR or bad XML becomes ListFilesException, and transport problems become
		// ClientCommException.
		GetMethod filesGet = new GetMethod(getFileListURL);
		String xmlData = null;
		
		eventhandler.addMessage(RuntimeEventHandler.INFO, "FILESTORECEIVE.STARTING.OPERATION");

		try {
			httpClient.executeMethod(filesGet);
			xmlData = filesGet.getResponseBodyAsString();
		}
		catch (HttpException httpE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "FILESTORECEIVE.HTTP.COMM.ERROR", httpE);
			throw new ClientCommException("FILESTORECEIVE.HTTP.COMM.ERROR", httpE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "FILESTORECEIVE.IO.COMM.ERROR", ioE);
			throw new ClientCommException("FILESTORECEIVE.IO.COMM.ERROR", ioE);
		}
		filesGet.releaseConnection();

		if (filesGet.getStatusCode() != HttpStatus.SC_OK) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "FILESTORECEIVE.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(filesGet.getStatusCode())).toString()});
			throw new ClientCommException("FILESTORECEIVE.UNEXPECTED.HTTP.CODE");
		}

		Document doc = null;

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "FILESTORECEIVE.PARSING.XML.DATA", new Object[] {xmlData.trim()});
		try {
			doc = parseXML(xmlData.trim());
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "FILESTORECEIVE.XML.PARSED.OK");

			String result = checkResult(doc);
			if (result != null) {
				// ERRO
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "FILESTORECEIVE.SERVER.ERROR", new Object[] { result });
				throw new ListFilesException("FILESTORECEIVE.SERVER.ERROR");
			}
		}
		catch (ParserConfigurationException pcE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "FILESTORECEIVE.XML.DATA", pcE);
			throw new ListFilesException("FILESTORECEIVE.XML.DATA", pcE);
		}
		catch (SAXException saxE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "FILESTORECEIVE.XML.DATA", saxE);
			throw new ListFilesException("FILESTORECEIVE.XML.DATA", saxE);
		}
		catch (MalformedURLException murlE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "FILESTORECEIVE.XML.DATA", murlE);
			throw new ListFilesException("FILESTORECEIVE.XML.DATA", murlE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "FILESTORECEIVE.IO.ERROR.XML.DATA", ioE);
			throw new ClientCommException(ioE);
		}
		eventhandler.addMessage(RuntimeEventHandler.INFO, "FILESTORECEIVE.OK");
		return doc;
	}

	// FUNCAO AUXILIAR
	private Document getPartnerships() throws ClientCommException, PartnershipsException {
		// Fetches the partnerships document with a GET and returns it parsed and checked.
		// getPartnershipsDocXML also calls it to refresh its local cache.
		GetMethod partnershipsGet = new GetMethod(partnershipsURL);

		eventhandler.addMessage(RuntimeEventHandler.INFO, "PARTNERSHIPS.STARTING.OPERATION");

		String xmlData = null;

		try {
			httpClient.executeMethod(partnershipsGet);
			xmlData = partnershipsGet.getResponseBodyAsString();
		}
		catch (HttpException httpE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.HTTP.COMM.ERROR");
			throw new ClientCommException("PARTNERSHIPS.HTTP.COMM.ERROR", httpE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.IO.COMM.ERROR", ioE);
			throw new ClientCommException("PARTNERSHIPS.IO.COMM.ERROR", ioE);
		}
		partnershipsGet.releaseConnection();

		if (partnershipsGet.getStatusCode() != HttpStatus.SC_OK) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(partnershipsGet.getStatusCode())).toString()});
			throw new ClientCommException("PARTNERSHIPS.UNEXPECTED.HTTP.CODE");
		}

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PARTNERSHIPS.PARSING.XML.DATA", new Object[] {xmlData.trim()});

		Document doc = null;

		try {
			doc = parseXML(xmlData.trim());
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PARTNERSHIPS.XML.PARSED.OK");

			String result = checkResult(doc);
			if (result != null) {
				// ERRO
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.SERVER.ERROR", new Object[] { result });
				throw new PartnershipsException("PARTNERSHIPS.SERVER.ERROR");
			}
		}
		catch (ParserConfigurationException pcE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.ERROR.XML.DATA", pcE);
			throw new PartnershipsException("PARTNERSHIPS.ERROR.XML.DATA", pcE);
		}
		catch (SAXException saxE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.ERROR.XML.DATA", saxE);
			throw new PartnershipsException("PARTNERSHIPS.ERROR.XML.DATA", saxE);
		}
		catch (MalformedURLException murlE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.ERROR.XML.DATA", murlE);
			throw new PartnershipsException("PARTNERSHIPS.ERROR.XML.DATA", murlE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.IO.ERROR.XML.DATA", ioE);
			throw new ClientCommException("PARTNERSHIPS.IO.ERROR.XML.DATA", ioE);
		}
		eventhandler.addMessage(RuntimeEventHandler.INFO, "PARTNERSHIPS.OK");
		return doc;
	}
	
	// FUNCAO AUXILIAR - XML DE PARTNERSHIPS GUARDADO LOCALMENTE
	private Document getPartnershipsDocXML(int timeOutPartnershipXml, String remoteUser) throws ClientCommException, PartnershipsException {
		// ARQUIVO LOCAL DE PARTNERSHIPS DO USUARIO
		File filePartnerShip = new File(new StringBuffer(String.valueOf(System.getProperty("user.dir")))
						.append(java.io.File.separator)
						.append(remoteUser)
						.append("_")
						.append(PARTNERSHIP_XML).toString());
		// The cache file is named <user.dir>/<remoteUser>_partnerships.xml, so each remote user
		// gets its own copy in the process's working directory.
		Document doc = null;
		
		// The cache expires timeOutPartnershipXml hours after the file was last modified. For
		// example, a file written at 10:00 with a timeout of 4 is refetched at or after 14:00, and
		// a timeout of 0 refetches every time.
		Calendar timeOut = Calendar.getInstance();
		timeOut.setTimeInMillis(filePartnerShip.lastModified());
		timeOut.add(Calendar.HOUR, timeOutPartnershipXml);
		
		// A missing file, whose lastModified is 0, is always fetched fresh; the new document is
		// then written to the cache for later runs.
		if (!filePartnerShip.exists() || (timeOut.getTimeInMillis() <= new Date().getTime())) {
			doc = getPartnerships();
			// GRAVA FISICAMENTE O XML PARA PROXIMA EXECUCAO
			FileUtil.writeXmlFile(doc, filePartnerShip.getAbsolutePath());
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PARTNERSHIPS.NEWDOC");
		} else {
			try {
				// The cached copy goes through the same entity-restricted parser as server
				// replies.
				doc = parseXML(filePartnerShip);
				// A SESSAO GRAVADA NO XML LOCAL E DE UMA EXECUCAO ANTERIOR: USE A SESSAO ATUAL
				Cookie[] cookies = getCookies();
				// The stored sessionid comes from the run that wrote the file, so it is replaced
				// with the current JSESSIONID cookie's value. If no such cookie exists, the stored
				// value stays.
				for (int i = 0; i < cookies.length; i++) {
					if ("JSESSIONID".equals(cookies[i].getName()))
						((Element)doc.getElementsByTagName("partnerships").item(0)).setAttribute("sessionid", cookies[i].getValue());
				}
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PARTNERSHIPS.XML.PARSED.OK");
				// The check also runs on cached copies, so a cached document carrying an ERROR
				// status keeps failing until it expires.
				String result = checkResult(doc);
				if (result != null) {
					// ERRO
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.SERVER.ERROR", new Object[] { result });
					throw new PartnershipsException("PARTNERSHIPS.SERVER.ERROR");
				}
			}
			catch (ParserConfigurationException pcE) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.ERROR.XML.DATA", pcE);
				throw new PartnershipsException("PARTNERSHIPS.ERROR.XML.DATA", pcE);
			}
			catch (SAXException saxE) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.ERROR.XML.DATA", saxE);
				throw new PartnershipsException("PARTNERSHIPS.ERROR.XML.DATA", saxE);
			}
			catch (MalformedURLException murlE) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.ERROR.XML.DATA", murlE);
				throw new PartnershipsException("PARTNERSHIPS.ERROR.XML.DATA", murlE);
			}
			catch (IOException ioE) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "PARTNERSHIPS.IO.ERROR.XML.DATA", ioE);
				throw new ClientCommException("PARTNERSHIPS.IO.ERROR.XML.DATA", ioE);
			}
			eventhandler.addMessage(RuntimeEventHandler.INFO, "PARTNERSHIPS.OK");
		}
		return doc;
	}
	
	// JOB DE LOGIN
	public void login(String usuario, String senha, boolean changingPass) throws ClientCommException, LoginException, ListFilesException, AuthenticationException {

		// Username and password are sent as the "user" and "password" form fields. On success this
		// creates the per-user directories that the send and receive jobs use, so it must run
		// before them.
		this.usuario = usuario;
		this.senha = senha;

		Logger.addTimestampedMessage(new StringBuffer("DEBUG").append("\t").append("ApusClientSession.login(").append(usuario)
						.append(") , login URL=").append(loginURL).toString());

		// The request relies on the client's cookie state, so the session cookie the server sets
		// here is sent on every later request.
		PostMethod authpost = new PostMethod(loginURL);

		NameValuePair userid = new NameValuePair("user", usuario);
		NameValuePair password = new NameValuePair("password", senha);

		authpost.setRequestBody(new NameValuePair[] { userid, password });

		eventhandler.addMessage(RuntimeEventHandler.INFO, "LOGIN.STARTING.OPERATION", new Object[] { usuario });

		try {
			httpClient.executeMethod(authpost);
		}
		catch (HttpException httpE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "LOGIN.HTTP.COMM.ERROR", httpE);
			throw new ClientCommException("LOGIN.HTTP.COMM.ERROR", httpE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "LOGIN.IO.COMM.ERROR", ioE);
			throw new ClientCommException("LOGIN.IO.COMM.ERROR", ioE);
		}
		authpost.releaseConnection();

		// A 302 means the server wants a password change. Unless changingPass is true, the session
		// is logged off and LoginException is raised; with changingPass a 302 is accepted. Any
		// status other than 200 or 302 becomes ClientCommException.
		if (authpost.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY && !changingPass) {
			eventhandler.addMessage(RuntimeEventHandler.WARNING, "LOGIN.CHANGE.PASS.NEEDED");
			logoff();
			throw new LoginException("LOGIN.CHANGE.PASS.NEEDED");
		} else if (authpost.getStatusCode() != HttpStatus.SC_OK && authpost.getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "LOGIN.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(authpost.getStatusCode())).toString()});
			throw new ClientCommException("LOGIN.UNEXPECTED.HTTP.CODE");
		}

		// The server reports a refused login through this header; it is only checked when the
		// status is not 302.
		Header header = authpost.getResponseHeader("HTTPCLIENT_ERROR_MESSAGE");

		if (header != null && authpost.getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {
			String mensagem = header.getValue();
			// A header with no value still fails the login, using a fixed message key.
			if (mensagem == null)
				mensagem = "LOGIN.NO.MESSAGE.FOUND";
			eventhandler.addMessage(RuntimeEventHandler.ERROR, mensagem);
			throw new LoginException(mensagem);
		} else {
			eventhandler.addMessage(RuntimeEventHandler.INFO, "LOGIN.OK");
		}

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "LOGIN.CREATING.LOCAL.DIRS");

		// CRIE OS DIRETORIOS NO HOME DIR DO USUARIO DE DOWNLOADS
		homeDir = new File(new StringBuffer(String.valueOf(System.getProperty("user.home")))
						.append(File.separator).append("ApusWeb2").append(File.separator).append(usuario).toString());
		// homeDir is user.home/ApusWeb2/<usuario>, and download, upload, work and dispControl are
		// created inside it. Existing directories are kept, and mkdirs failures are not checked.
		if (!homeDir.exists())
			homeDir.mkdirs();
		
		downloadDir = new File(new StringBuffer(String.valueOf(homeDir.getAbsolutePath())).append(File.separator).append("download").toString());
		if (!downloadDir.exists())
			downloadDir.mkdirs();

		uploadDir = new File(new StringBuffer(String.valueOf(homeDir.getAbsolutePath())).append(File.separator).append("upload").toString());
		if (!uploadDir.exists())
			uploadDir.mkdirs();

		workDir = new File(new StringBuffer(String.valueOf(homeDir.getAbsolutePath())).append(File.separator).append("work").toString());
		if (!workDir.exists())
			workDir.mkdirs();

		dispControlDir = new File(new StringBuffer(String.valueOf(homeDir.getAbsolutePath())).append(File.separator).append("dispControl").toString());
		if (!dispControlDir.exists())
			dispControlDir.mkdirs();

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "LOGIN.LOCAL.DIRS.CREATED");
	}

	// JOB DE LOGOFF
	public void logoff() throws ClientCommException {

		// Ends the server session with a GET, then flushes the Logger with Logger.sync. login also
		// calls this before reporting that a password change is needed.
		GetMethod authget = new GetMethod(logoffURL);

		eventhandler.addMessage(RuntimeEventHandler.INFO, "LOGOFF.STARTING.OPERATION");

		try {
			httpClient.executeMethod(authget);
		}
		catch (HttpException httpE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "LOGOFF.HTTP.COMM.ERROR", httpE);
			throw new ClientCommException("LOGOFF.HTTP.COMM.ERROR", httpE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "LOGOFF.IO.COMM.ERROR", ioE);
			throw new ClientCommException("LOGOFF.IO.COMM.ERROR", ioE);
		}
		authget.releaseConnection();

		if (authget.getStatusCode() != HttpStatus.SC_OK) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "LOGOFF.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(authget.getStatusCode())).toString()});
			throw new ClientCommException("LOGOFF.UNEXPECTED.HTTP.CODE");
		}

		eventhandler.addMessage(RuntimeEventHandler.INFO, "LOGOFF.OK");

		Logger.sync();
	}

	// FUNCAO UTILITARIA PARA PARSEAR O XML DE RESPOSTAS
	private Document parseXML(String xmlData) throws ParserConfigurationException, SAXException, MalformedURLException, IOException {
		// Non-validating, with external general and parameter entities, external DTD loading and
		// entity expansion all disabled, so a reply cannot make the parser read local files or
		// other URLs. setFeature throws ParserConfigurationException if the platform parser lacks
		// a feature, and callers map that to their own exception type.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// NAO RESOLVE ENTIDADES EXTERNAS
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);

		// xmlData is trimmed again here, so callers that pass untrimmed text still parse.
		StringBufferInputStream sbis = new StringBufferInputStream(xmlData.trim());

		Document doc = factory.newDocumentBuilder().parse(sbis);
		return doc;
	}

	// FUNCAO UTILITARIA PARA PARSEAR O XML DE RESPOSTAS
	private Document parseXML(File xmlFile) throws ParserConfigurationException, SAXException, MalformedURLException, IOException {
		// Uses the same parser settings as the String overload. The stream is closed in finally,
		// including when parsing fails.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// NAO RESOLVE ENTIDADES EXTERNAS
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);

		FileInputStream fis = new FileInputStream(xmlFile);
		try {
			Document doc = factory.newDocumentBuilder().parse(fis);
			return doc;
		} finally {
			fis.close();
		}
	}

	// FUNCAO UTILITARIA PARA MONTAR AS URLS CORRETAS PARA TRABALHAR COM PORTAL DE PARCEIROS
	private void prepareWorkURLs(String ambiente) {

		// Picks host, port and scheme by environment name, compared without regard to case:
		// DEV-HTTPS, DEV-HTTP, HOM-HTTPS and LOCAL-HTTP. Any other name, null included, falls
		// through to production. The constructor's protocol registration uses a case-sensitive
		// test, so only the exact upper-case names DEV-HTTPS and HOM-HTTPS trigger it.
		Logger.addTimestampedMessage("DEBUG" + "\t" + "prepareWorkURLs (" + ambiente + ")");
		if ("DEV-HTTPS".equalsIgnoreCase(ambiente)) {
			portaHttp = 443;
			dominio = dominioDesv;
			protocolo = "https";
			contexto = "appweb";
			// DESENVOLVIMENTO
			endereco = new StringBuffer(String.valueOf(protocolo)).append("://").append(dominio).append(":").append(String.valueOf(portaHttp)).append("/").append(contexto).append("/").toString();
		} else if ("DEV-HTTP".equalsIgnoreCase(ambiente)) {
			portaHttp = 7005;
			dominio = dominioDesv;
			protocolo = "http";
			contexto = "appweb";
			// DESENVOLVIMENTO
			endereco = new StringBuffer(String.valueOf(protocolo)).append("://").append(dominio).append(":").append(String.valueOf(portaHttp)).append("/").append(contexto).append("/").toString();
		}else if ("HOM-HTTPS".equalsIgnoreCase(ambiente)) {
			portaHttp = 443;
			dominio = dominioHom;
			protocolo = "http";
			contexto = "appweb";
			// HOMOLOGACAO
			endereco = new StringBuffer(String.valueOf(protocolo)).append("://").append(dominio).append(":").append(String.valueOf(portaHttp)).append("/").append(contexto).append("/").toString();
		} else if ("LOCAL-HTTP".equalsIgnoreCase(ambiente)) {
			portaHttp = 7001;
			dominio = dominioLocal;
			protocolo = "http";
			contexto = "appweb";
			// local
			endereco = new StringBuffer(String.valueOf(protocolo)).append("://").append(dominio).append(":").append(String.valueOf(portaHttp)).append("/").append(contexto).append("/").toString();
		} else {
			// PRODUCAO
			portaHttp = 443;
			// The production branch applies to every unrecognized name.
			dominio = dominioProd;
			protocolo = "https";
			contexto = "appweb";
			endereco = new StringBuffer(String.valueOf(protocolo)).append("://").append(dominio).append(":").append(String.valueOf(portaHttp)).append("/").append(contexto).append("/").toString();
		}

		// Every URL below is endereco followed by a relative path or a client.do action query.
		Logger.addTimestampedMessage(new StringBuffer("DEBUG").append("\t").append("url ").append(endereco).toString());
		
		// URLS DE OPERACAO
		loginURL = new StringBuffer(String.valueOf(endereco)).append("jsp/setClientDirs.jsp").toString();
		// The URLs are fixed here and never rebuilt, so changing environment requires a new
		// session object.
		logoffURL = new StringBuffer(String.valueOf(endereco)).append("logoff.do").toString();
		changePassURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=changePassword").toString();
		logBordoURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=getBoardDiary").toString();
		logSessaoURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=getSessionDiary").toString();
		trackingURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=getInfoTrack").toString();

		// OPERACOES DE SUPORTE AO INICIO DA OPERACAO PRINCIPAL
		partnershipsURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=getPartnerships").toString();

		// CHECA SE HOUVE UM ARQUIVO QUE NAO FOI PROCESSADO ANTES
		brokenFileURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=checkBrokenFile").toString();

		// PROCESSA ESSE ARQUIVO
		procSentURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=processDataFile").toString();

		// OBTEM A LISTA DOS ARQUIVOS
		getFileListURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=getFilesToDownload").toString();

		// CONFIRMA O RECEBIMENTO DO ARQUIVO
		ackURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=ackDownloadedFile").toString();

		// PROCESSA FILE DISPFILERESULTS (UNIQUE KEY)
		procDispFileURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=processDispControl").toString();

		// POSTA ARQUIVOS DE LOG
		postLogFilesURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=postLogFiles").toString();

		getCounterFilesToReceiveURL = new StringBuffer(String.valueOf(endereco)).append("client.do?action=getCounterFilesToDownload").toString();
		
		// URLS PARA ENVIO E RECEPCAO COM URL DE SEGURANCA
		uploadFileURL = new StringBuffer(String.valueOf(endereco)).append("UploadServlet?&storeDir=").toString();
		// The download URL ends in "file=", and receiveFile appends the encoded file name and the
		// session id. activeConnURL, further down, ends in "JSESSIONID=" for activeConn to
		// complete.
		downloadFileURL = new StringBuffer(String.valueOf(endereco)).append("DownloadServlet?&file=").toString();

		// Url para fazer teste de conexao com o servidor.
		testConnURL = endereco;

		// URL para FAZER MANTER A SESSAO ATIVA DURANTE SESSIONTIMEOUT
		activeConnURL = new StringBuffer(String.valueOf(endereco)).append("client.do?&JSESSIONID=").toString();
	}

	// FUNCAO AUXILIAR - PARTE DE GET FILE LIST
	private void procControlDispFile(File controlDispFile, String storeDir, String sessionId) throws ClientCommException, UploadException, ProcDispFileException, AuthenticationException {

		// Uploads the packed report to storeDir as is, with no extra zip, then asks the server to
		// process it, then deletes the local control files. sendFile deletes the uploaded zip only
		// after a 200, so a failure at any step leaves it in place for the leftover check at the
		// end of receiveFiles. URLEncoder.encode here uses the platform default charset.
		String url = new StringBuffer(String.valueOf(uploadFileURL)).append(URLEncoder.encode(storeDir)).append("&sessionIdToBeValidated=").append(sessionId).toString();

		// ENVIA O ARQUIVO COM OS RESULTADOS DE DISPRESULTS
		sendFile(controlDispFile, url, false);

		// POSTA O ARQUIVO
		procDispFile();

		// APAGA OS ARQUIVOS DE CONTROLE GERADOS
		apagaCTL();
		// Reached only after the upload, the server processing and the cleanup have all succeeded.
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "RECEIVEFILES.DISP.FILE.DONE");
	}

	// FUNCAO AUXILIAR - PARTE DE GET FILE LIST
	private void procDispFile() throws ClientCommException, ProcDispFileException {

		// Tells the server, with a GET, to process the control package just uploaded. Failures
		// raise ProcDispFileException or ClientCommException, and the local control files are then
		// kept because apagaCTL is not reached.
		GetMethod dispFileGet = new GetMethod(procDispFileURL);

		eventhandler.addMessage(RuntimeEventHandler.INFO, "PROCDISPFILE.STARTING.OPERATION");

		String xmlData = null;

		try {
			httpClient.executeMethod(dispFileGet);
			xmlData = dispFileGet.getResponseBodyAsString();
		}
		catch (HttpException httpE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCDISPFILE.HTTP.COMM.ERROR", httpE);
			throw new ClientCommException("PROCDISPFILE.HTTP.COMM.ERROR", httpE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCDISPFILE.IO.COMM.ERROR", ioE);
			throw new ClientCommException("PROCDISPFILE.IO.COMM.ERROR", ioE);
		}
		dispFileGet.releaseConnection();

		if (dispFileGet.getStatusCode() != HttpStatus.SC_OK) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCDISPFILE.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(dispFileGet.getStatusCode())).toString()});
			throw new ClientCommException("PROCDISPFILE.UNEXPECTED.HTTP.CODE");
		}

		Document doc = null;

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PROCDISPFILE.PARSING.XML.DATA", new Object[] {xmlData.trim()});
		try {
			doc = parseXML(xmlData.trim());
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PROCDISPFILE.XML.PARSED.OK");

			String result = checkResult(doc);
			if (result != null) {
				// ERRO
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCDISPFILE.SERVER.ERROR", new Object[] { result });
				throw new ProcDispFileException("PROCDISPFILE.SERVER.ERROR");
			}
		}
		catch (ParserConfigurationException pcE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCDISPFILE.XML.DATA", pcE);
			throw new ProcDispFileException("PROCDISPFILE.XML.DATA", pcE);
		}
		catch (SAXException saxE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCDISPFILE.XML.DATA", saxE);
			throw new ProcDispFileException("PROCDISPFILE.XML.DATA", saxE);
		}
		catch (MalformedURLException murlE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCDISPFILE.XML.DATA", murlE);
			throw new ProcDispFileException("PROCDISPFILE.XML.DATA", murlE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCDISPFILE.IO.ERROR.XML.DATA", ioE);
			throw new ClientCommException("PROCDISPFILE.IO.ERROR.XML.DATA", ioE);
		}
		eventhandler.addMessage(RuntimeEventHandler.INFO, "PROCDISPFILE.OK");
	}

	// FUNCAO AUXILIAR
	private void processSentFile(File fileSent, String destinatario, String idPrjDocSpk, String docDesc,
			String backupDir, String senderPattern) throws ClientCommException, ProcSentFileException,
			AuthenticationException {

		// Records a file that has just been uploaded. It computes the backup name, stages a
		// lastFile.dat record with the file's MD5, posts the metadata to the server, and on
		// success moves the file into the backup directory and deletes the record. If the sequence
		// stops before the record is deleted, checkBrokenSentFile finishes or discards it on the
		// next send job.
		eventhandler.addMessage(RuntimeEventHandler.INFO, "PROCSENTFILE.STARTING.OPERATION");

		// Backup directory is created up front; mkdirs failures are not checked here.
		File backupFileDir = new File(backupDir);
		backupFileDir.mkdirs();

		String newBackupName = null;
		// With a senderPattern the backup name comes from ClientRules applied to backupDir/pattern
		// and the sent name. Without one it keeps the name, e.g. backupDir "/bk" and file "a.txt"
		// give "/bk/a.txt".
		if ((senderPattern != null) && (senderPattern.trim().length() != 0)) {
			// APLIQUE OS FORMATOS DE RENOMEACAO DE ARQUIVO
			newBackupName = ClientRules.applyRules(
				new StringBuffer(String.valueOf(backupDir))
					.append(File.separator)
					.append(senderPattern)
					.toString(), fileSent.getName());
		} else
			// CASO NAO TENHA ESSA INFORMACAO, COPIE O ARQUIVO COM O PROPRIO NOME
			newBackupName = new StringBuffer(String.valueOf(backupDir))
				.append(File.separator)
				.append(fileSent.getName())
				.toString();

		// GERE MD5 DO ARQUIVO E LEMBRE NO CONTROLADOR
		String md5 = stageFile(fileSent, newBackupName);
		
		// stageFile has already written lastFile.dat, so an interruption from here on leaves a
		// record for checkBrokenSentFile.
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PROCSENTFILE.BUILDING.HTTP.REQUEST");
		PostMethod procPost = new PostMethod(procSentURL);

		// The path is sent as listed from the partnership directory, not made absolute.
		NameValuePair nomeArquivoVP = new NameValuePair("nomeArquivo", fileSent.getPath());
		NameValuePair destinatarioVP = new NameValuePair("destinatario", destinatario);
		NameValuePair idPrjDocSpkVP = new NameValuePair("idPrjDocSpk", idPrjDocSpk);
		// The document description is sent under the form field name "docType".
		NameValuePair docDescVP = new NameValuePair("docType", docDesc);
		NameValuePair md5VP = new NameValuePair("md5", md5);

		procPost.setRequestBody(new NameValuePair[] { nomeArquivoVP, destinatarioVP, idPrjDocSpkVP, docDescVP, md5VP });
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PROCSENTFILE.HTTP.REQUEST.BUILT", new Object[] { fileSent.getName(), destinatario, idPrjDocSpk, docDesc });

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PROCSENTFILE.SEND.REQUEST");
		String xmlData = null;
		try {
			httpClient.executeMethod(procPost);
			xmlData = procPost.getResponseBodyAsString();
		}
		catch (HttpException httpE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCSENTFILE.HTTP.COMM.ERROR", httpE);
			throw new ClientCommException("PROCSENTFILE.HTTP.COMM.ERROR", httpE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCSENTFILE.IO.COMM.ERROR", ioE);
			throw new ClientCommException("PROCSENTFILE.IO.COMM.ERROR", ioE);
		}
		procPost.releaseConnection();

		if (procPost.getStatusCode() != HttpStatus.SC_OK) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCSENTFILE.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(procPost.getStatusCode())).toString()});
			throw new ClientCommException("PROCSENTFILE.UNEXPECTED.HTTP.CODE");
		}

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PROCSENTFILE.PARSING.XML.DATA", new Object[] {xmlData.trim()});
		Document doc = null;
		try {
			doc = parseXML(xmlData.trim());
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PROCSENTFILE.XML.PARSED.OK");

			String result = checkResult(doc);
			if (result != null) {
				// ERRO
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCSENTFILE.SERVER.ERROR", new Object[] { result });
				throw new ProcSentFileException("PROCSENTFILE.SERVER.ERROR");
			}
		}
		catch (ParserConfigurationException pcE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCSENTFILE.ERROR.XML.DATA", pcE);
			throw new ProcSentFileException("PROCSENTFILE.ERROR.XML.DATA", pcE);
		}
		catch (SAXException saxE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCSENTFILE.ERROR.XML.DATA", saxE);
			throw new ProcSentFileException("PROCSENTFILE.ERROR.XML.DATA", saxE);
		}
		catch (MalformedURLException murlE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCSENTFILE.ERROR.XML.DATA", murlE);
			throw new ProcSentFileException("PROCSENTFILE.ERROR.XML.DATA", murlE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCSENTFILE.IO.ERROR.XML.DATA", ioE);
			throw new ClientCommException("PROCSENTFILE.IO.ERROR.XML.DATA", ioE);
		}
		eventhandler.addMessage(RuntimeEventHandler.INFO, "PROCSENTFILE.FILE.SUBMITED");

		// mova o arquivo para o backup
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PROCSENTFILE.MOVING.FILE.TO.BACKUP");
		// A backup with the same name is overwritten: the old file is removed first, so that the
		// move has a free target.
		File bkpFile = new File(newBackupName);
		if (bkpFile.exists())
			bkpFile.delete();

		// A failed move leaves lastFile.dat in place, so the next checkBrokenSentFile retries the
		// move using the stored "last" and "bkp" paths.
		try {
			fu.moveFile(fileSent, bkpFile);
		}
		catch (Exception e) {
			throw new ClientCommException("PROCSENTFILE.MOVING.ERROR.TO.BACKUP", e);
		}

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "PROCSENTFILE.FILE.MOVED");

		// nao deixe backups pendentes
		File propsFile = new File(homeDir, "lastFile.dat");
		// Deleted last, once the server has accepted the file and the file is in its backup
		// location.
		propsFile.delete();

		eventhandler.addMessage(RuntimeEventHandler.INFO, "SENDFILE.OK");
	}

	// FUNCAO AUXILIAR - PARTE DE GET FILE LIST
	private void receiveFile(String fileName, String sessionId, File downloadDir) throws ClientCommException, DownloadException {

		// Downloads one file by streaming. The GET URL is downloadFileURL + encoded name +
		// "&sessionIdToBeValidated=" + sessionId, and redirects are followed. Only the last path
		// part of fileName is used locally: "out/x.zip" is saved as downloadDir/x.zip, replacing
		// any file with that name.
		eventhandler.addMessage(RuntimeEventHandler.INFO, "RECEIVEFILE.STARTING.OPERATION");
		// URLEncoder.encode here uses the platform default charset.
		GetMethod filesGet = new GetMethod(new StringBuffer(String.valueOf(downloadFileURL)).append(URLEncoder.encode(fileName)).append("&sessionIdToBeValidated=").append(sessionId).toString());

		// Suporte a redirecao de url
		filesGet.setFollowRedirects(true);
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "RECEIVEFILE.URL.BUILT", new Object[] { fileName, sessionId });
		// The connection is released in the outer finally only after the body has been copied,
		// because the stream reads directly from the open connection.
		try {
			// INICIE O DOWNLOAD COM STREAMING
			int statusCode = httpClient.executeMethod(filesGet);

			// Only a 200 answer carries the file; any other is reported below and saves nothing.
			if (statusCode == HttpStatus.SC_OK) {
				// The body is copied through a buffer straight to disk, so large files are never
				// held whole in memory.
				InputStream is = filesGet.getResponseBodyAsStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				// Place holder for the serverFile
				File serverFile = new File(fileName);

				// place holder for file local file
				File fileLocal = new File(
					new StringBuffer()
						.append(downloadDir)
						.append(File.separator)
						.append(serverFile.getName())
						.toString());

				// Created before the inner try: if the file cannot be opened, the
				// FileNotFoundException reaches the outer IOException catch and is reported as
				// RECEIVEFILE.IO.COMM.ERROR.
				FileOutputStream fos = new FileOutputStream(fileLocal);

				try {
					FileUtil.copyFileStreamArray(bis, fos);
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "RECEIVEFILE.WRITTING.FILE.DONE", new Object[] { downloadDir, serverFile.getName() });
				}
				catch (FileNotFoundException fnfE) {
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "RECEIVEFILE.ERROR.CREATING.FILE", fnfE);
					throw new DownloadException("RECEIVEFILE.ERROR.CREATING.FILE", fnfE);
				}
				catch (IOException ioE) {
					eventhandler.addMessage(RuntimeEventHandler.ERROR, "RECEIVEFILE.ERROR.WRITING.FILE", ioE);
					throw new DownloadException("RECEIVEFILE.ERROR.WRITING.FILE", ioE);
				}
				finally {
					// Flush, sync and close run even after a copy failure. An IOException here
					// becomes a DownloadException that replaces any exception thrown by the copy,
					// since an exception from finally overrides the pending one.
					try {
						fos.flush();
						fos.getFD().sync();
						fos.close();
						bis.close();
					} catch(IOException ioE) {
						eventhandler.addMessage(RuntimeEventHandler.WARNING, "RECEIVEFILE.ERROR.WRITING.FILE", ioE);
						throw new DownloadException("RECEIVEFILE.ERROR.WRITING.FILE", ioE);
					}
				}
			}
		}
		catch (HttpException httpE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "RECEIVEFILE.HTTP.COMM.ERROR", httpE);
			throw new ClientCommException("RECEIVEFILE.HTTP.COMM.ERROR", httpE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "RECEIVEFILE.IO.COMM.ERROR", ioE);
			throw new ClientCommException("RECEIVEFILE.IO.COMM.ERROR", ioE);
		}
		finally {
			// Runs on every path, so the pooled connection is returned even when writing fails.
			filesGet.releaseConnection();
		}
		
		// Reached after a non-200 reply, which saved nothing; this is where that reply becomes an
		// exception.
		if (filesGet.getStatusCode() != HttpStatus.SC_OK) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "RECEIVEFILE.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(filesGet.getStatusCode())).toString()});
			throw new ClientCommException("RECEIVEFILE.UNEXPECTED.HTTP.CODE");
		}
		eventhandler.addMessage(RuntimeEventHandler.INFO, "RECEIVEFILE.OK");
	}

	// JOB DE RECEBER ARQUIVOS
	public void receiveFiles() throws ClientCommException, ListFilesException, DownloadException, DispFilesException,
									  UploadException, AckFileException, ProcDispFileException, ClientCommException,
									  LoginException, AuthenticationException {

		// Receive job; login must have run, because downloadDir and workDir are used. For each
		// listed file it downloads, distributes everything in downloadDir, reports the results,
		// and clears the table before the next file. Afterwards it uploads any dispControl.zip
		// left from an earlier failed report.
		String sessionId = null;
		String storeDir = null;
		String arquivo = null;

		// OBTEM A LISTA DE ARQUIVOS
		Document fileList = getFilesToReceive();
		// The session id and store directory from the list's first <arquivos> element are reused
		// for every download and report upload in this call.
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "RECEIVEFILES.RETRIEVING.XML.DATA");
		// Both attributes must be present, because getNamedItem returns null for a missing one.
		sessionId = fileList.getElementsByTagName("arquivos").item(0).getAttributes().getNamedItem("sessionid").getNodeValue();
		storeDir = fileList.getElementsByTagName("arquivos").item(0).getAttributes().getNamedItem("uploadDir").getNodeValue();

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "RECEIVEFILES.XML.DATA.RETRIEVED", new Object[] { sessionId, storeDir });

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "RECEIVEFILES.SEARCHING.FILES.TO.DOWNLOAD");
		NodeList files = fileList.getElementsByTagName("arquivo");
		Hashtable hashTable = new Hashtable();
		// With an empty list no download happens, and only the leftover report check at the end
		// runs.
		if (files.getLength() > 0) {
			for (int i = 0; i < files.getLength(); i++) {
				eventhandler.addMessage(RuntimeEventHandler.DEBUG, "RECEIVEFILES.FILE.FOUND");

				// RECUPERA O NOME
				arquivo = files.item(i).getAttributes().getNamedItem("nomeArquivo").getNodeValue();

				// FACA O DOWNLOAD
				receiveFile(arquivo, sessionId, downloadDir);

				// PROCESSE ZIP
				try {
					// Exceptions from dispFiles are swallowed here; they skip only the counter and
					// the DONE message, and the report below still goes out for whatever control
					// records exist.
					hashTable.putAll(dispFiles(arquivo));
					eventhandler.counterAdd(RuntimeEventHandler.RECV_COUNTER);
					eventhandler.addMessage(RuntimeEventHandler.DEBUG, "RECEIVEFILES.FILE.DONE", new Object[] { arquivo });
				} catch (Exception e) {
				}
				
				// Packs every control record in dispControlDir, including records from earlier
				// rounds; a null return means there is nothing to upload.
				String generatedControlFile = getDispControlFiles(hashTable);

				// Cancellation is checked only after a file's report has been sent, so a cancelled
				// run never leaves a distributed file unreported.
				if (generatedControlFile != null)
					procControlDispFile(new File(generatedControlFile), storeDir, sessionId);
				// The results sent stay out of the next file's report.
				hashTable.clear();
				
				// CANCEL
				if (cancelState) {
					eventhandler.addMessage(RuntimeEventHandler.INFO, "CANCEL.DURING.DOWNLOAD.REQUESTED");
					break;
				}
			}
		}

		// ENVIA ARQUIVOS DE DISTRIBUICAO, CASO TENHA SOBRADO ALGUM
		File dispControlFile = new File(workDir.getAbsolutePath(), "dispControl.zip");
		// After a successful upload sendFile deletes this zip, so it exists here only if an
		// earlier upload did not complete.
		if (dispControlFile.exists()) {
			procControlDispFile(dispControlFile, storeDir, sessionId);
		}
	}

	// FUNCAO AUXILIAR - PARTE DE SEND PARTNERSHIPS
	private void sendAndProcessFiles(File dirToSend, String urlToPost, String mask, String destinatario, String idPrjDocSpk, String docDesc, String backupDir, String senderPattern, String senderPreAs, String senderPreU, String senderPosAS, String senderPosU)
							throws ClientCommException, UploadException, ProcSentFileException, PrePosProcessException, AuthenticationException {

		// Sends every file in dirToSend matching mask. Per file the order is: synchronous Apus and
		// user pre-processing, zipped upload, synchronous Apus post-processing, asynchronous user
		// post-processing, then processSentFile. Post-processing therefore sees the file at its
		// original path, before processSentFile moves it to backup.
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SENDANDPROCCESSFILES.SEARCHING.FILES", new Object[] { mask, dirToSend });
		WildcardFileFilter wildcardFileFilter = new WildcardFileFilter();
		wildcardFileFilter.setFilter(mask);
		// listFiles returns null when the directory does not exist or is not a directory; the loop
		// guard then sends nothing.
		File[] arquivos = dirToSend.listFiles(wildcardFileFilter);
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SENDANDPROCCESSFILES.SEARCHING.DONE");

		if ((arquivos != null) && (arquivos.length > 0))
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SENDANDPROCCESSFILES.PROCESSING.FILES.FOUND");
		else
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SENDANDPROCCESSFILES.PROCESSING.NO.FILES.FOUND");

		// PARA CADA ARQUIVO
		for (int i = 0; ((arquivos != null) && (i < arquivos.length)); i++) {
			// The Apus pre-step gets the file path, mask, recipient and document description; the
			// user pre-step gets only the path and description. Both must finish before the upload
			// starts.
			executaPrePosProcessamento(true, new String[] { senderPreAs, arquivos[i].getAbsolutePath(), mask, destinatario, docDesc }, "pr\ufffd-processamento Apus (s\ufffdncrona)");
			executaPrePosProcessamento(true, new String[] { senderPreU, arquivos[i].getAbsolutePath(), docDesc }, "pr\ufffd-processamento usu\ufffdrio (s\ufffdncrona)");
			// Always zipped for this route. An exception here, or from any pre/post step, leaves
			// the loop and ends the whole send job.
			sendFile(arquivos[i], urlToPost, true);
			// The Apus post-step is synchronous, so it finishes before the server is told about
			// the file.
			executaPrePosProcessamento(true, new String[] { senderPosAS, arquivos[i].getAbsolutePath(), mask, destinatario, docDesc }, "p\ufffds-processamento Apus (s\ufffdncrona)");
			// The user post-step is started and not waited for; it may still be running while the
			// file is moved to backup.
			executaPrePosProcessamento(false, new String[] { senderPosU, arquivos[i].getAbsolutePath(), docDesc }, "p\ufffds-processamento usu\ufffdrio (ass\ufffdncrona)");

			// Only processSentFile failures are caught and logged here, so the remaining files are
			// still sent; a file that failed here does not increment the send counter.
			try {
				// processamento separado evitando que erros intermediarios abortem o envio dos demais arquivos
				processSentFile(arquivos[i], destinatario, idPrjDocSpk, docDesc, backupDir, senderPattern);
				eventhandler.counterAdd(RuntimeEventHandler.SND_COUNTER);
			} catch (Exception e) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "PROCSENTFILE.SERVER.ERROR", new Object[] { e.toString() });
			}

			// CANCEL
			if (cancelState)
				return;
		}
	}

	// FUNCAO AUXILIAR - ENVIA ARQUIVO PARA SERVER
	private void sendFile(File fileToSend, String urlToPost, boolean zip) throws ClientCommException, UploadException, AuthenticationException {

		// Uploads one file as a multipart POST with a single part named after the file. With zip
		// set, the file is first packed as "upload.zip" in its own directory and that zip is sent
		// instead. After a 200 the uploaded file is deleted, which for zip=false is the caller's
		// own file. On any failure it is kept.
		File arquivoParaEnvio = null;
		eventhandler.addMessage(RuntimeEventHandler.INFO, "SENDFILE.STARTING.OPERATION", new Object[] { fileToSend.getAbsolutePath() });
		// The zip name is fixed, so two uploads from the same directory reuse and overwrite the
		// same upload.zip.
		if (zip) {
			// COMPACTA O ARQUIVO EM upload.zip NO MESMO DIRETORIO
			arquivoParaEnvio = new File(
							new StringBuffer(String.valueOf(fileToSend.getParentFile().getAbsolutePath()))
								.append(File.separator)
								.append("upload.zip").toString());
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SENDFILE.ZIPPING.FILE", new Object[] { fileToSend.getAbsolutePath(), arquivoParaEnvio.getAbsolutePath() });
			try {
				Vector files = new Vector();
				files.add(fileToSend.getAbsolutePath());
				Zipper.zip(files, arquivoParaEnvio.getAbsolutePath());
			}
			catch (Exception e) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "SENDFILE.ERROR.GENERATING.ZIP", e);
				throw new UploadException("SENDFILE.ERROR.GENERATING.ZIP", e);
			}
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SENDFILE.FILE.ZIPPED");
		}
		else
			arquivoParaEnvio = fileToSend;

		try {
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SENDFILE.BUILDING.HTTP.REQUEST");
			PostMethod postMethod = new PostMethod(urlToPost);

			// PREPARE OS PARTS
			Part[] parts = { new FilePart(arquivoParaEnvio.getName(), arquivoParaEnvio) };

			// MultipartRequestEntity takes its boundary and charset settings from the method's own
			// params.
			postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SENDFILE.HTTP.REQUEST.BUILT");

			// EXECUTE O METODO
			try {
				httpClient.executeMethod(postMethod);
			}
			catch (HttpException httpE) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "SENDFILE.HTTP.COMM.ERROR", httpE);
				throw new ClientCommException("SENDFILE.HTTP.COMM.ERROR", httpE);
			}
			catch (IOException ioE) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "SENDFILE.IO.COMM.ERROR", ioE);
				throw new ClientCommException("SENDFILE.IO.COMM.ERROR", ioE);
			}
			// Released before checking the status; the reply body is not read.
			postMethod.releaseConnection();

			if (postMethod.getStatusCode() != HttpStatus.SC_OK) {
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "SENDFILE.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(postMethod.getStatusCode())).toString()});
				throw new ClientCommException("SENDFILE.UNEXPECTED.HTTP.CODE");
			}
		}
		catch (FileNotFoundException fnfE) {
			// FilePart's constructor throws FileNotFoundException when the file to send is missing
			// or unreadable.
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "SENDFILE.FILE.NOT.FOUND", fnfE);
			throw new UploadException("SENDFILE.FILE.NOT.FOUND", fnfE);
		}

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SENDFILE.DELETING.WORK.FILE");
		// Reached only after a 200. For zipped sends this removes upload.zip and leaves the source
		// file for processSentFile; unzipped sends remove the only copy.
		arquivoParaEnvio.delete();
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SENDFILE.WORK.FILE.DELETED");
		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SENDFILE.OK");
	}

	// FUNCAO AUXILIAR - ENVIA OS ARQUIVOS DE LOG PARA O SERVER
	private void sendLogFiles(String url) throws ClientCommException, UploadException, SendLogFilesException, AuthenticationException {

		// Uploads the packed log file as is to the given upload URL, then posts its file name to
		// postLogFilesURL so that the server processes it. sendFile deletes the packed file on
		// success, so it is sent once.
		eventhandler.addMessage(RuntimeEventHandler.INFO, "SNDLOG.STARTING.OPERATION");

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SNDLOG.SENDING.PACKED.FILE");
		sendFile(new File(Logger.getPackedLogFileToSend()), url, false);

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SNDLOG.PACKED.FILE.SENT");

		// The upload and this post must succeed in that order; if the upload fails, the post is
		// never made and the packed file stays for the next run.
		PostMethod logspost = new PostMethod(postLogFilesURL);

		// The name is taken from the path string again; File.getName needs no existing file, so
		// the deletion in sendFile does not matter.
		NameValuePair filename = new NameValuePair("filename", new File(Logger.getPackedLogFileToSend()).getName());

		logspost.setRequestBody(new NameValuePair[] { filename });

		String xmlData = null;

		try {
			httpClient.executeMethod(logspost);
			xmlData = logspost.getResponseBodyAsString();
		}
		catch (HttpException httpE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "SNDLOG.HTTP.COMM.ERROR", httpE);
			throw new ClientCommException("SNDLOG.HTTP.COMM.ERROR", httpE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "SNDLOG.IO.COMM.ERROR", ioE);
			throw new ClientCommException("SNDLOG.IO.COMM.ERROR", ioE);
		}
		logspost.releaseConnection();

		if (logspost.getStatusCode() != HttpStatus.SC_OK) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "SNDLOG.UNEXPECTED.HTTP.CODE", new Object[] {(new Integer(logspost.getStatusCode())).toString()});
			throw new ClientCommException("SNDLOG.UNEXPECTED.HTTP.CODE");
		}

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SNDLOG.PARSING.XML.DATA", new Object[] {xmlData.trim()});

		try {
			Document doc = parseXML(xmlData.trim());
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "SNDLOG.XML.PARSED.OK");

			String result = checkResult(doc);
			if (result != null) {
				// ERRO
				eventhandler.addMessage(RuntimeEventHandler.ERROR, "SNDLOG.SERVER.ERROR", new Object[] { result });
				throw new SendLogFilesException("SNDLOG.SERVER.ERROR");
			}
		}
		catch (ParserConfigurationException pcE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "SNDLOG.ERROR.XML.DATA", pcE);
			throw new SendLogFilesException("SNDLOG.ERROR.XML.DATA", pcE);
		}
		catch (SAXException saxE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "SNDLOG.ERROR.XML.DATA", saxE);
			throw new SendLogFilesException("SNDLOG.ERROR.XML.DATA", saxE);
		}
		catch (MalformedURLException murlE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "SNDLOG.ERROR.XML.DATA", murlE);
			throw new SendLogFilesException("SNDLOG.ERROR.XML.DATA", murlE);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "SNDLOG.IO.ERROR.XML.DATA", ioE);
			throw new ClientCommException("SNDLOG.IO.ERROR.XML.DATA", ioE);
		}
		eventhandler.addMessage(RuntimeEventHandler.INFO, "SNDLOG.OK");
	}

	// Metodo que seta o estado de cancelamento da operacao.
	public void setCancelState(boolean cancelState){
		// The only writer of the flag. Once true it stays true until a caller clears it, and the
		// send and receive loops stop at their next check.
		this.cancelState = cancelState;
	}
	
	// FUNCAO UTILITARIA PARA REGISTRAR O ARQUIVO EM ENVIO E GERAR O MD5
	private String stageFile(File fileSent, String backupName) throws ClientCommException {
		// Computes the file's MD5 through MD5Helper and writes the properties last (absolute
		// source path), bkp (backup name) and md5 to homeDir/lastFile.dat, replacing any earlier
		// record. checkBrokenSentFile reads these same three keys. The hash is returned for the
		// processSentFile request.
		String hash = null;
		FileOutputStream fos = null;
		try {
			eventhandler.addMessage(RuntimeEventHandler.DEBUG, "STAGEFILE.STARTING.OPERATION");
			// OBTEM O MD5 DO ARQUIVO
			hash = MD5Helper.calculate(fileSent);
			// A single record file means only one send at a time can be pending recovery.
			File propsFile = new File(homeDir, "lastFile.dat");
			Properties props = new Properties();
			props.put("last", fileSent.getAbsolutePath());
			props.put("bkp", backupName);
			props.put("md5", hash);

			// SERALIZA O MD5 VALUE
			fos = new FileOutputStream(propsFile);
			// Properties.store writes key=value lines with a timestamp comment, using the ISO
			// 8859-1 escaping of the Properties format.
			props.store(fos, null);
			fos.flush();
			// Synced so the record survives a crash that happens during the server request that
			// follows.
			fos.getFD().sync();
		}
		catch (MD5Exception md5exc) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "STAGEFILE.MD5.COMM.ERROR", md5exc);
			throw new ClientCommException("STAGEFILE.MD5.COMM.ERROR", md5exc);
		}
		catch (IOException ioE) {
			eventhandler.addMessage(RuntimeEventHandler.ERROR, "STAGEFILE.IO.COMM.ERROR", ioE);
			throw new ClientCommException("STAGEFILE.IO.COMM.ERROR", ioE);
		}
		finally {
			// Close errors are ignored because the data was already flushed and synced.
			if (fos != null) {
				try {
					fos.close();
				} catch(IOException ioE) {
				}
			}
		}
		return hash;
	}

	// JOB DE TESTE DE CONEXAO
	public boolean testConn() throws ClientCommException {
		// Checks that the base address answers with a GET. Transport failures throw
		// ClientCommException; any other status is logged and returns false. It logs through
		// Logger directly rather than the event handler.
		GetMethod testConnGet = new GetMethod(testConnURL);

		Logger.addTimestampedMessage(new StringBuffer("DEBUG").append("\t").append("testConnURL=").append(testConnURL).toString());

		try {
			httpClient.executeMethod(testConnGet);
		}
		catch (HttpException httpE) {
			Logger.addTimestampedMessage(new StringBuffer(String.valueOf(Messages.getMessage("COMMMSG"))).append(httpE.getMessage()).toString());
			throw new ClientCommException(httpE);
		}
		catch (IOException ioE) {
			Logger.addTimestampedMessage(new StringBuffer(String.valueOf(Messages.getMessage("COMMMSG"))).append(ioE.getMessage()).toString());
			throw new ClientCommException(ioE);
		}
		// The status stays readable after release; the body is not needed.
		testConnGet.releaseConnection();

		// Only 200 counts as reachable; a redirect or an error page returns false.
		if (testConnGet.getStatusCode() != HttpStatus.SC_OK) {
			Logger.addTimestampedMessage(new StringBuffer(String.valueOf(Messages.getMessage("COMMMSG"))).append(Messages.getMessage("TESTCONN.UNEXPECTED.ERROR.CODE")).append(String.valueOf(testConnGet.getStatusCode())).toString());
			return false;
		}
		return true;
	}

	// MANTEM A SESSAO ATIVA
	public boolean activeConn(boolean active) throws ClientCommException {

		// With active false it returns false without any request. Otherwise it GETs activeConnURL
		// followed by DeamonActivityConn.sessionId, so the session id comes from that shared field
		// rather than from this session's cookies.
		if (active) {
			GetMethod testConnGet = new GetMethod(new StringBuffer(String.valueOf(activeConnURL)).append(DeamonActivityConn.sessionId).toString());
			// Logs the base keep-alive URL without the appended session id.
			Logger.addTimestampedMessage(new StringBuffer("DEBUG").append(" \t ").append("activeConnURL=").append(activeConnURL).toString());
			
			try {
				httpClient.executeMethod(testConnGet);
			}
			catch (HttpException httpE) {
				Logger.addTimestampedMessage(new StringBuffer(String.valueOf(Messages.getMessage("COMMMSG"))).append(httpE.getMessage()).toString());
				throw new ClientCommException(httpE);
			}
			catch (IOException ioE) {
				Logger.addTimestampedMessage(new StringBuffer(String.valueOf(Messages.getMessage("COMMMSG"))).append(ioE.getMessage()).toString());
				throw new ClientCommException(ioE);
			}
			testConnGet.releaseConnection();

			if (testConnGet.getStatusCode() != HttpStatus.SC_OK) {
				Logger.addTimestampedMessage(new StringBuffer(String.valueOf(Messages.getMessage("COMMMSG"))).append(Messages.getMessage("TESTCONN.UNEXPECTED.ERROR.CODE")).append(String.valueOf(testConnGet.getStatusCode())).toString());
				return false;
			}
			return true;
		}
		return false;
	}
	
	// finalizacao do cliente de comunicacoes
	public void terminate() {
		// Must be the last call on this object: it closes the Logger, drops connections idle for
		// more than 50 ms, and clears the client state's cookies and credentials. It then sets
		// httpClient to null, so any later request or getCookies call throws NullPointerException.
		Logger.close();
		httpClient.getHttpConnectionManager().closeIdleConnections(50L);
		httpClient.getState().clear();
		httpClient = null;
	}
	
	// Funcao que obtem os cookies
	public Cookie[] getCookies(){
		// Returns the cookies currently held by the shared client state, which
		// getPartnershipsDocXML reads to find JSESSIONID.
		return httpClient.getState().getCookies();
	}
}
