package com.torvoria.client.util;

import com.torvoria.client.comm.RuntimeEventHandler;
import com.torvoria.client.comm.exception.ClientCommException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Operacoes de arquivo usadas pela sessao de comunicacao.
 */
public class FileUtil {

	private RuntimeEventHandler eventhandler;

	public FileUtil(RuntimeEventHandler eventhandler) {
		this.eventhandler = eventhandler;
	}

	/**
	 * Move src para dest: tenta renameTo e, se falhar (outro disco, por exemplo), copia o conteudo
	 * e apaga a origem.
	 */
	public boolean moveFile(File src, File dest) throws IOException {
		// renameTo reports failure with false rather than an exception, and the copy path then
		// runs.
		if (src.renameTo(dest))
			return true;

		eventhandler.addMessage(RuntimeEventHandler.DEBUG, "FILEUTIL.MOVING.BY.COPY", new Object[] { src.getPath(), dest.getPath() });
		FileInputStream in = new FileInputStream(src);
		try {
			FileOutputStream out = new FileOutputStream(dest);
			try {
				copyFileStreamArray(in, out);
				// Syncing puts the copy on disk before the source is deleted, so a crash cannot
				// lose both.
				out.getFD().sync();
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		// Only the delete decides the result. If it fails, the data exists in both places and
		// false is returned.
		return src.delete();
	}

	/**
	 * Grava o documento XML no arquivo indicado.
	 */
	public static void writeXmlFile(Document doc, String fileName) throws ClientCommException {
		try {
			// The default transformer is used, with no indentation or encoding set.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(fileName)));
		} catch (Exception e) {
			throw new ClientCommException("FILEUTIL.WRITING.XML.ERROR", e);
		}
	}

	/**
	 * Copia todo o conteudo de in para out, em blocos.
	 */
	public static void copyFileStreamArray(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		// Flushes without closing, because the caller owns both streams.
		out.flush();
	}
}
