/*
 * Replacement for the licence dialog of the maker's licence library (net.dallefen.auth), which no
 * registry serves: the trial text, this machine's id and a field for the licence key.
 */
package net.dallefen.auth;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AuthJDialog extends JDialog {

    private final JLabel trialLabel = new JLabel();
    private final JTextField idField = new JTextField(30);
    private final JTextField keyField = new JTextField(30);
    private String key;

    public AuthJDialog(Frame parent, boolean modal) {
        super(parent, modal);
        idField.setEditable(false);
        JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        fields.add(trialLabel);
        fields.add(new JLabel("ID"));
        fields.add(idField);
        fields.add(new JLabel("認証キー"));
        fields.add(keyField);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            key = keyField.getText();
            dispose();
        });
        JButton cancel = new JButton("キャンセル");
        cancel.addActionListener(e -> {
            key = null;
            dispose();
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    public void setId(String id) {
        idField.setText(id);
    }

    public void setTrialDays(int days, String title, String id) {
        setTitle(title);
        trialLabel.setText(days + "日間の試用期間の後も使うには、ID を添えて認証キーをお求めください");
        setId(id);
        pack();
    }

    /**
     * The key entered, or null after Cancel.
     */
    public String getKey() {
        return key;
    }
}
