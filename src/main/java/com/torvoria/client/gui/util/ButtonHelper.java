package com.torvoria.client.gui.util;

import com.torvoria.client.gui.images.Image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Builds buttons whose action calls a method by name through reflection.
 */
public class ButtonHelper {
	
	/**
	 * Method newButton
	 * 
	 * @param text button text
	 * @param image image name
	 * @param shortKey mnemonic
	 * @param obj object the action method is called on
	 * @param method name of the no-argument action method
	 * @return JButton
	 */
	public static JButton newButton(String text, String image, char shortKey, 
			Object obj, String method) {
		JButton p = new JButton(text, Image.getImage(image));
		p.setHorizontalAlignment(SwingConstants.LEFT);
		p.setMnemonic(shortKey);
		try {
			final Object target = obj;
			// Only a public no-argument method is found. If there is none, the button is returned
			// with no action. A null obj throws NullPointerException to the caller.
			final Method m = obj.getClass().getMethod(method, null);
			p.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					try {
						// Exceptions from the action method are swallowed and leave no trace.
						m.invoke(target, null);
					} catch(IllegalArgumentException ex) {
					} catch(IllegalAccessException ex) {
					} catch(InvocationTargetException ex) {
					}
				} });
		} catch(SecurityException ex) {
		} catch(NoSuchMethodException ex) {
		}
		return p;
	} 
}
