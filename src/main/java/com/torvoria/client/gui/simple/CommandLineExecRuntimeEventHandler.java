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

public class CommandLineExecRuntimeEventHandler implements RuntimeEventHandler {

    /**
     * DateFormat is not thread-safe, so this shared instance assumes calls do not overlap.
     */
    private static final DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM);
   
    public CommandLineExecRuntimeEventHandler() {
    }

    public void addMessage(int messageType, String message) {
        this.addMessage(messageType, message, null, null);
    }//end public void addMessage(int messageType, String message)

    public void addMessage(int messageType, String message, Exception err) {
        this.addMessage(messageType, message, err, null);
    }//end public void addMessage(int messageType, String message, Exception err)


    public void addMessage(int messageType, String message, Object[] values) {
        this.addMessage(messageType, message, null, values);
    }//end public void addMessage(int messageType, String message, Object[] values)


    public void addMessage(int messageType,
                        String message,
                        Exception err,
                        Object[] values) {
        String fmtMsg = fmt.format(new Date());
        /* 1 = error, 2 = warning, 3 = info, 4 = debug */
        switch (messageType) {
            case ERROR: fmtMsg = fmtMsg + "\tERROR\t"; break;
            case WARNING: fmtMsg = fmtMsg + "\tWARNING\t"; break;
            case INFO: fmtMsg = fmtMsg + "\tINFO\t"; break;
            // Debug messages are dropped when debug is off; if the status cannot be read they are
            // logged anyway.
            case DEBUG:
                try {
                    if (!Controller.getDebugStatus())
                        return;
                } catch (Exception e1) {
                    //do nothing
                    }
                fmtMsg = fmtMsg + "\tDEBUG\t";
                break;
        }//end switch (messageType)
        // The message is a key looked up first, then filled in with the values as MessageFormat
        // arguments only when values are given.
        String tempMsg = Messages.getMessage(message);
        if (values != null) {
            MessageFormat form = new MessageFormat(tempMsg);
            tempMsg = form.format(values);
        }//end if (values != null)
        fmtMsg = fmtMsg + tempMsg;
        Logger.addMessage(fmtMsg);
        // The stack trace goes only to the log, never to the console.
        if (err != null) {
            StringWriter s = new StringWriter();
            PrintWriter p = new PrintWriter(s);
            err.printStackTrace(p);
            p.flush();
            Logger.addMessage(s.toString());
        }//end if (err != null)
        // Debug lines reach only the log; all other types are also echoed to standard output.
        if (messageType != DEBUG)
            System.out.println(fmtMsg);
    }//end public void addMessage(int messageType, String message, Exception err, Object[] values)

    /**
     * Counters are ignored when running from the command line.
     */
    public void counterAdd(int counterType) {
        //do nothing
    }

}//end public class CommandLineExecRuntimeEventHandler implements RuntimeEventHandler
