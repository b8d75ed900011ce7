/*
 * Expands %TAG% placeholders in a file-name pattern into concrete text. On each pass, applyRules
 * finds the first '%' and picks the tag that starts there. It hands sequence tags to seq, which
 * chooses a counter, and time tags to dateFormat, which inserts a field of the current time. It
 * handles %FN% and %FE% inline from the original file name. Passes repeat until no '%' is left,
 * and seq reads the target directory to find the lowest counter not yet used as a file-name
 * prefix. All methods are static and share no state.
 */
package com.torvoria.client.comm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClientRules {
	
	/**
	 * Aplica as REGRAS para a string parm
	 * @param s - nome do arquivo de entrada. Ex: C:\teste%SEQ2%.txt
	 * @return exemplo: C:\teste01.txt
	 */
	public static String applyRules(String s) {
		// Passes a null original name, so a pattern containing %FN% or %FE% throws
		// NullPointerException through this overload.
		return applyRules(s, null);
	}
	
	/**
	 * Aplica as REGRAS para a string parm
	 * @param s - nome do arquivo de entrada.  Ex: C:\teste%SEQ2%.txt
	 * @param orginalFile - nome do arquivo original. Ex: teste.txt
	 * @return exemplo: C:\teste01.txt
	 */
	public static String applyRules(String s, String orginalFile) {
		String fileName = new String(s);
		String beg = null;
		String end = null;
		int beginIndex = -1;
		// Caps the passes: once i has gone past 999, on the 1001st pass, the method returns null.
		// A tag no branch knows, such as %XX% or a lone '%', is never replaced, so such a pattern
		// always ends here with null.
		int loopLimit = 999;
		
		int i = 0;
		while (true) {
			if (i++ > loopLimit) {
				return null;
			}
			
			beginIndex = fileName.indexOf("%");
			if (beginIndex == -1) { // sem regras não há o que mudar 
				break;
			}
			// beg and end split the name at the first '%'. end still begins with the tag, which is
			// why the %FN% and %FE% branches drop its four characters with substring(4).
			beg = fileName.substring(0, beginIndex);
			end = fileName.substring(beginIndex);
			
			if (end.startsWith("%SEQ1%")) {
				// No '%' comes before beginIndex, so the indexOf search inside seq and dateFormat
				// finds exactly this tag.
				fileName = seq(fileName, 1);
				
			} else if (end.startsWith("%SEQ2%")) {
				fileName = seq(fileName, 2);
				
			} else if (end.startsWith("%SEQ3%")) {
				fileName = seq(fileName, 3);
				
			} else if (end.startsWith("%SEQ4%")) {
				fileName = seq(fileName, 4);
			
			} else if (end.startsWith("%DDMMYY%")) {
		    	// Each date tag reads the clock on its own, so a pattern with several tags takes
		    	// each field from its own instant.
		    	fileName = dateFormat(fileName, "%DDMMYY%", "ddMMyy");
		
			} else if (end.startsWith("%DDMMYYYY%")) {
		    	fileName = dateFormat(fileName, "%DDMMYYYY%", "ddMMyyyy");
		
			} else if (end.startsWith("%YYMMDD%")) {
		    	fileName = dateFormat(fileName, "%YYMMDD%", "yyMMdd");
		
			} else if (end.startsWith("%YYYYMMDD%")) {
		    	fileName = dateFormat(fileName, "%YYYYMMDD%", "yyyyMMdd");
		
			} else if (end.startsWith("%DD%")) {
		    	fileName = dateFormat(fileName, "%DD%", "dd");
			
			} else if (end.startsWith("%MM%")) {
		    	fileName = dateFormat(fileName, "%MM%", "MM");
			    	
			} else if (end.startsWith("%YY%")) {
		    	fileName = dateFormat(fileName, "%YY%", "yy");
		
			} else if (end.startsWith("%YYYY%")) {
		    	fileName = dateFormat(fileName, "%YYYY%", "yyyy");
		
			} else if (end.startsWith("%HH%")) {
		    	fileName = dateFormat(fileName, "%HH%", "HH");
			
			} else if (end.startsWith("%NN%")) {
		    	// %NN% yields minutes (pattern mm), while %MM% is the month.
		    	fileName = dateFormat(fileName, "%NN%", "mm");
				    	
			} else if (end.startsWith("%SS%")) {
		    	fileName = dateFormat(fileName, "%SS%", "ss");
		
			} else if (end.startsWith("%ZZ%")) { // milliseconds
		    	fileName = dateFormat(fileName, "%ZZ%", "SSS");
		
			} else if (end.startsWith("%FN%")) {	// original file name without extension
				// The last dot splits the name from the extension. For teste.txt, %FN%.bak gives
				// teste.bak, and for arq.tar.gz the name is arq.tar. With no dot, the whole
				// original name is used.
				int positionExtension = orginalFile.lastIndexOf('.');
				String name;
				
				if (positionExtension != -1) {
					name = orginalFile.substring(0, positionExtension);
				    fileName = new StringBuffer(beg).append(name).append(end.substring(4, end.length())).toString();
				} else {
				    fileName = new StringBuffer(beg).append(orginalFile).append(end.substring(4, end.length())).toString();
				}
				
			} else if (end.startsWith("%FE%")) {	// original file extension
				// For arq.tar.gz this gives gz; with no dot, the tag is simply removed.
				int positionExtension = orginalFile.lastIndexOf('.');
				String extension;
				
				if (positionExtension != -1) {
					extension = orginalFile.substring(positionExtension + 1);
				    fileName = new StringBuffer(beg).append(extension).append(end.substring(4, end.length())).toString();
				} else {
				    fileName = new StringBuffer(beg).append(end.substring(4, end.length())).toString();
				}
			}
			if (fileName.indexOf("%") == -1) { // não existem mais regras
				break;
			}
		}
		
		return fileName;
	}
	
	/**
	 * Replaces the first %SEQn% in s with the lowest counter, zero-padded to at least n digits. No
	 * entry of the parent directory may start with the file-name text before the tag plus that
	 * counter. Example: /dados/teste%SEQ2%.txt, with teste01.txt and teste02.log present, yields
	 * /dados/teste03.txt.
	 */
	public static String seq (String s, int number) {
		String beg = null;
		String end = null;
		
		String endsWith = new StringBuffer("%SEQ").append(number).append("%").toString();
		// The tag must occur in s; otherwise indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		int i = s.indexOf(endsWith);
		beg = s.substring(0, i);
		end = s.substring(i + endsWith.length());
		
		// Throws NullPointerException when s has no parent directory. A directory that does not
		// exist yet holds no files, so the counter starts at 1.
		File dir = new File(new File(s).getParent());
		String fileList[] = dir.list();
		if (fileList == null) fileList = new String[0];
		int j = 0;
		File filePref = new File(beg);
		String filePrefStr = "";
		String fileStr = null;
		
		// When the tag directly follows a separator there is no prefix, so candidates are the bare
		// digits. Otherwise getName keeps only the last component of beg, to compare with plain
		// directory entry names.
		if (!beg.endsWith(File.separator) && !beg.endsWith("/")) {
			filePrefStr = filePref.getName();
		}

		i = 1;
		while (true) { 				
			// The int argument sets only the initial capacity, so the buffer starts empty before i
			// is appended.
			StringBuffer buffer = new StringBuffer(number);
			buffer.append(i);
			
			// Pads with leading zeros to the tag's width; wider counters are left as they are, so
			// %SEQ2% goes from 99 to 100.
			while (true) {
				if (buffer.length() >= number) {
					break;
				}
				buffer.insert(0, '0');
			}
			
			fileStr = new StringBuffer(filePrefStr).append(buffer.toString()).toString();		
			j = 0;
			while (true) { 
				if (j >= fileList.length) {
					break;
				}
								
				// A prefix match marks the candidate as taken whatever follows it, so with %SEQ1%
				// an existing teste10.txt also blocks teste1.
				if (fileList[j].startsWith(fileStr)) {
					break;
				}
				j++;
			}
			// Reaching the end of the list means no entry uses this candidate, so it is chosen and
			// fileStr keeps it.
			if (j == fileList.length) {
				break;
			}
			i++;
		}
		
		beg = null;
		fileList = null;
		s = null;
		endsWith = null;
		filePref = null;
		filePrefStr = null;
		System.gc();
		
		// Rebuilds the path from the directory's absolute form, so a relative pattern comes back
		// absolute; end keeps everything after the tag, such as the extension.
		return new StringBuffer(dir.getAbsolutePath()).append(File.separator).append(fileStr).append(end).toString();
	}

	/**
	 * Left-pads seq with zeros to at least number digits: (7, 3) gives 007, and (1234, 2) stays
	 * 1234. A number of zero or less leaves the digits unchanged.
	 */
	public static String getNumberAsString(int seq, int number) {
		StringBuffer seqString = new StringBuffer();
		seqString.append(seq);

		while (true) {
			if (seqString.length() >= number) {
				break;
			}
			seqString.insert(0, '0');
		}
		return seqString.toString();
	}
		
	/**
	 * Replaces the first occurrence of tag with the current local time, formatted with the given
	 * SimpleDateFormat pattern. For example, log%YYYYMMDD%.txt becomes log followed by eight
	 * digits and .txt.
	 */
	public static String dateFormat(String fileName, String tag, String pattern) {
		String beg = null;
		String end = null;
		
		// The tag must be present; an index of -1 makes substring throw
		// StringIndexOutOfBoundsException.
		int i = fileName.indexOf(tag);
		beg = fileName.substring(0, i);
		end = fileName.substring(i + tag.length());
		
		SimpleDateFormat formatador = new SimpleDateFormat(pattern);
    	return new StringBuffer(beg).append(formatador.format(new Date())).append(end).toString();
	}
}
