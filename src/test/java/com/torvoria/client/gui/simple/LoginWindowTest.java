/*
 * Checks that the Enter key triggers login only in the login window's own fields. The frame's
 * password field maps Enter to LoginFrame.EnterAction, while a new JTextField maps it to nothing,
 * which would fail if the binding were added to the keymap all text fields share.
 */
package com.torvoria.client.gui.simple;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvoria.client.Ambiente;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** A janela de login (precisa de tela: xvfb-run numa maquina sem uma). */
public class LoginWindowTest {

	@Test
	public void enterFazLoginSoNosCamposDoLogin() throws Exception {
		Ambiente.limpa();
		final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		final LoginFrame[] frame = new LoginFrame[1];
		// The frame is built and disposed on the event dispatch thread; the one-element array
		// carries the reference out of the lambda, which cannot assign a local variable.
		SwingUtilities.invokeAndWait(() -> frame[0] = new LoginFrame());

		assertTrue(frame[0].senha.getKeymap().getAction(enter) instanceof LoginFrame.EnterAction);
		assertNull(new JTextField().getKeymap().getAction(enter));
		SwingUtilities.invokeAndWait(() -> frame[0].dispose());
	}
}
