package com.torvoria.client.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class Logger {
	public static final String FILE_EXTENSION = ".log";
	public static final String FILE_NAME = "apusclient";
	private static FileOutputStream fos = null;
	public static final String LOG_DIR = "log";
	public static final String LOG_FILE_TO_SEND = "upload.zip";
	private static File logFile = null;
	public static final String PACKED_LOG_FILE = "apusclient.logs.zip";
	private static final DateFormat sdfmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		
	/**
	 * Opens the log file lazily; write errors are swallowed so logging never throws to the caller.
	 */
	public synchronized static void addMessage(String message) {
		if (logFile == null) {
			createLogFile();
		}

		try {
			fos.write(message.getBytes());
			// Falls back to a plain newline when the line.separator property is absent.
			try {
				fos.write(System.getProperty("line.separator").getBytes());
			} catch (NullPointerException npE) {
				fos.write("\n".getBytes());
			}
		} catch (Exception exc) {
			// não faz nada
		}
	}

	public synchronized static void addTimestampedMessage(String message) {
		String fmtMsg =  sdfmt.format(new Date()) + "\t" + message;
		if (logFile == null) {
			createLogFile();
		}

		try {
			fos.write(fmtMsg.getBytes());
			try {
				fos.write(System.getProperty("line.separator").getBytes());
			} catch (NullPointerException npE) {
				fos.write("\n".getBytes());
			}
		} catch (Exception exc) {
			// não faz nada
		} finally {
			// Flushes after every timestamped line so entries survive an abrupt exit.
			try {
				if (fos != null)
					fos.flush();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Verifica se a aplicacao tem arquivos de log a serem enviados ao servidor
	 * 
	 * @return true se tiver arquivos, false caso contrario
	 */
	public static boolean checkForLogFiles() {
		File[] arquivos = Logger.getExistingLogFiles();

		if ((arquivos == null) || (arquivos.length == 0)) {
			return false;
		} else
			return true;
	}

	public static void close() {
		try {
			if (fos != null) {
				fos.flush();
				fos.getFD().sync();
				fos.close();
				fos = null;
				logFile = null;
			}
		} catch (IOException ioE) {
			// não faz nada
		}
	}

	/**
	 * Closes any open stream first so only one stream ever appends to the log file.
	 */
	private static void createLogFile() {
		close();

		logFile = new File(Logger.getLogDir(), Logger.FILE_NAME + Logger.FILE_EXTENSION);

		try {
			if (!logFile.exists()) {
				logFile.createNewFile();
			}

			fos = new FileOutputStream(logFile, true);
		} catch (Exception exc) {
			// não faz nada
		}
	}

	/**
	 * Creates the log directory if needed and lists every .log file in it, rotated ones included.
	 */
	private static File[] getExistingLogFiles() {
		File logDir = new File(getLogDir());

		if (!logDir.exists()) logDir.mkdirs();
		
		WildcardFileFilter wildcardFileFilter = new WildcardFileFilter();
		wildcardFileFilter.setFilter("*" + Logger.FILE_EXTENSION);

		File[] arquivos = logDir.listFiles(wildcardFileFilter);

		return arquivos;
	}

	/**
	 * Retorna o nome do diretorio onde estao os arquivos de log, ou seja, o
	 * diretorio de execucao/log
	 * 
	 * @return diretorio onde estao os arquivos de log
	 */
	public static String getLogDir() {
		return (System.getProperty("user.dir") + File.separator) + LOG_DIR;
	}

	/**
	 * Retorna o nome completo do arquivo de logs empacotado
	 * 
	 * @return nome do arquivo de logs empacotado
	 */
	public static String getPackedLogFileName() {
		return getLogDir() + File.separator + PACKED_LOG_FILE;
	}

	/**
	 * Retorna o nome do arquivo completo de logs empacotado, descritor.xml +
	 * logs em um só arquivo
	 * 
	 * @return nome do arquivo completo de logs empacotado, descritor.xml +
	 *         logs
	 */
	public static String getPackedLogFileToSend() {
		return getLogDir() + File.separator + LOG_FILE_TO_SEND;
	}

	/**
	 * Empacota os arquivos requeridos para log em um zip.
	 * 
	 * @return true se o objeto zip foi criado com sucesso.
	 */
	public static boolean packLogFiles() {
		try {
			File[] arquivos = Logger.getExistingLogFiles();

			// No log files counts as success, and no archive is written.
			if ((arquivos == null) || (arquivos.length == 0)) {
				return true;
			}

			File descriptor = new File(getLogDir() + File.separator + "descriptor.xml");

			if (descriptor.exists()) {
				descriptor.delete();
			}

			FileOutputStream fos = new FileOutputStream(descriptor);
			try {
				fos
				.write("<contents xmlns=\"http://www.vendor.example/controlMessage\"><contentLog><dataFile>".getBytes());
				fos.write(PACKED_LOG_FILE.getBytes());
				fos
				.write("</dataFile></contentLog></contents>".getBytes());
			} finally {
				fos.close();
			}

			Vector files = new Vector();

			for (int i = 0; i < arquivos.length; i++) {
				files.add(arquivos[i].getAbsolutePath());
			}

			Zipper.zip(files, Logger.getPackedLogFileName());

			files = new Vector();
			files.add(Logger.getPackedLogFileName());
			files.add(descriptor.getAbsolutePath());

			Zipper.zip(files, Logger.getPackedLogFileToSend());

			new File(Logger.getPackedLogFileName()).delete();
			descriptor.delete();

			return true;
		} catch (Exception exc) {
			// se der erro qualquer, apaga os zips
			new File(Logger.getPackedLogFileName()).delete();
			new File(Logger.getPackedLogFileToSend()).delete();

			return false;
		}
	}

	/**
	 * Faz a rotacao de logs, ou seja, renomeia o arquivo de log atual com a
	 * data da ultima modificacao quando ela for de outro dia, e exclui os logs
	 * mais velhos que X dias
	 * 
	 * @param daysOldMax
	 *            arquivos de log mais velhos que "daysOldMax" serao removidos
	 * @return true se o pocesso deu certo, false caso contrario
	 */
	public static boolean rotateAndClearLogs(long daysOldMax) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			File logDir = new File(Logger.getLogDir());
			File[] arquivos = Logger.getExistingLogFiles();
			// Cutoff is daysOldMax days ago in milliseconds; for example 7 gives 7*86400000 =
			// 604800000 ms back.
			Date delDate = new Date(System.currentTimeMillis() - (daysOldMax * 24 * 60 * 60 * 1000));
			File current;

			for (int i = 0; (arquivos != null) && (i < arquivos.length); i++) {
				current = arquivos[i];

				if (current.lastModified() < delDate.getTime()) {
					current.delete();
				} else {
					// Only the active log is renamed, with its last-modified date as suffix, when
					// that date falls on a different day of the month than today.
					if (current.getName().equals("apusclient.log")) {
						Date currDate = new Date(current.lastModified());

						GregorianCalendar calToday = new GregorianCalendar();
						GregorianCalendar calCurr = new GregorianCalendar();
						calCurr.setTime(currDate);

						if (calToday.get(GregorianCalendar.DAY_OF_MONTH) != calCurr
								.get(GregorianCalendar.DAY_OF_MONTH)) {
							String newFN = Logger.FILE_NAME + sdf.format(currDate)
							+ Logger.FILE_EXTENSION;
							File newFile = new File(logDir, newFN);
							current.renameTo(newFile);
						}
					}
				}
			}
		} catch (Exception exc) {
			return false;
		}

		return true;
	}
	
	/**Faz o sync do fos
	 * 
	 */
	public static void sync() {
		try {
			if (fos != null){
				fos.flush();
				fos.getFD().sync();
			}
		} catch (IOException ioE) {
			// não faz nada
		}
	}	

}
