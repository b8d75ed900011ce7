/*
 * Shows a modal dialog where the user types a new password twice. The Change button runs
 * doAlterar, which calls validaNovaSenha; the dialog hides itself and hands the typed text to the
 * owner frame's doChangePass only when every check passes. Validation stops at the first failure
 * and shows an error box. The checks are, in order: both fields blank, fields differing after
 * trimming, a new password equal to the Controller's current remote password, and no readable
 * remote user. Cancel just hides the dialog. On success the owner is cast to MainFrame.
 */
package com.torvoria.client.gui.simple;

import com.torvoria.client.controller.Controller;
import com.torvoria.client.gui.images.Image;
import com.torvoria.client.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class ChangePassDialog extends JDialog {

    /* Class Contants */
    private static final int COLUMN_SIZE = 8;
    private static final long serialVersionUID = 1L;

    /* Instance Attributes */
    private JPasswordField nova_senha;
    private JPasswordField redigitacao_nova_senha;
    /**
     * Kept so doAlterar can reach the owner frame after validation succeeds.
     */
    private Frame owner;

    /* Constructor */
    public ChangePassDialog(Frame owner) {
        // The true flag makes the dialog modal, so a caller that shows it blocks until doAlterar
        // or doCancelar hides it.
        super(owner, Messages.getMessage("CHANGEPASSFRM.TITLE"), true);
        this.nova_senha = new JPasswordField(COLUMN_SIZE);
        this.redigitacao_nova_senha = new JPasswordField(COLUMN_SIZE);
        this.owner = owner;
        JPanel fundo = (JPanel) this.getContentPane();
        fundo.setLayout(new BorderLayout());

        JPanel panel = new JPanel();

        // Shared by both password fields, so entering either one selects its current text and the
        // next typing replaces it.
        FocusAdapter focus = new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                ((JTextField) e.getSource()).selectAll();
            }//end public void focusGained(FocusEvent e)
        };//end FocusAdapter focus = new FocusAdapter() 

        // Labels go in the left column and fields in the right, added in matching order so each
        // label sits beside its field.
        Box trocaSenhaFull = Box.createHorizontalBox();
        Box trocaSenha1 = Box.createVerticalBox();
        Box trocaSenha2 = Box.createVerticalBox();

        trocaSenhaFull.setBorder(new EmptyBorder(10, 30, 10, 30));
        trocaSenhaFull.add(trocaSenha1);
        trocaSenhaFull.add(trocaSenha2);

        trocaSenha1.add(new JLabel(Messages.getMessage("CHANGEPASSFRM.LBL.NOVA.SENHA")));
        trocaSenha2.add(nova_senha);
        nova_senha.setText("");
        nova_senha.addFocusListener(focus);

        trocaSenha1.add(new JLabel(Messages.getMessage("CHANGEPASSFRM.LBL.RE.NOVA.SENHA")));
        trocaSenha2.add(redigitacao_nova_senha);
        redigitacao_nova_senha.setText("");
        redigitacao_nova_senha.addFocusListener(focus);

        panel.add(trocaSenhaFull);

        JPanel botoes = new JPanel();

        botoes.setLayout(new FlowLayout(FlowLayout.RIGHT));

        JButton btGravar = new JButton(Messages.getMessage("CHANGEPASSFRM.BT.CHANGE"),
                                        Image.getImage("acessar.png"));
        JButton btCancelar = new JButton(Messages.getMessage("CHANGEPASSFRM.BT.CANCEL"),
                                        Image.getImage("cancelar.png"));

        btGravar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doAlterar();
            }//end public void actionPerformed(ActionEvent e)
        });//end btGravar.addActionListener(new ActionListener()

        btCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCancelar();
            }//end public void actionPerformed(ActionEvent e)
        });//end btCancelar.addActionListener(new ActionListener()

        botoes.add(btGravar);
        botoes.add(btCancelar);

        fundo.add(panel, BorderLayout.CENTER);
        fundo.add(botoes, BorderLayout.SOUTH);

        Dimension d = this.getToolkit().getScreenSize();
        int width = 260;
        int height = 130;
        // Centers the fixed 260 by 130 window; on a 1920 by 1080 screen it lands at
        // x=(1920-260)/2=830, y=(1080-130)/2=475.
        this.setBounds((d.width - width) / 2, (d.height - height) / 2, width, height);
        this.setResizable(false);
    }//end public ChangePassDialog(Frame owner)

    /* Public Methods */
    public void doAlterar() {
        if (validaNovaSenha()) {
            // Hidden before notifying the owner, so the modal dialog releases its blocked caller
            // before the change is requested.
            setVisible(false);
            ((MainFrame) this.owner).doChangePass(nova_senha.getText());
        }//if (validaNovaSenha())
    }//end public void doAlterar()

    /**
     * Hides without clearing the fields, so showing the same instance again still displays the
     * text typed before.
     */
    public void doCancelar() {
        setVisible(false);
    }//end public void doCancelar()

    /**
     * Returns true only when all four checks pass in order; each failure shows its own error box
     * and returns false at once, so later checks never run.
     */
    public boolean validaNovaSenha() {
        /* validate if password is not empty */
        if ((nova_senha.getText() == null || nova_senha.getText().trim().equals("")) &&
            (redigitacao_nova_senha.getText() == null || redigitacao_nova_senha.getText().trim().equals(""))) {
            // Reached only when both fields are empty or whitespace; one filled and one blank
            // field falls through and fails the equality check below instead.
            JOptionPane.showMessageDialog(this,
                                        Messages.getMessage("CHANGEPASSFRM.MSG.NO.PASS"),
                                        Messages.getMessage("CHANGEPASSFRM.MSGFRM.TITLE.ERR"),
                                        JOptionPane.ERROR_MESSAGE);
            return false;
        }//end if both password fields are empty
        /* validate if password and retyped password are the same */
        if (!nova_senha.getText().trim().equals(redigitacao_nova_senha.getText().trim())) {
            // Leading and trailing spaces are ignored here, so " abc" and "abc " count as equal.
            JOptionPane.showMessageDialog(this,
                                    Messages.getMessage("CHANGEPASSFRM.MSG.PASS.NOT.EQUAL"),
                                    Messages.getMessage("CHANGEPASSFRM.MSGFRM.TITLE.ERR"),
                                    JOptionPane.ERROR_MESSAGE);
            return false;
        }//if (!nova_senha.getText().trim().equals(redigitacao_nova_senha.getText().trim())) 
        /* test if user did not try to use the same password */
        try {
            // Reusing the stored remote password is rejected; any exception while reading it is
            // reported as a configuration-file read error.
            if  (nova_senha.getText().trim().equals(Controller.getRemotePass())) {
                JOptionPane.showMessageDialog(this,
                                        Messages.getMessage("CHANGEPASSFRM.MSG.OLD.EQUALS.NEW"),
                                        Messages.getMessage("CHANGEPASSFRM.MSGFRM.TITLE.ERR"),
                                        JOptionPane.ERROR_MESSAGE);
                return false;
            }//end if  (nova_senha.getText().trim().equals(Controller.getRemotePass()))
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                                    Messages.getMessage("CHANGEPASSFRM.MSG.ERR.READING.CONF.FILE"),
                                    Messages.getMessage("CHANGEPASSFRM.MSGFRM.TITLE.ERR"),
                                    JOptionPane.ERROR_MESSAGE);
            return false;
        }//end catch (Exception e)
        // Looked up last; an exception, a null value or a blank value each rejects the change with
        // its own message.
        String remoteUser = null;
        try {
            remoteUser = Controller.getRemoteUser();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                                    Messages.getMessage("CHANGEPASSFRM.MSG.ERR.READING.CONF.FILE"),
                                    Messages.getMessage("CHANGEPASSFRM.MSGFRM.TITLE.ERR"),
                                    JOptionPane.ERROR_MESSAGE);
            return false;
        }//end catch (Exception e)
        if (remoteUser == null || remoteUser.trim().equals("")) {
            JOptionPane.showMessageDialog(this,
                                    Messages.getMessage("CHANGEPASSFRM.MSG.NO.REMOTE.USER"),
                                    Messages.getMessage("CHANGEPASSFRM.MSGFRM.TITLE.ERR"),
                                    JOptionPane.ERROR_MESSAGE);
            return false;

        }//end if (remoteUser == null || remoteUser.trim().equals(""))

        return true;

    }//end public boolean validaNovaSenha()

}//end public class ChangePassDialog extends JDialog
