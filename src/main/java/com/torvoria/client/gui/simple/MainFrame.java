/*
 * Builds the main window after login. It holds a read-only log area, received and sent file
 * counters, and buttons to synchronize, cancel, open web administration and exit. doSincronizar
 * and doChangePass each clear the log and start a background thread with a
 * SimpleGuiRuntimeEventHandler wired to the log area and counters. Sync and exit stay disabled,
 * and cancel enabled, until reativaBotoes restores them on the event thread. The sync button's
 * enabled state serves as the busy flag: doClose will not exit while it is disabled. The
 * constructor also asks Controller to rotate and clear logs and reports an error if that returns
 * false.
 */
package com.torvoria.client.gui.simple;

import com.torvoria.client.comm.exception.DesEncrypterException;
import com.torvoria.client.controller.Controller;
import com.torvoria.client.gui.images.Image;
import com.torvoria.client.gui.util.ButtonHelper;
import com.torvoria.client.util.Logger;
import com.torvoria.client.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class MainFrame extends JFrame {

  private static final long serialVersionUID = 1L;

  private JButton           admWebButton;

  JButton                   cancelarButton;

  private JLabel            message          = new JLabel();

  /**
   * Starts at "0". Updated by the event handler during a run, together with sentFiles.
   */
  JLabel                    receivedFiles    = new JLabel("0", JLabel.RIGHT);

  JButton                   sairButton;

  JLabel                    sentFiles        = new JLabel("0", JLabel.RIGHT);

  JButton                   sincButton;

  private JLabel            status           = new JLabel(Messages.getMessage("MAINFRM.HELPDESK"));

  JTextArea                 textArea;

  /**
   * The log rotation below runs each time a MainFrame is built. LoginFrame builds only one.
   */
  public MainFrame() {
    super(Messages.getMessage("MAINFRM.TITLE"));

    buildFrame();
    // Closing is routed through doClose so an exit is refused while a worker runs.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {

      public void windowClosing(final WindowEvent e) {
        doClose();
      }
    });
    if (Controller.rotateAndClearLogs() == false) {
      JOptionPane.showMessageDialog(this,
          Messages.getMessage("MAINFRM.MSG.ERR.ROTATING.LOGS"),
          Messages.getMessage("MAINFRM.MSGFRM.TITLE"),
          JOptionPane.ERROR_MESSAGE);
    }
  }

  private void buildBottom() {
    final JPanel bottom = new JPanel(new BorderLayout());

    message.setBorder(new BevelBorder(BevelBorder.LOWERED));
    // Only the height of 24 matters here. The center of a BorderLayout stretches the width anyway.
    message.setPreferredSize(new Dimension(0, 24));
    status.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED),
        new EmptyBorder(0, 10, 0, 10)));
    bottom.add(message, BorderLayout.CENTER);
    bottom.add(status, BorderLayout.EAST);
    getContentPane().add(bottom, BorderLayout.SOUTH);
  }

  private void buildCenter() {
    textArea = new JTextArea();
    textArea.setEditable(false);

    // Both scrollbars are always shown, so long log lines scroll instead of wrapping.
    final JScrollPane scroll = new JScrollPane(textArea,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

    getContentPane().add(scroll, BorderLayout.CENTER);

  }

  private void buildFrame() {
    // Each builder fills its own BorderLayout region. The workers write to textArea, which
    // buildCenter creates, so it must run before any button can start one.
    buildMenu();
    buildCenter();
    buildRight();
    buildBottom();
  }

  private void buildMenu() {
    final JMenuBar menuBar = new JMenuBar();
    JMenu menu;
    JMenuItem item;
    menu = new JMenu(Messages.getMessage("MAINFRM.MENU.FILE"));
    // The mnemonic is the first character of the localized text, so that message must not be empty
    // or charAt throws.
    menu.setMnemonic(Messages.getMessage("MAINFRM.MENU.FILE.MNEMONIC").charAt(0));
    item = new JMenuItem(Messages.getMessage("MAINFRM.MENU.FILE.EXIT"));
    item.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent e) {
        doClose();
      }
    });
    menu.add(item);
    menuBar.add(menu);

    menu = new JMenu(Messages.getMessage("MAINFRM.MENU.CONF"));
    menu.setMnemonic(Messages.getMessage("MAINFRM.MENU.CONF.MNEMONIC").charAt(0));
    item = new JMenuItem(Messages.getMessage("MAINFRM.MENU.CONF"));
    item.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent e) {
        // An encrypter error is printed and shown, and the dialog is not opened.
        try {
          doConfigUser();
        }
        catch (final DesEncrypterException e1) {
          e1.printStackTrace();
          JOptionPane.showMessageDialog(MainFrame.this,
              Messages.getMessage("MAINFRM.MSG.ERR.ACESSING.CONF.FILE"),
              Messages.getMessage("MAINFRM.MSGFRM.TITLE"),
              JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    menu.add(item);

    item = new JMenuItem(Messages.getMessage("MAINFRM.MENU.CONF.CHANGE.PASS"));
    item.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent e) {
        doChangePassDialog();
      }
    });
    menu.add(item);

    menuBar.add(menu);

    setJMenuBar(menuBar);
  }

  private void buildRight() {
    final JPanel left = new JPanel();
    final JPanel buttons = new JPanel(new GridLayout(4, 1));
    // Two by two grid of label and value: received count on the first row, sent count on the
    // second.
    final JPanel files = new JPanel(new GridLayout(2, 2));
    final JLabel image = new JLabel(Image.getImage("transfere.png"));

    files.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(),
        Messages.getMessage("MAINFRM.BOX.FILE.TITLE")), new EmptyBorder(5, 30,
        5, 30)));
    files.add(new JLabel(Messages.getMessage("MAINFRM.BOX.FILE.LBL.RECV")));
    files.add(receivedFiles);
    files.add(new JLabel(Messages.getMessage("MAINFRM.BOX.FILE.LBL.SNT")));
    files.add(sentFiles);

    // The method-name strings match this class's public methods doSincronizar, doCancelar,
    // doAdministrar and doSair.
    sincButton = ButtonHelper.newButton(Messages.getMessage("MAINFRM.BT.SINC"),
        "sincronizar.png", 'S', this, "doSincronizar");
    cancelarButton = ButtonHelper.newButton(
        Messages.getMessage("MAINFRM.BT.CANCEL.SINC"), "cancelar.png", 'C',
        this, "doCancelar");
    admWebButton = ButtonHelper.newButton(
        Messages.getMessage("MAINFRM.BT.ADM.WEB"), "administracao.png", 'W',
        this, "doAdministrar");
    sairButton = ButtonHelper.newButton(Messages.getMessage("MAINFRM.BT.EXIT"),
        "sair.png", 'i', this, "doSair");

    // Cancel stays off until a worker starts.
    cancelarButton.setEnabled(false);

    buttons.add(sincButton);
    buttons.add(cancelarButton);
    buttons.add(admWebButton);
    buttons.add(sairButton);

    left.setLayout(new BorderLayout());
    final Box box1 = Box.createVerticalBox();
    box1.add(Box.createVerticalStrut(10));
    box1.add(image);
    image.setAlignmentX(0.5f);
    final Box box2 = Box.createVerticalBox();
    box2.add(files);
    box2.add(buttons);

    left.add(box1, BorderLayout.NORTH);
    left.add(box2, BorderLayout.SOUTH);

    getContentPane().add(left, BorderLayout.EAST);

    // The window takes 6/8 of the screen width and 5/8 of the height, centered. Example: 1280x800
    // gives 960x500 at (160, 150).
    final Dimension d = getToolkit().getScreenSize();
    final int w = ((d.width * 6) / 8);
    final int h = ((d.height * 5) / 8);
    final int x = (d.width - w) / 2;
    final int y = (d.height - h) / 2;
    setBounds(x, y, w, h);
  }

  public void doAdministrar() {
    try {
      Controller.startWebAdmin();
    }
    catch (final IOException e) {
      Logger.addMessage(Messages.getMessage("GUIMSG")
          + Messages.getMessage("MAINFRM.MSG.ERR.OPENING.BROWSER")
          + e.getMessage());
      JOptionPane.showMessageDialog(this,
          Messages.getMessage("MAINFRM.MSG.ERR.OPENING.BROWSER"),
          Messages.getMessage("MAINFRM.MSGFRM.TITLE"),
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Disabling at once allows a single cancel request per run. Controller.setCancelState signals
   * the running worker, and reativaBotoes settles the buttons when the worker's call returns.
   */
  public void doCancelar() {
    cancelarButton.setEnabled(false);
    Controller.setCancelState();
  }

  /**
   * Same button and thread pattern as doSincronizar, but the worker runs Controller.changePass
   * with the new password.
   */
  public void doChangePass(final String novaSenha) {
    sincButton.setEnabled(false);
    cancelarButton.setEnabled(true);
    sairButton.setEnabled(false);
    // Cleared on the calling thread before the worker starts, so the new run's output begins on an
    // empty log.
    textArea.setText("");

    final Thread sync = new Thread() {

      public void run() {
        final SimpleGuiRuntimeEventHandler handler = new SimpleGuiRuntimeEventHandler();

        handler.setTextArea(textArea);
        handler.setRecvCounter(receivedFiles);
        handler.setSndCounter(sentFiles);

        Controller.changePass(handler, novaSenha);
        reativaBotoes();
      }
    };

    sync.start();
  }

  public void doChangePassDialog() {
    final ChangePassDialog dialog = new ChangePassDialog(this);
    dialog.setVisible(true);
  }

  public void doClose() {
    // A disabled sync button means a worker is still running. The user is told to wait instead of
    // exiting.
    if (sincButton.isEnabled() == false) {
      showMessage(Messages.getMessage("MAINFRM.MSG.WAIT.SINC.END"));
    }
    else {
      doSair();
    }
  }

  /**
   * DesEncrypterException is passed up to the menu handler. File-not-found and other IO errors are
   * shown here. selectUsuario is called before the dialog is shown.
   */
  public void doConfigUser() throws DesEncrypterException {
    try {
      final ConfigUserDialog dialog = new ConfigUserDialog(this);
      dialog.selectUsuario();
      dialog.setVisible(true);
    }
    catch (final FileNotFoundException fnfE) {
      JOptionPane.showMessageDialog(this,
          Messages.getMessage("MAINFRM.MSG.ERR.ACESSING.CONF.FILE"),
          Messages.getMessage("MAINFRM.MSGFRM.TITLE"),
          JOptionPane.ERROR_MESSAGE);
    }
    catch (final IOException ioE) {
      JOptionPane.showMessageDialog(this,
          Messages.getMessage("MAINFRM.MSG.ERR.ACESSING.CONF.FILE"),
          Messages.getMessage("MAINFRM.MSGFRM.TITLE"),
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The process exits whether or not the lock was released.
   */
  public void doSair() {
    try {
      if (Controller.releaseLock() == false) {
        JOptionPane.showMessageDialog(this, message,
            Messages.getMessage("LOCK.ERROR.RELEASING.LOCK"),
            JOptionPane.ERROR_MESSAGE);
      }
    }
    catch (final Exception e) {
      JOptionPane.showMessageDialog(this, message,
          Messages.getMessage("LOCK.ERROR.RELEASING.LOCK"),
          JOptionPane.ERROR_MESSAGE);
    }
    System.exit(0);
  }

  public void doSincronizar() {
    sincButton.setEnabled(false);
    cancelarButton.setEnabled(true);
    sairButton.setEnabled(false);
    textArea.setText("");

    final Thread sync = new Thread() {

      public void run() {
        // A new handler is made for each run, bound to the same widgets.
        final SimpleGuiRuntimeEventHandler handler = new SimpleGuiRuntimeEventHandler();

        handler.setTextArea(textArea);
        handler.setRecvCounter(receivedFiles);
        handler.setSndCounter(sentFiles);

        Controller.synchronize(handler);
        reativaBotoes();
      }
    };

    sync.start();
  }

  public Dimension getMinimumSize() {
    final Dimension d = super.getMinimumSize();

    // Only the minimum height is raised, to at least 500. The width is left as the superclass
    // computed it.
    if (d.height < 500) {
      d.height = 500;
    }
    return d;
  }

  /**
   * Re-enables the buttons on the event thread once a worker is done.
   */
  private void reativaBotoes() {
    // Called from worker threads, so the button changes are queued to the event dispatch thread,
    // where Swing widgets must be touched.
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        sincButton.setEnabled(true);
        cancelarButton.setEnabled(false);
        sairButton.setEnabled(true);
      }
    });
  }

  public void showMessage(final String message) {
    JOptionPane.showMessageDialog(this, message);
  }

}
