package com.torvoria.client.gui.simple;

import com.torvoria.client.comm.RuntimeEventHandler;
import com.torvoria.client.controller.Controller;
import com.torvoria.client.util.Logger;
import com.torvoria.client.util.Messages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Writes each message to the log file and, except DEBUG, to the status area. The three setters
 * must run before use: a missing text area or label fails with NullPointerException.
 */
public class SimpleGuiRuntimeEventHandler implements RuntimeEventHandler {
	private static final long serialVersionUID = 1L;
	private JLabel            nrRecv;
	private JLabel            nrSnd;
	private JTextArea         textArea;
	
	// number of lines shown in the gui
	private static final int MAX_LINE = 150;
	private int countLine = 0;
	
	/**
	 * Method addMessage.
	 * This will output a message.
	 * The message will be written to the log-file.
	 * This will also be written to the status textarea on the gui
	 * depending on the Log-level (1-4).
	 * @param messageType (which level: mentioned in Interface)
	 * @param message (message key)
    */
	public void addMessage(int messageType, String message) {
		addMessage(messageType, message, null, null);
	}

	/**
	 * Method addMessage.
	 * This will output a message.
	 * The message will be written to the log-file.
	 * This will also be written to the status textarea on the gui
	 * depending on the Log-level (1-4).
	 * This will also write an Exception with stack trace to the Log file
	 * @param messageType (which level: mentioned in Interface)
	 * @param message (message key)
	 * @param err (Exception)
	 */	
	public void addMessage(int messageType, String message, Exception err) {
		addMessage(messageType, message, err, null);
	}

	/**
	 * Method addMessage.
	 * This will output a message.
	 * The message will be written to the log-file.
	 * This will also be written to the status textarea on the gui
	 * depending on the Log-level (1-4).
	 * This will also write an Exception with stack trace to the Log file
	 * @param messageType (which level: mentioned in Interface)
	 * @param message (message key)
	 * @param err (Exception)
	 * @param values (replaced in the message)
	 */		
	public void addMessage(int messageType, String message, Exception err, Object[] values) {
		String fmtMsg = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, 
				DateFormat.MEDIUM).format(new Date());
		// Any other type gets no level tag, so the timestamp runs straight into the text.
		switch(messageType) {
			case ERROR:
				fmtMsg = new StringBuffer(fmtMsg).append("\tERROR\t").toString();
				break;
			case WARNING:
				fmtMsg = new StringBuffer(fmtMsg).append("\tWARNING\t").toString();
				break;
			case INFO:
				fmtMsg = new StringBuffer(fmtMsg).append("\tINFO\t").toString();
				break;
			case DEBUG:
				// DEBUG messages are dropped unless debug status is on; if that check throws, the
				// message is kept.
				try {
					if(!Controller.getDebugStatus())
						return;
				} catch(Exception ex) {}
				fmtMsg = new StringBuffer(fmtMsg).append("\tDEBUG\t").toString();
				break;
		}
		String tempMsg = Messages.getMessage(message);
		if(values != null) {
			// Placeholders follow MessageFormat, e.g. "Sent {0} files" with {3} gives "Sent 3
			// files". Without values, the looked-up text is used as is, braces included.
			MessageFormat form = new MessageFormat(tempMsg);
			tempMsg = form.format(values);
		}
		fmtMsg = new StringBuffer(fmtMsg).append(tempMsg).toString();
		Logger.addMessage(fmtMsg); 
		if(err != null) {
			StringWriter s = new StringWriter();
			PrintWriter p = new PrintWriter(s);
			err.printStackTrace(p);
			p.flush();
			Logger.addMessage(s.toString());
		}
		// DEBUG never reaches the GUI, even with debug status on; it goes only to the log.
		if(messageType != DEBUG) {
			// no debug messages to the GUI
			countLine++;
             
			if(countLine <= MAX_LINE)
				textArea.append(new StringBuffer(fmtMsg).append("\n").toString());
			else {
				countLine = 1;
				textArea.setText("");
				textArea.append(new StringBuffer(fmtMsg).append("\n").toString());
			}  
		} 
	}

	/**
	 * Method addMessage.
	 * This will output a message.
	 * The message will be written to the log-file.
	 * This will also be written to the status textarea on the gui
	 * depending on the Log-level (1-4).
	 * @param messageType (which level: mentioned in Interface)
	 * @param message (message key)
	 * @param values (replaced in the message)
	 */	
	public void addMessage(int messageType, String message, Object[] values) {
		addMessage(messageType, message, null, values);
	}

	/**
	 * Method counterAdd.
	 * This will increment the recv or snd counter
	 * on the user GUI
	 * @param counterType (type of counter: mentioned in Interface)
	 */	
	public void counterAdd(int counterType) {
		switch(counterType) {
			case RECV_COUNTER:
				// The label text must parse as an int, so it has to start as "0" or another
				// number. An unknown counterType changes nothing.
				nrRecv.setText(String.valueOf(Integer.parseInt(nrRecv.getText()) + 1));
				break;
			case SND_COUNTER:
				nrSnd.setText(String.valueOf(Integer.parseInt(nrSnd.getText()) + 1));
				break;
		}
	}
	
	/**
	 * Method setRecvCounter.
	 * This will set the received counter on the GUI
	 * @param l (Jlabel)
	 */	
	public void setRecvCounter(JLabel l) {
		nrRecv = l;
	}

	/**
	 * Method setSndCounter.
	 * This will set the sent counter on the GUI
	 * @param l (Jlabel)
	 */	
	public void setSndCounter(JLabel l) {
		nrSnd = l;
	}

	/**
	 * Method setTextArea.
	 * This will set the text area to display the status messages
	 * @param a (TextArea)
	 */		
	public void setTextArea(JTextArea a) {
		textArea = a;
	}
}
