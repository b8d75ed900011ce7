package com.torvoria.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zipper {

	/**
	 * Funcao usada para pegar um zip e descompacta-lo num diretorio tambem
	 * informado como argumento. Retorna um vector com os nomes de arquivos que
	 * ela gerou nesse vector.
	 * 
	 * @param zipFileName
	 *            o zip
	 * @param dir
	 *            o diretorio onde ele sera extraido
	 * @return um vector de strings com os nomes dos arquivos descompactados
	 */
	public static Vector unzip(String zipFileName, String dir) throws IOException {
		Vector unzippedFileNamesVector = new Vector();

		ZipInputStream in = null;
		OutputStream out = null;
		ZipEntry entry = null;
		byte[] buf;
		int len;
		String outFilename;

		try {
			in = new ZipInputStream(new FileInputStream(zipFileName));

			do {
				entry = in.getNextEntry();

				if (entry == null)
					break;

				outFilename = dir + File.separator + entry.getName();

				// impede que entradas do zip sejam gravadas fora do diretorio de destino
				String baseDir = new File(dir + File.separator).getCanonicalPath();
				// The trailing separator stops a sibling directory whose name starts with the same
				// prefix from passing the check.
				if (!baseDir.endsWith(File.separator))
					baseDir = baseDir + File.separator;
				if (!new File(outFilename).getCanonicalPath().startsWith(baseDir))
					throw new IOException("Invalid zip entry: " + entry.getName());

				// pastas do zip sao criadas; um arquivo numa subpasta tem a sua pasta criada antes
				if (entry.isDirectory()) {
					new File(outFilename).mkdirs();
					continue;
				}
				new File(outFilename).getParentFile().mkdirs();
				out = new FileOutputStream(outFilename);

				buf = new byte[1024];

				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				out.flush();
				out.close();

				unzippedFileNamesVector.addElement(outFilename);
			} while (entry != null);
		} catch (Exception exc) {
			exc.printStackTrace();
			throw new IOException(exc);
		} finally {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
		}

		return unzippedFileNamesVector;
	}

	/**
	 * Escreve uma entrada num objeto ZipOutputStream
	 * 
	 * @param zos
	 *            o objeto ZipOutputStream
	 * @param fileName
	 *            nome da entrada a ser escrita
	 * @throws IOException
	 */
	private static void writeEntry(ZipOutputStream zos, String fileName) throws IOException {
		ZipEntry entry;
		FileInputStream in;
		byte[] b;
		int size;
		File file;
		String onlyFileName;

		file = new File(fileName);
		onlyFileName = file.getName();

		entry = new ZipEntry(onlyFileName);
		entry.setMethod(ZipEntry.DEFLATED);
		zos.putNextEntry(entry);
		in = new FileInputStream(fileName);

		b = new byte[4096];
		size = 0;

		try {
			while ((size = in.read(b)) > 0) {
				zos.write(b, 0, size);
			}

			zos.flush();
			zos.closeEntry();
		} finally {
			in.close();
		}
	}

	/**
	 * Gera um zip a partir de um vector de strings com os nomes otipicos de
	 * arquivos
	 * 
	 * @param fileNames
	 *            um vector de strings com os nomes de arquivos.
	 * @param zipFileName
	 *            como ficara o nome do zip.
	 * @throws IOException
	 */
	public static void zip(Vector fileNames, String zipFileName) throws IOException {
		FileOutputStream fos = null;
		ZipOutputStream zos = null;

		try {
			fos = new FileOutputStream(zipFileName);
			zos = new ZipOutputStream(fos);

			for (int i = 0; i < fileNames.size(); i++) {
				writeEntry(zos, (String) fileNames.elementAt(i));
			}
		} finally {
			// The finish step writes the central directory; without it the archive is unreadable.
			// A zip that could not be created has nothing to finish, and its error goes on.
			if (zos != null) {
				zos.flush();
				zos.finish();
				zos.flush();
				zos.close();
				fos.flush();
				fos.close();
			}
		}
	}

}
