/*
 * Shows the login window, which lets the user in to the main window only after a local credential
 * check. The constructor first asks Controller whether another instance is running and ends the
 * process if it is, or if that check throws. It then prefills the user name from
 * Controller.getLocalUser. Enter in either field goes through EnterAction, which checks the fields
 * and then calls doEnter. doEnter checks the pair with Controller.loginLocal and, on success,
 * hides this frame and shows a MainFrame that is created once. Closing the window and Cancel both
 * go through doClose, which releases the lock and exits.
 */
package com.torvoria.client.gui.simple;

import com.torvoria.client.controller.Controller;
import com.torvoria.client.gui.images.Image;
import com.torvoria.client.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class LoginFrame extends JFrame {

  private static final long serialVersionUID = 1L;

  /**
   * Checks the user field before looking at which field fired. Enter in the password field with a
   * blank user therefore shows the error and sends focus back to the user field.
   */
  public static class EnterAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    final LoginFrame    loginFrame;

    public EnterAction(final LoginFrame frame) {
      loginFrame = frame;
    }

    public void actionPerformed(final ActionEvent e) {
      // Trimming makes a user name of only spaces count as empty.
      if (loginFrame.usuario.getText().trim().length() == 0) {
        loginFrame.showError(Messages.getMessage("LOGINFRM.MSG.FILL.USER"));
        loginFrame.usuario.requestFocus();
        return;
      }
      // Enter in the user field, once it is filled, only moves focus to the password field and
      // never logs in.
      if (e.getSource() == loginFrame.usuario) {
        loginFrame.senha.requestFocus();
        return;
      }
      // The password is not trimmed, so a password of only spaces passes this check.
      if (loginFrame.senha.getPassword().length == 0) {
        loginFrame.showError(Messages.getMessage("LOGINFRM.MSG.FILL.PASS"));
        return;
      }
      loginFrame.doEnter();
    }
  }

  /**
   * Package-private so EnterAction, a nested class, can read it and move focus to it.
   */
  JPasswordField senha                = new JPasswordField();

  private MainFrame systemFrame       = null;

  private JTextField usuario          = new JTextField();

  /**
   * Exiting here means buildFrame never runs when another instance holds the lock.
   */
  public LoginFrame() {
    super(Messages.getMessage("LOGINFRM.TITLE"));
    try {
      if (Controller.isAlreadyRunning()) {
        showError(Messages.getMessage("LOCK.ALREADY.RUNNING"));
        System.exit(0);
      }
    }
    catch (final Exception e) {
      showError(Messages.getMessage("LOCK.ALREADY.RUNNING"));
      System.exit(0);
    }
    buildFrame();
  }

  private void buildFrame() {
    JPanel fundo;
    String localUser = null;

    try {
      // If reading the local user fails, an error dialog is shown and the process exits before any
      // widget is built.
      localUser = Controller.getLocalUser();
    }
    catch (final Exception e) {
      JOptionPane.showMessageDialog(this,
          Messages.getMessage("LOGINFRM.MSG.ERR.OPENING.CONF.FILE"),
          Messages.getMessage("LOGINFRM.MSGFRM.TITLE.ERR"),
          JOptionPane.ERROR_MESSAGE);
      System.exit(0);
    }

    final ImageIcon image = Image.getImage("logo_Apus.jpg");

    // The frame is sized from the logo and centered, shifted up and left by half of 11 and 28.
    // Example: a 1280x800 screen and a 200x100 logo give 450x180 at x=(1280-450-11)/2=409 and
    // y=(800-180-28)/2=296.
    final Dimension dm = getToolkit().getScreenSize();
    final int width = image.getIconWidth() + 250;
    final int height = image.getIconHeight() + 80;

    final int x = (dm.width - width - 11) / 2;
    final int y = (dm.height - height - 28) / 2;

    fundo = (JPanel) getContentPane();
    final JPanel flogin = new JPanel();
    final JLabel flogo = new JLabel(image);
    final JPanel fbuttons = new JPanel();

    flogo.setBorder(new EmptyBorder(30, 5, 20, 5));
    flogin.setBorder(new EmptyBorder(10, 5, 20, 5));
    // The button row gets a 5-pixel top margin and a single etched line above the buttons.
    fbuttons.setBorder(new CompoundBorder(new EmptyBorder(5, 2, 0, 2),
        new javax.swing.border.EtchedBorder(java.awt.Color.WHITE,
            java.awt.Color.BLACK) {

          private static final long serialVersionUID = 1L;

          // Draws the etched line along the top edge only.
          public void paintBorder(
              final java.awt.Component c,
              final java.awt.Graphics g,
              final int x,
              final int y,
              final int width,
              final int height) {
            g.translate(x, y);

            // Two adjacent rows are drawn, with colors swapped by etch type, to give a raised or
            // lowered edge.
            g.setColor(etchType == LOWERED ? getHighlightColor(c)
                : getShadowColor(c));
            g.drawLine(1, 1, width - 2, 1);
            g.setColor(etchType == LOWERED ? getShadowColor(c)
                : getHighlightColor(c));
            g.drawLine(2, 0, width - 4, 0);

            g.translate(-x, -y);
          }

        }));

    // One column of four rows: user label, user field, password label, password field.
    flogin.setLayout(new GridLayout(4, 1));
    flogin.add(new JLabel(Messages.getMessage("LOGINFRM.LBL.USUARIO")));
    usuario.setText(localUser);
    flogin.add(usuario);
    flogin.add(new JLabel(Messages.getMessage("LOGINFRM.LBL.SENHA")));
    flogin.add(senha);

    final JButton btAcessar = new JButton(
        Messages.getMessage("LOGINFRM.BT.ACESSAR"), Image.getImage("acessar.png"));
    final JButton btCancelar = new JButton(
        Messages.getMessage("LOGINFRM.BT.CANCELAR"), Image.getImage("cancelar.png"));

    // The button calls doEnter directly, so it skips the blank-field checks that EnterAction makes
    // for the Enter key.
    btAcessar.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent e) {
        doEnter();
      }
    });
    btCancelar.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent e) {
        doCancelar();
      }
    });

    fbuttons.setLayout(new FlowLayout(FlowLayout.RIGHT));
    fbuttons.add(btAcessar);
    fbuttons.add(btCancelar);

    fundo.add(flogo, BorderLayout.WEST);
    fundo.add(flogin, BorderLayout.CENTER);
    fundo.add(fbuttons, BorderLayout.SOUTH);

    setBounds(x, y, width, height);

    usuario.setBorder(new BevelBorder(BevelBorder.LOWERED));

    senha.setBorder(new BevelBorder(BevelBorder.LOWERED));

    // One listener is shared by both fields. The cast works for the password field because
    // JPasswordField extends JTextField.
    final FocusAdapter focus = new FocusAdapter() {

      public void focusGained(final FocusEvent e) {
        ((JTextField) e.getSource()).selectAll();
      }
    };

    usuario.addFocusListener(focus);
    senha.addFocusListener(focus);

    final EnterAction enterAction = new EnterAction(this);
    // Each field gets its own keymap, so the Enter binding stays out of the keymap that every
    // other text field shares.
    usuario.setKeymap(javax.swing.text.JTextComponent.addKeymap(null, usuario.getKeymap()));
    senha.setKeymap(javax.swing.text.JTextComponent.addKeymap(null, senha.getKeymap()));
    // The same action instance serves both fields. It uses the event source to tell them apart.
    usuario.getKeymap().addActionForKeyStroke(
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0),
        enterAction);
    senha.getKeymap().addActionForKeyStroke(
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0),
        enterAction);

    setIconImage(Image.getImage("logo_Apus.jpg").getImage());
    // Closing is routed through doClose so the lock is released before exit.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {

      public void windowClosing(final WindowEvent e) {
        doClose();
      }
    });

    setResizable(false);

    addComponentListener(new ComponentAdapter() {

      // Puts focus on the password field when the window appears, since the user name is normally
      // prefilled.
      public void componentShown(final ComponentEvent e) {
        if (senha.hasFocus() == false) {
          senha.setRequestFocusEnabled(true);
          senha.requestFocus();
        }
      }
    });
  }

  public void doCancelar() {
    // Cancel raises a window-closing event so it takes the same path as the close box, ending in
    // doClose.
    dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  /**
   * A failed or throwing lock release only shows an error. The process exits in every case.
   */
  public void doClose() {
    try {
      if (Controller.releaseLock() == false) {
        showError(Messages.getMessage("LOCK.ERROR.RELEASING.LOCK"));
      }
    }
    catch (final Exception e) {
      showError(Messages.getMessage("LOCK.ERROR.RELEASING.LOCK"));
    }
    System.exit(0);
  }

  /**
   * Any exception from the login check is reported with the configuration-file message, and a
   * false result is reported as a bad user or password. On success this frame is hidden, not
   * disposed.
   */
  public void doEnter() {
    try {
      if (login()) {
        setVisible(false);
        getSystemFrame().setVisible(true);
      }
      else {
        showError(Messages.getMessage("LOGINFRM.MSG.USU.PASS.NOK"));
      }
    }
    catch (final Exception e) {
      showError(Messages.getMessage("LOGINFRM.MSG.ERR.OPENING.CONF.FILE"));
    }
  }

  /**
   * Created on first call. Later calls return the same frame, so a second successful login reuses
   * it.
   */
  public MainFrame getSystemFrame() {
    if (systemFrame == null) {
      systemFrame = new MainFrame();
    }
    return systemFrame;
  }

  private boolean login() throws Exception {
    return Controller.loginLocal(usuario.getText(), senha.getText());
  }

  private void showError(final String message) {
    JOptionPane.showMessageDialog(this, message,
        Messages.getMessage("LOGINFRM.MSGFRM.TITLE.ERR"),
        JOptionPane.ERROR_MESSAGE);
  }

}
