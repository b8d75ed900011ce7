/*
 * STAND-IN for the partner portal ("appweb" web application), which can't be had here.
 * A small working replacement written from what the client sends and reads: it keeps users,
 * send partnerships, receive settings, the queue of files and the dispatch reports in a data
 * folder of plain files, and answers on http://localhost:7001/appweb/.
 *
 * Start: java stubs/PortalStub.java <data folder>      (example data: stubs/example)
 *
 * Data folder:
 *   users.properties            user=password; user.mustChange=true makes the login answer 302
 *   send/<user>/<name>.properties  one send partnership: nomeDir, mascaraEnvio, destinatario,
 *                               idPrjDocSpk, docDesc, backupDir, senderPattern, senderPreAs,
 *                               senderPreU, senderPosAS, senderPosU
 *   receive/<user>.properties   ReceiverLocalPath, ReceiverLocalFile, ReceiverOverAppend,
 *                               ReceiverPosAS, ReceiverPosU
 * Written by the stand-in: upload/<user>/ (uploads), queue/<user>/<track>.zip (files to
 * receive), processed.txt (user md5 of each processed file), logs/<user>/ (log packages),
 * dispatch.txt (dispatch reports).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class PortalStub {

	static final String[] PARTNERSHIP_FIELDS = { "nomeDir", "mascaraEnvio", "destinatario", "idPrjDocSpk", "docDesc",
			"backupDir", "senderPattern", "senderPreAs", "senderPreU", "senderPosAS", "senderPosU" };
	static final String[] RECEIVER_FIELDS = { "ReceiverLocalPath", "ReceiverLocalFile", "ReceiverOverAppend",
			"ReceiverPosAS", "ReceiverPosU" };

	final File data;
	final Map<String, String> sessions = new HashMap<>(); // JSESSIONID -> user
	final SecureRandom random = new SecureRandom();
	int trackCounter = 0;

	PortalStub(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		PortalStub stub = new PortalStub(new File(args.length > 0 ? args[0] : "stubs/example"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 7001), 0);
		server.createContext("/appweb/", exchange -> {
			try {
				synchronized (stub) {
					stub.handle(exchange);
				}
			} catch (Exception e) {
				e.printStackTrace();
				stub.send(exchange, 500, "text/plain", e.toString().getBytes("ISO-8859-1"));
			}
		});
		server.start();
		System.out.println("Portal stand-in on http://localhost:7001/appweb/ with data in " + stub.data.getAbsolutePath());
	}

	void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().substring("/appweb/".length());
		Map<String, String> p = params(ex);
		String user = sessions.get(cookie(ex));
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " user=" + user);
		if (path.equals("")) {
			send(ex, 200, "text/html", "<html><body>appweb</body></html>".getBytes("ISO-8859-1"));
		} else if (path.equals("jsp/setClientDirs.jsp")) {
			login(ex, p.get("user"), p.get("password"));
		} else if (path.equals("logoff.do")) {
			sessions.remove(cookie(ex));
			send(ex, 200, "text/html", new byte[0]);
		} else if (path.equals("UploadServlet")) {
			upload(ex, p);
		} else if (path.equals("DownloadServlet")) {
			download(ex, p);
		} else if (path.equals("client.do") && p.get("action") == null) {
			// manutencao da sessao: client.do?&JSESSIONID=<id>
			send(ex, sessions.containsKey(p.get("JSESSIONID")) ? 200 : 403, "text/plain", new byte[0]);
		} else if (path.equals("client.do")) {
			if (user == null)
				result(ex, "ERROR", "Sessao invalida");
			else
				action(ex, p.get("action"), user, p);
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	void login(HttpExchange ex, String user, String password) throws IOException {
		Properties users = load(new File(data, "users.properties"));
		if (user == null || users.getProperty(user) == null || !users.getProperty(user).equals(password)) {
			ex.getResponseHeaders().add("HTTPCLIENT_ERROR_MESSAGE", "LOGIN.INVALID.USER.PASS");
			send(ex, 200, "text/html", new byte[0]);
			return;
		}
		String id = Long.toHexString(random.nextLong()).toUpperCase();
		sessions.put(id, user);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		if ("true".equals(users.getProperty(user + ".mustChange"))) {
			ex.getResponseHeaders().add("Location", "/appweb/jsp/changePassword.jsp");
			send(ex, 302, "text/html", new byte[0]);
		} else {
			send(ex, 200, "text/html", new byte[0]);
		}
	}

	void action(HttpExchange ex, String action, String user, Map<String, String> p) throws Exception {
		File uploadDir = new File(data, uploadDir(user));
		if (action.equals("changePassword")) {
			File file = new File(data, "users.properties");
			Properties users = load(file);
			if (!users.getProperty(user).equals(p.get("password"))) {
				result(ex, "ERROR", "Senha atual invalida");
				return;
			}
			users.setProperty(user, p.get("newPassword"));
			users.remove(user + ".mustChange");
			store(users, file);
			result(ex, "OK", "Senha alterada");
		} else if (action.equals("getPartnerships")) {
			StringBuffer xml = new StringBuffer("<partnerships sessionid=\"").append(cookie(ex))
					.append("\" uploadDir=\"").append(uploadDir(user)).append("\">");
			File[] files = new File(data, "send/" + user).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				Properties rule = load(files[i]);
				xml.append("<partnership>");
				for (String field : PARTNERSHIP_FIELDS)
					xml.append("<").append(field).append(" value=\"").append(escape(rule.getProperty(field, ""))).append("\"/>");
				xml.append("</partnership>");
			}
			sendXml(ex, xml.append("</partnerships>").toString());
		} else if (action.equals("processDataFile")) {
			processDataFile(ex, user, uploadDir, p);
		} else if (action.equals("checkBrokenFile")) {
			result(ex, processed(user, p.get("md5")) ? "OK" : "WARNING", "");
		} else if (action.equals("postLogFiles")) {
			File logs = new File(data, "logs/" + user);
			logs.mkdirs();
			File pack = new File(uploadDir, new File(p.get("filename")).getName());
			if (!pack.renameTo(new File(logs, System.currentTimeMillis() + "-" + pack.getName())))
				result(ex, "ERROR", "Pacote de logs nao recebido");
			else
				result(ex, "OK", "");
		} else if (action.equals("getFilesToDownload")) {
			StringBuffer xml = new StringBuffer("<arquivos sessionid=\"").append(cookie(ex))
					.append("\" uploadDir=\"").append(uploadDir(user)).append("\">");
			String[] files = new File(data, "queue/" + user).list();
			if (files != null)
				java.util.Arrays.sort(files); // na ordem de chegada
			for (int i = 0; files != null && i < files.length; i++)
				xml.append("<arquivo nomeArquivo=\"").append(escape(files[i])).append("\"/>");
			sendXml(ex, xml.append("</arquivos>").toString());
		} else if (action.equals("ackDownloadedFile")) {
			File queued = new File(data, "queue/" + user + "/" + new File(p.get("arquivo")).getName());
			if (queued.delete())
				result(ex, "OK", "");
			else
				result(ex, "ERROR", "Arquivo desconhecido: " + p.get("arquivo"));
		} else if (action.equals("processDispControl")) {
			processDispControl(ex, user, new File(uploadDir, "dispControl.zip"));
		} else {
			result(ex, "ERROR", "Acao desconhecida: " + action);
		}
	}

	void processDataFile(HttpExchange ex, String user, File uploadDir, Map<String, String> p) throws Exception {
		File upload = new File(uploadDir, "upload.zip");
		Map<String, byte[]> entries = unzip(upload);
		upload.delete();
		if (entries.size() != 1) {
			result(ex, "ERROR", "upload.zip deve conter um arquivo");
			return;
		}
		String fileName = entries.keySet().iterator().next();
		byte[] content = entries.get(fileName);
		String receiver = p.get("destinatario");
		if (receiver == null || load(new File(data, "users.properties")).getProperty(receiver) == null) {
			result(ex, "ERROR", "Parceiro desconhecido: " + receiver);
			return;
		}
		if (!md5(content).equalsIgnoreCase(String.valueOf(p.get("md5")))) {
			result(ex, "ERROR", "MD5 divergente para " + fileName);
			return;
		}
		String track = String.format("%d-%06d", System.currentTimeMillis(), ++trackCounter);
		Properties rules = new Properties();
		rules.setProperty("TrackID", track);
		rules.setProperty("Sender", user);
		rules.setProperty("Receiver", receiver);
		rules.setProperty("DocType", p.getOrDefault("docType", ""));
		rules.setProperty("FileName", fileName);
		rules.setProperty("ECXFileName", track + ".zip");
		rules.setProperty("ECXFileSize", String.valueOf(content.length));
		Properties receiverRules = load(new File(data, "receive/" + receiver + ".properties"));
		for (String field : RECEIVER_FIELDS)
			rules.setProperty(field, receiverRules.getProperty(field, ""));
		ByteArrayOutputStream rulesBytes = new ByteArrayOutputStream();
		rules.store(rulesBytes, null);

		File queue = new File(data, "queue/" + receiver);
		queue.mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(queue, track + ".zip")))) {
			zos.putNextEntry(new ZipEntry("rulesFile.dat"));
			zos.write(rulesBytes.toByteArray());
			zos.putNextEntry(new ZipEntry(fileName));
			zos.write(content);
		}
		try (FileWriter fw = new FileWriter(new File(data, "processed.txt"), true)) {
			fw.write(user + " " + p.get("md5") + "\n");
		}
		result(ex, "OK", "Arquivo " + fileName + " enviado para " + receiver);
	}

	void processDispControl(HttpExchange ex, String user, File dispControl) throws Exception {
		if (!dispControl.exists()) {
			result(ex, "ERROR", "dispControl.zip nao recebido");
			return;
		}
		Map<String, byte[]> entries = unzip(dispControl);
		dispControl.delete();
		try (FileWriter fw = new FileWriter(new File(data, "dispatch.txt"), true)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				if (!entry.getKey().endsWith(".ctl.zip"))
					continue;
				byte[] descriptor = unzip(entry.getValue()).get("descriptor.xml");
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(descriptor));
				StringBuffer line = new StringBuffer(user);
				for (String tag : new String[] { "trackID", "sender", "receiver", "fileName", "destinationFile", "dataHora" })
					line.append("\t").append(doc.getElementsByTagName(tag).item(0).getTextContent());
				fw.write(line.append("\n").toString());
			}
		}
		result(ex, "OK", "");
	}

	void upload(HttpExchange ex, Map<String, String> p) throws IOException {
		String user = sessions.get(p.get("sessionIdToBeValidated"));
		if (user == null || !uploadDir(user).equals(p.get("storeDir"))) {
			send(ex, 403, "text/plain", "Sessao ou diretorio invalido".getBytes("ISO-8859-1"));
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes("ISO-8859-1");
		byte[] body = ex.getRequestBody().readAllBytes();
		int start = indexOf(body, boundary, 0);
		int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
		String headers = new String(body, start, headersEnd - start, "ISO-8859-1");
		int end = indexOf(body, ("\r\n" + new String(boundary, "ISO-8859-1")).getBytes("ISO-8859-1"), headersEnd);
		String name = headers.substring(headers.indexOf("filename=\"") + 10);
		name = new File(name.substring(0, name.indexOf('"'))).getName();
		File dir = new File(data, uploadDir(user));
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), java.util.Arrays.copyOfRange(body, headersEnd + 4, end));
		send(ex, 200, "text/plain", "OK".getBytes("ISO-8859-1"));
	}

	void download(HttpExchange ex, Map<String, String> p) throws IOException {
		String user = sessions.get(p.get("sessionIdToBeValidated"));
		File file = new File(data, "queue/" + user + "/" + new File(String.valueOf(p.get("file"))).getName());
		if (user == null || !file.exists()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		send(ex, 200, "application/zip", Files.readAllBytes(file.toPath()));
	}

	boolean processed(String user, String md5) throws IOException {
		File file = new File(data, "processed.txt");
		return file.exists() && Files.readAllLines(file.toPath()).contains(user + " " + md5);
	}

	static String uploadDir(String user) {
		return "upload/" + user;
	}

	static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()))
			for (String part : header.split(";"))
				if (part.trim().startsWith("JSESSIONID="))
					return part.trim().substring(11);
		return null;
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			query = query + "&" + new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
		for (String pair : String.valueOf(query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
		}
		return p;
	}

	static Properties load(File file) throws IOException {
		Properties props = new Properties();
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		return props;
	}

	static void store(Properties props, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
	}

	static Map<String, byte[]> unzip(File zip) throws IOException {
		return zip.exists() ? unzip(Files.readAllBytes(zip.toPath())) : new HashMap<>();
	}

	static Map<String, byte[]> unzip(byte[] zip) throws IOException {
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
				entries.put(e.getName(), in.readAllBytes());
		}
		return entries;
	}

	static String md5(byte[] content) throws Exception {
		StringBuffer hex = new StringBuffer();
		for (byte b : MessageDigest.getInstance("MD5").digest(content))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	void result(HttpExchange ex, String status, String message) throws IOException {
		sendXml(ex, "<result><status>" + status + "</status><message>" + escape(message) + "</message></result>");
	}

	void sendXml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=ISO-8859-1", ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + xml).getBytes("ISO-8859-1"));
	}

	void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
