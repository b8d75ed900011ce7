/*
 * Keeps a session alive from a daemon timer. The single instance, created by the first
 * getActivityConn call, repeatedly calls activeConn on the session last given to setActive,
 * passing the active flag. All fields are static, so every caller shares this state.
 */
package com.torvoria.client.util;

import com.torvoria.client.comm.ApusClientSession;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.Cookie;

public class DeamonActivityConn  {
	
    static volatile boolean active = false;
    static volatile ApusClientSession session = null; 
    private static DeamonActivityConn activityConn = null;
    static int delay = 120000;
    static int timeOut = 120000;
    static volatile int repeat = 0;
    public static volatile String sessionId = null;
    
	private DeamonActivityConn(int vDelay, int timeOut){
		
		// delay starts at 120000 ms. A larger vDelay is taken but capped at 300000, and timeOut is
		// replaced only above 1800000.
		if (vDelay > 120000)
			this.delay = vDelay;
		
		if (vDelay > 300000)
			this.delay = 300000;
		
		if (timeOut > 1800000)
			this.timeOut = timeOut;

		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try{
					// Ticks stop calling the session after timeOut/(delay/1000) runs, e.g.
					// 120000/(120000/1000) = 1000 with the defaults. Failures, such as a null
					// session before setActive, are swallowed.
					if (repeat++ < DeamonActivityConn.timeOut/(delay/1000))
						session.activeConn(active);					
				}catch (Exception e) { }
			}
		}, delay, delay);        
    }
		
	public static DeamonActivityConn getActivityConn (int vDelay, int timeOut){
		if (activityConn == null)
			activityConn = new DeamonActivityConn(vDelay, timeOut);
		return activityConn;
	}
	
	public static boolean isActive(){
		return active;
	}
	
	public void setActive(boolean active, ApusClientSession session, ApusClientSession sessionActiveConn){
		this.active = active;
		DeamonActivityConn.session = sessionActiveConn;
		// Activation restarts the tick count and copies the JSESSIONID cookie of the first session
		// into sessionId.
		if (active){
			this.repeat = 0;
			Cookie[] cookie = session.getCookies();
	        for (int i = 0; i < cookie.length; i++) {
	            if ((cookie[i] != null) && (cookie[i].getName().equals("JSESSIONID"))) {
	                sessionId = cookie[i].getValue();
	            }
	        }
		}
	}
	
}
