/*
 * Standalone entry point that removes the licence key stored for App's package and reports the
 * outcome in a message dialog, then ends the process.
 */
package net.dallefen.diffupdater;

import java.util.prefs.BackingStoreException;

import javax.swing.JOptionPane;

import net.dallefen.auth.AuthenticationImpl;

public class Unregist {

    public static void main(String[] args) {
        AuthenticationImpl auth = new AuthenticationImpl(App.class);
        try {
            // A false result means no key was stored, so there was nothing to remove.
            if (auth.unregist()) {
                JOptionPane.showMessageDialog(null, "ライセンス認証を解除しました", "ライセンス認証解除", JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, "ライセンス認証されていません", "ライセンス認証解除", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (SecurityException | BackingStoreException ex) {
            JOptionPane.showMessageDialog(null, "ライセンス認証を解除できませんでした。管理者として実行してください", "ライセンス認証解除", JOptionPane.WARNING_MESSAGE);
        } finally {
            // Exiting in finally ends the JVM on every path, including after the dialog, whose
            // Swing threads can otherwise keep the process alive.
            System.exit(0);
        }
    }
}
