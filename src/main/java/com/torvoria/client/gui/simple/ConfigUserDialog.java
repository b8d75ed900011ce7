/*
 * Builds and runs a modal Swing dialog that edits the client's settings: local and remote
 * credentials, debug logging, backup retention days, proxy and NTLM details, socket timeout and an
 * optional dial-up connection. The constructor reads current values from a ConfigFile into the
 * widgets and lays them out on three tabs above Save and Cancel buttons. Save checks the input,
 * copies every widget value into a fresh ConfigFile and passes it to Controller.writeConfData; the
 * dialog hides only when that write succeeds. Test-connection and send-log buttons hand the
 * entered values to Controller and report each outcome in a message box. Proxy checks live in
 * validaProxy, which both Save and the connection test call first.
 */
package com.torvoria.client.gui.simple;

import com.torvoria.client.comm.exception.DesEncrypterException;
import com.torvoria.client.controller.Controller;
import com.torvoria.client.gui.images.Image;
import com.torvoria.client.util.ConfigFile;
import com.torvoria.client.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ConfigUserDialog extends JDialog
{
	/**
	 * Column count given to every text and password field, so all inputs share one preferred
	 * width.
	 */
	private static final int COLUMN_SIZE = 8;
	
    private static final long serialVersionUID = 1L;

    /**
     * Days of backups to keep; the constructor limits it to 1..30 and doGravar stores it as a
     * decimal string.
     */
    private JSlider bkpDays = new JSlider();
    private JPanel conexao;
    /**
     * Starts as an empty combo and is replaced only when dial-up connections are found on Windows;
     * otherwise getSelectedItem stays null, which doGravar saves as "".
     */
    private JComboBox dialUpConn = new JComboBox();
    private JPanel log;
    /**
     * Tab container; kept as a field so selectUsuario can switch to the user tab after
     * construction.
     */
    private JTabbedPane pasta;
    private JTextField px_host = new JTextField(COLUMN_SIZE);
    private JTextField px_port = new JTextField(COLUMN_SIZE);
    private JPasswordField px_senha = new JPasswordField(COLUMN_SIZE);
    private JTextField px_usuario = new JTextField(COLUMN_SIZE);
    private JTextField px_NTLMdomain = new JTextField(COLUMN_SIZE);
    private JTextField px_NTLMhost = new JTextField(COLUMN_SIZE);
    /**
     * Second entry of the local password; doGravar refuses to save unless it matches senha_local
     * exactly.
     */
    private JPasswordField redigitacao_local = new JPasswordField(COLUMN_SIZE);
    /**
     * Second entry of the remote password, compared with senha_remoto in the same way.
     */
    private JPasswordField redigitacao_remoto = new JPasswordField(COLUMN_SIZE);
    private JPasswordField senha_local = new JPasswordField(COLUMN_SIZE);
    private JPasswordField senha_remoto = new JPasswordField(COLUMN_SIZE);
    private JCheckBox usarDebug = new JCheckBox();
    /**
     * Controls whether the NTLM host and domain fields and their labels are visible, through
     * doCheckNTLM.
     */
    private JCheckBox usarNTLMAuth = new JCheckBox();
    /**
     * Never placed on screen unless the dial-up box is built, so in that case it stays unselected
     * and doTestConn never dials.
     */
    private JCheckBox usarDialUp = new JCheckBox();
    private JPanel usuario;
    private JTextField usuario_local = new JTextField(COLUMN_SIZE);
    private JTextField usuario_remoto = new JTextField(COLUMN_SIZE);
    private JTextField commTimeout = new JTextField(COLUMN_SIZE);
    /**
     * NTLM labels are fields, not inline JLabels, so doCheckNTLM can hide them with their text
     * fields.
     */
    private JLabel lbl_NTLMdomain = new JLabel();
    private JLabel lbl_NTLMhost = new JLabel();

    /**
     * Exceptions from reading the configuration leave the constructor, so no dialog exists when
     * the file cannot be read or decrypted. The third super argument makes the dialog modal.
     */
    public ConfigUserDialog(Frame owner) throws FileNotFoundException, IOException, DesEncrypterException
    {
        super(owner, Messages.getMessage("CONFIGFRM.TITLE"), true);

        JPanel fundo = (JPanel) this.getContentPane();
        fundo.setLayout(new BorderLayout());

        // Selects a field's whole text on focus so typing replaces the old value. The cast also
        // works for the password fields, because JPasswordField extends JTextField.
        FocusAdapter focus = new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                ((JTextField)e.getSource()).selectAll();
            }
        };

        pasta = new JTabbedPane();
        usuario = new JPanel();
        log = new JPanel();
        conexao = new JPanel();

        /* *************************************************
         * Usuario/senha
         * *************************************************/
        ConfigFile confFile = null;
        
        // Read once; every widget below takes its starting value from this instance.
        confFile = new ConfigFile();

        Box local = Box.createVerticalBox();
        Box remoto = Box.createVerticalBox();

        local.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(), Messages
                .getMessage("CONFIGFRM.USU.BOX.LOCAL.TITLE")), new EmptyBorder(5, 10, 5, 10)));

        local.add(new JLabel(Messages.getMessage("CONFIGFRM.USU.BOX.LBL.USUARIO")));

        usuario_local.setText(confFile.getLocalUser());
        local.add(usuario_local);
        usuario_local.addFocusListener(focus);

        local.add(new JLabel(Messages.getMessage("CONFIGFRM.USU.BOX.LBL.SENHA")));

        senha_local.setText(confFile.getLocalPass());
        local.add(senha_local);
        senha_local.addFocusListener(focus);

        local.add(new JLabel(Messages.getMessage("CONFIGFRM.USU.BOX.LBL.RE.SENHA")));

        // Filled with the stored password so the two entries match and an unchanged save passes
        // the check in doGravar.
        redigitacao_local.setText(confFile.getLocalPass());
        local.add(redigitacao_local);
        redigitacao_local.addFocusListener(focus);

        remoto.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(), Messages
                .getMessage("CONFIGFRM.USU.BOX.REMOTE.TITLE")), new EmptyBorder(5, 30, 5, 30)));

        remoto.add(new JLabel(Messages.getMessage("CONFIGFRM.USU.BOX.LBL.USUARIO")));
        remoto.add(usuario_remoto);
        usuario_remoto.setText(confFile.getRemoteUser());
        usuario_remoto.addFocusListener(focus);

        remoto.add(new JLabel(Messages.getMessage("CONFIGFRM.USU.BOX.LBL.SENHA")));
        remoto.add(senha_remoto);
        senha_remoto.setText(confFile.getRemotePass());
        senha_remoto.addFocusListener(focus);

        remoto.add(new JLabel(Messages.getMessage("CONFIGFRM.USU.BOX.LBL.RE.SENHA")));
        remoto.add(redigitacao_remoto);
        redigitacao_remoto.setText(confFile.getRemotePass());
        redigitacao_remoto.addFocusListener(focus);

        usuario.add(local);
        usuario.add(remoto);

        /* *************************************************
         * Log e Backup
         * *************************************************/
        usarDebug.setText(Messages.getMessage("CONFIGFRM.LOG.DETAIL"));
        usarDebug.setSelected(confFile.getDebugEnabled());
        log.add(usarDebug);
        log.setLayout(new FlowLayout(FlowLayout.LEFT, 20, 5));

        Box backupBox = Box.createHorizontalBox();
        backupBox.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(), Messages
                .getMessage("CONFIGFRM.BKP.BOX.DAYS.TITLE")), new EmptyBorder(5, 30, 5, 30)));

        // Integer.parseInt throws NumberFormatException if the stored value is not a plain
        // integer. The value is set while the slider still has its default 0..100 range, and the
        // later min and max calls then pull it in: a stored 45 ends up as 30, and a stored 0 ends
        // up as 1.
        bkpDays.setValue(Integer.parseInt(confFile.getBkpDays()));
        bkpDays.setSnapToTicks(true);
        bkpDays.setPaintTicks(true);
        bkpDays.setPaintLabels(true);
        bkpDays.setMinorTickSpacing(1);
        bkpDays.setMajorTickSpacing(2);
        // Minimum and maximum are set after setValue, so the range clamp applies last and the
        // slider never holds a value outside 1..30.
        bkpDays.setMinimum(1);
        bkpDays.setMaximum(30);
        // Fixed size that gives room for 30 ticks with labels every second day inside the 500 px
        // wide dialog.
        bkpDays.setPreferredSize(new Dimension(370, 43));

        backupBox.add(bkpDays);

        log.add(backupBox);

        JButton sndLogBt = new JButton(Messages.getMessage("CONFIGFRM.BT.SND.LOG"),
                Image.getImage("enviar_log.png"));

        sndLogBt.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Log files are packed on the event thread, so the dialog stays blocked until
                // Controller returns.
                doSndLog();
            }
        });

        log.add(sndLogBt);

        /* *************************************************
         * Conexao
         * *************************************************/
        Box proxy = Box.createHorizontalBox();
        proxy.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(), Messages
                .getMessage("CONFIGFRM.PROXY.BOX.TITLE")), new EmptyBorder(0, 10, 0, 10)));
        px_host.setText(confFile.getProxyHost());
        px_port.setText(confFile.getProxyPort());
        px_usuario.setText(confFile.getProxyUser());
        px_NTLMdomain.setText(confFile.getProxyNTLMDomain());
        px_NTLMhost.setText(confFile.getProxyNTLMHost());
        px_senha.setText(confFile.getProxyPass());
        // The timeout is read as an int and shown as text; doGravar passes whatever text is in the
        // field back to ConfigFile.
        commTimeout.setText(Integer.toString(confFile.getCommSoTimeout()));

        Box allConn = Box.createVerticalBox();
        conexao.add(allConn);

        Box commGeral = Box.createHorizontalBox(); 
        commGeral.setBorder(new EmptyBorder(0, 30, 0, 30));
        Box timeoutLabel = Box.createVerticalBox(); 
        timeoutLabel.setBorder(new EmptyBorder(0, 6, 5, 5));
        timeoutLabel.add(new JLabel(Messages.getMessage("CONFIGFRM.COMM.TIMEOUT")));
        Box timeoutText = Box.createVerticalBox(); 
        timeoutText.setBorder(new EmptyBorder(0, 12, 5, 25));
        timeoutText.add(commTimeout);
        commGeral.add(timeoutLabel);
        commGeral.add(timeoutText);
        usarNTLMAuth.setText(Messages.getMessage("CONFIGFRM.AUTH.NTLM"));
        usarNTLMAuth.setSelected(confFile.getUseNTLMAuth());

        // Toggling NTLM only changes which fields are visible; the values are written to the
        // configuration only by doGravar.
        usarNTLMAuth.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    doCheckNTLM();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        });

        commGeral.add(usarNTLMAuth);
        allConn.add(commGeral);
        
        Box hostLabel = Box.createVerticalBox(); 
        hostLabel.setBorder(new EmptyBorder(0, 5, 5, 5));
        Box hostBox = Box.createVerticalBox(); 
        hostBox.setBorder(new EmptyBorder(0, 5, 5, 5));
        hostLabel.add(new JLabel(Messages.getMessage("CONFIGFRM.PROXY.BOX.LBL.HOST")));
        hostBox.add(px_host);
        hostLabel.add(new JLabel(Messages.getMessage("CONFIGFRM.PROXY.BOX.LBL.PORT")));
        hostBox.add(px_port);
        // NTLM host label and field go at the bottom of the host column, so hiding them leaves the
        // host and port rows in place.
        lbl_NTLMhost.setText(Messages.getMessage("CONFIGFRM.PROXY.BOX.LBL.NTLM.HOST"));
        hostLabel.add(lbl_NTLMhost);
        hostBox.add(px_NTLMhost);
        proxy.add(hostLabel);
        proxy.add(hostBox);

        Box userLabel = Box.createVerticalBox(); 
        userLabel.setBorder(new EmptyBorder(0, 30, 5, 5));
        Box userText = Box.createVerticalBox(); 
        userText.setBorder(new EmptyBorder(0, 5, 5, 5));
        userLabel.add(new JLabel(Messages.getMessage("CONFIGFRM.PROXY.BOX.LBL.USER")));
        userText.add(px_usuario);
        userLabel.add(new JLabel(Messages.getMessage("CONFIGFRM.PROXY.BOX.LBL.PASS")));
        userText.add(px_senha);
        // NTLM domain sits at the bottom of the user column, matching the NTLM host row.
        lbl_NTLMdomain.setText(Messages.getMessage("CONFIGFRM.PROXY.BOX.LBL.NTLM.DOMAIN"));
        userLabel.add(lbl_NTLMdomain);
        userText.add(px_NTLMdomain);
        proxy.add(userLabel);
        proxy.add(userText);

        
        allConn.add(proxy);
        // Runs once after both NTLM rows are built, so their starting visibility matches the
        // stored NTLM flag before the user clicks anything.
        doCheckNTLM();
        
        /* *************************************************
         * Dial Up
         * *************************************************/
        String[] dialUpConns = null;

        try
        {
            // Any failure here only shows an error box; dialUpConns then stays null and the
            // dial-up box is skipped, but the dialog still opens.
            dialUpConns = Controller.getDialUpConnections();
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this, Messages
                    .getMessage("CONFIGFRM.MSG.ERR.RECOVERING.DIALUP.CONNS"), Messages
                    .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);
        }

        // The dial-up section is built only when at least one connection name came back and
        // Controller reports a Windows environment.
        if (dialUpConns != null && dialUpConns.length > 0 && Controller.isWindowsEnvironment())
        {
            int selectedIndex = 0;

            // Scans every name with no early exit, so if names repeat the last match wins; if the
            // stored name is missing, index 0 is selected.
            for (int i = 0; i < dialUpConns.length; i++)
            {
                if (dialUpConns[i].equals(confFile.getDialUpConn()))
                {
                    selectedIndex = i;
                }
            }

            // The listener reads the dialUpConn field when an event fires, so after the assignment
            // below it targets the new combo, not the empty one from the field initializer.
            usarDialUp.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    if (usarDialUp.isSelected())
                    {
                        dialUpConn.setEnabled(true);
                    }
                    else
                    {
                        dialUpConn.setEnabled(false);
                    }
                }
            });

            Box dialupBox = Box.createHorizontalBox();
            dialupBox.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(), Messages
                    .getMessage("CONFIGFRM.DIALUP.BOX.TITLE")), new EmptyBorder(0, 30, 3, 30)));
            usarDialUp.setText(Messages.getMessage("CONFIGFRM.CHK.DIALUP"));
            // This setSelected can fire the listener before the new combo exists, which would only
            // touch the old empty combo; the enabled state of the real combo is therefore set
            // explicitly below.
            usarDialUp.setSelected(confFile.getUseDialUp());
            dialupBox.add(usarDialUp);

            dialUpConn = new JComboBox(dialUpConns);
            dialUpConn.setEditable(false);

            // Needed because the listener fires only on later changes. With dial-up stored as off,
            // the list starts greyed out until the box is ticked.
            if (!confFile.getUseDialUp())
            {
                dialUpConn.setEnabled(false);
            }

            // selectedIndex is always in range, since the list is non-empty and the index is
            // either 0 or a loop position.
            dialUpConn.setSelectedIndex(selectedIndex);

            dialupBox.add(dialUpConn);

            allConn.add(dialupBox);
        }

        JPanel testBtPanel = new JPanel();
        JButton btTestConn = new JButton(Messages.getMessage("CONFIGFRM.BT.TEST.CONN"));
        testBtPanel.add(btTestConn);
        btTestConn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Runs on the event thread, so dialing, the proxy test and hang-up all block the
                // UI until they finish.
                doTestConn();
            }
        });
        allConn.add(testBtPanel);

        /* *************************************************
         * Botoes
         * *************************************************/
        JPanel botoes = new JPanel();
        botoes.setLayout(new FlowLayout(FlowLayout.RIGHT));

        JButton btGravar = new JButton(Messages.getMessage("CONFIGFRM.BT.GRAVAR"), Image
                .getImage("acessar.png"));
        JButton btCancelar = new JButton(Messages.getMessage("CONFIGFRM.BT.CANCEL"), Image
                .getImage("cancelar.png"));

        btGravar.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // A DesEncrypterException is only printed; because doGravar then never reaches
                    // setVisible(false), the dialog stays open.
                    doGravar();
                }
                catch (DesEncrypterException e1)
                {
                    e1.printStackTrace();
                }
            }
        });
        btCancelar.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only hides the dialog; nothing is written, and any edits remain in the fields if
                // the same dialog is shown again.
                doCancelar();
            }
        });

        botoes.add(btGravar);
        botoes.add(btCancelar);

        /* *************************************************
         * Montagem da dialog
         * *************************************************/
        pasta.addTab(Messages.getMessage("CONFIGFRM.TAB.USU"), usuario);
        pasta.addTab(Messages.getMessage("CONFIGFRM.TAB.LOG"), log);
        pasta.addTab(Messages.getMessage("CONFIGFRM.TAB.CONN"), conexao);

        fundo.add(pasta, BorderLayout.CENTER);
        fundo.add(botoes, BorderLayout.SOUTH);

        Dimension d = getToolkit().getScreenSize();

        int width = 500;
        int height = 310;

        // Centres the fixed 500 x 310 window on the primary screen; on a 1280 x 1024 screen it is
        // placed at x = (1280 - 500) / 2 = 390 and y = (1024 - 310) / 2 = 357.
        this.setBounds((d.width - width) / 2, (d.height - height) / 2, width, height);
        // Not resizable, because the box layouts and the slider's fixed width are sized for this
        // window.
        this.setResizable(false);
    }

    public void doCancelar()
    {
        this.setVisible(false);
    }

    /**
     * Checks run in order: local passwords, then remote passwords, then proxy fields; the first
     * failure shows its message and returns with the dialog still open. Only a write that finishes
     * without an exception reaches setVisible(false) at the end.
     */
    public void doGravar() throws DesEncrypterException
    {
        ConfigFile confFile = null;

        try
        {
            // Built before the checks, so an I/O error while reading it is reported with the same
            // write-error message as a failure during the save.
            confFile = new ConfigFile();

            if (!senha_local.getText().equals(redigitacao_local.getText()))
            {
                JOptionPane.showMessageDialog(this, Messages
                        .getMessage("CONFIGFRM.MSG.LOCAL.PASS.NOK"), Messages
                        .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);

                return;
            }

            if (!senha_remoto.getText().equals(redigitacao_remoto.getText()))
            {
                JOptionPane.showMessageDialog(this, Messages
                        .getMessage("CONFIGFRM.MSG.REMOTE.PASS.NOK"), Messages
                        .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);

                return;
            }

            // validaProxy shows its own error message, so this branch only needs to stop the save.
            if (!validaProxy())
            {
                return;
            }
            
            confFile.setLocalUser(usuario_local.getText());
            confFile.setLocalPass(senha_local.getText());
            confFile.setRemoteUser(usuario_remoto.getText());
            confFile.setRemotePass(senha_remoto.getText());
            confFile.setDebugEnabled(usarDebug.isSelected());
            confFile.setProxyHost(px_host.getText());
            confFile.setProxyPort(px_port.getText());
            confFile.setProxyUser(px_usuario.getText());
            confFile.setProxyNTLMDomain(px_NTLMdomain.getText());
            confFile.setProxyNTLMHost(px_NTLMhost.getText());
            confFile.setProxyPass(px_senha.getText());
            // The slider value is stored as text, for example 7 becomes "7", matching the parseInt
            // used when the dialog is built.
            confFile.setBkpDays(String.valueOf(bkpDays.getValue()));
            confFile.setUseDialUp(usarDialUp.isSelected());
            // When no dial-up list was built, the empty combo yields null, which is stored as an
            // empty string instead.
            confFile.setDialUpConn(((String) dialUpConn.getSelectedItem()) == null ? ""
                    : (String) dialUpConn.getSelectedItem());
            confFile.setUseNTLMAuth(usarNTLMAuth.isSelected());
            confFile.setCommSoTimeout(commTimeout.getText());

            // All fields are set before this one call, so a rejected input never leaves part of
            // the new values in the written configuration.
            Controller.writeConfData(confFile);
        }
        catch (FileNotFoundException fnfE)
        {
            JOptionPane.showMessageDialog(this, Messages
                    .getMessage("CONFIGFRM.MSG.ERR.WRITTING.CONFIG.FILE")
                    + "\n" + fnfE.getMessage(),
                    Messages.getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);

            return;
        }
        catch (IOException ioE)
        {
            JOptionPane.showMessageDialog(this, Messages
                    .getMessage("CONFIGFRM.MSG.ERR.WRITTING.CONFIG.FILE")
                    + "\n" + ioE.getMessage(),
                    Messages.getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);

            return;
        }

        // Reached only after writeConfData returns normally; both catch blocks return first.
        this.setVisible(false);
    }

    /**
     * Gives three results: an information box when log files exist and were packed, an error box
     * when packing failed, and a warning box when there were no log files.
     */
    public void doSndLog()
    {
        if (Controller.checkForLogFiles())
        {
            if (Controller.prepareLogToSend())
            {
                JOptionPane.showMessageDialog(this, Messages
                        .getMessage("CONFIGFRM.MSG.LOG.PACKED.OK"), Messages
                        .getMessage("CONFIGFRM.MSGFRM.TITLE.OK"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
            else
            {
                JOptionPane.showMessageDialog(this, Messages
                        .getMessage("CONFIGFRM.MSG.LOG.ERR.PACKING"), Messages
                        .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);
            }
        }
        else
        {
            JOptionPane.showMessageDialog(this, Messages
                    .getMessage("CONFIGFRM.MSG.LOG.NO.LOG.FILES.FOUND"), Messages
                    .getMessage("CONFIGFRM.MSGFRM.TITLE.OK"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Proxy input is checked first. If dial-up is ticked, the chosen connection is dialed, and a
     * failed dial returns before the try block, so no hang-up is attempted. The test uses the
     * values in the fields, not the saved ones, so settings can be tried before saving.
     */
    public void doTestConn()
    {
        if (!validaProxy())
        {
            return;
        }
        else if (usarDialUp.isSelected())
        {
            try
            {
                if (!Controller.dial((String) dialUpConn.getSelectedItem()))
                {
                    JOptionPane.showMessageDialog(this, Messages
                            .getMessage("CONFIGFRM.MSG.TEST.CONN.DIAL.ERR"), Messages
                            .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);

                    return;
                }
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(this, Messages
                        .getMessage("CONFIGFRM.MSG.TEST.CONN.DIAL.ERR")
                        + "\n" + e.getMessage(), Messages
                        .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);

                return;
            }
        }

        // The finally block hangs up after any dial that succeeded, even when testConn throws. A
        // hang-up error is shown using the dial-error message.
        try
        {
            // All seven proxy values are taken from the widgets as they are now; the NTLM fields
            // are passed even when hidden, with the flag telling Controller whether to use them.
            boolean testResult = Controller.testConn(px_host.getText(), px_port.getText(),
                    px_usuario.getText(), px_senha.getText(),
                    px_NTLMdomain.getText(), px_NTLMhost.getText(),
                    usarNTLMAuth.isSelected());

            if (testResult)
            {
                JOptionPane.showMessageDialog(this, Messages
                        .getMessage("CONFIGFRM.MSG.TEST.CONN.OK"), Messages
                        .getMessage("CONFIGFRM.MSGFRM.TITLE.OK"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
            else
            {
                JOptionPane.showMessageDialog(this, Messages
                        .getMessage("CONFIGFRM.MSG.TEST.CONN.ERR"), Messages
                        .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);
            }
        }
        finally
        {
            if (usarDialUp.isSelected())
            {
                try
                {
                    if (!Controller.hangup((String) dialUpConn.getSelectedItem()))
                    {
                        JOptionPane.showMessageDialog(this, Messages
                                        .getMessage("CONFIGFRM.MSG.TEST.CONN.DIAL.ERR"), Messages
                                        .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"),
                                JOptionPane.ERROR_MESSAGE);

                        return;
                    }
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(this, Messages
                            .getMessage("CONFIGFRM.MSG.TEST.CONN.DIAL.ERR")
                            + "\n" + e.getMessage(), Messages
                            .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);

                    return;
                }
            }
        }
    }

    /**
     * Hidden and shown together so each NTLM label always matches the visibility of its field; the
     * entered values are kept while hidden.
     */
    public void doCheckNTLM()
    {
        px_NTLMhost.setVisible(usarNTLMAuth.isSelected());
        lbl_NTLMhost.setVisible(usarNTLMAuth.isSelected());
        px_NTLMdomain.setVisible(usarNTLMAuth.isSelected());
        lbl_NTLMdomain.setVisible(usarNTLMAuth.isSelected());
    }

    /**
     * Lets callers open the dialog on the credentials tab instead of whichever tab was last
     * active.
     */
    public void selectUsuario()
    {
        pasta.setSelectedComponent(usuario);
    }

    /**
     * Returns false after showing one error message for the first broken rule: host without port,
     * port without host, a port that is not a whole number from 1 to 65535, or a proxy password
     * without a user. Leaving all proxy fields empty passes.
     */
    private boolean validaProxy()
    {
        if (px_host.getText() != null
                && !px_host.getText().trim().equals("")
                && (px_port.getText() == null || px_port.getText().trim()
                        .equals("")))
        {
            JOptionPane.showMessageDialog(this, Messages
                    .getMessage("CONFIGFRM.MSG.PROXY.HOST.NO.PORT"), Messages
                    .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);

            return false;
        }

        if (px_port.getText() != null
                && !px_port.getText().trim().equals("")
                && (px_host.getText() == null || px_host.getText().trim()
                        .equals("")))
        {
            JOptionPane.showMessageDialog(this, Messages
                    .getMessage("CONFIGFRM.MSG.PROXY.PORT.NO.HOST"), Messages
                    .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);

            return false;
        }

        // The field is trimmed for the emptiness check but not before parsing, so "8080 " with a
        // trailing space fails parseInt and is reported as an invalid port.
        if (px_port.getText() != null && !px_port.getText().trim().equals(""))
        {
            try
            {
                int port = Integer.parseInt(px_port.getText());

                // An out-of-range number is turned into a NumberFormatException so it shares the
                // invalid-port message; for example 0 or 70000 are both rejected.
                if (port < 1 || port > 65535)
                {
                    throw new NumberFormatException();
                }
            }
            catch (NumberFormatException nfE)
            {
                JOptionPane.showMessageDialog(this, Messages
                        .getMessage("CONFIGFRM.MSG.PROXY.INVALID.PORT"), Messages
                        .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);

                return false;
            }
        }

        // A user without a password is allowed; only a password with no user is rejected.
        if (px_senha.getText() != null
                && !px_senha.getText().trim().equals("")
                && (px_usuario.getText() == null || px_usuario.getText()
                        .trim().equals("")))
        {
            JOptionPane.showMessageDialog(this, Messages
                    .getMessage("CONFIGFRM.MSG.PROXY.PASS.NO.USER"), Messages
                    .getMessage("CONFIGFRM.MSGFRM.TITLE.ERR"), JOptionPane.ERROR_MESSAGE);

            return false;
        }

        return true;
    }
}
