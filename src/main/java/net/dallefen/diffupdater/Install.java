/*
 * Registers the application through AuthenticationImpl and reports the outcome in a dialog: true
 * from install means a new install, false means it was already installed, and a SecurityException
 * or BackingStoreException asks the user to run as administrator. The finally block ends the
 * process on every path.
 */
package net.dallefen.diffupdater;

import java.util.prefs.BackingStoreException;

import javax.swing.JOptionPane;

import net.dallefen.auth.AuthenticationImpl;

public class Install {

    public static void main(String[] args) {
        AuthenticationImpl auth = new AuthenticationImpl(App.class);
        try {
            if (auth.install("du-")) {
                JOptionPane.showMessageDialog(null, "インストールが正常に終了しました", "インストール", JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, "既にインストール済みです", "インストール", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (SecurityException | BackingStoreException ex) {
            JOptionPane.showMessageDialog(null, "インストールできませんでした。管理者として実行してください", "インストール", JOptionPane.WARNING_MESSAGE);
        } finally {
            System.exit(0);
        }
    }
}
