/*
 * Runs the standalone license-registration flow: it switches Swing to the Nimbus look and feel
 * when that is installed, then on the event dispatch thread asks AuthenticationImpl for the
 * current state using TRIAL_DAYS. The NEED_INSTALL and OK results end with a message; any other
 * result shows an AuthJDialog, and a non-null key entered there is passed to regist. Every path of
 * the event-thread task ends in System.exit(0).
 */
package net.dallefen.diffupdater;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.dallefen.auth.AuthJDialog;
import net.dallefen.auth.AuthenticationImpl;

public class Regist {

    /**
     * 試用日数
     */
    public final static int TRIAL_DAYS = 21;

    /**
     * アプリケーション略称
     */
    public final static String APP_PREFIX = "du-";

    public Regist() {
    }

    public static void main(String[] args) {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            // A look-and-feel failure is only logged; the default look and feel stays and the flow
            // goes on.
            Logger.getLogger(AuthJDialog.class.getName()).log(Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // 認証できるかチェック
                AuthenticationImpl auth = new AuthenticationImpl(App.class);
                AuthenticationImpl.Auth check = auth.check(Regist.TRIAL_DAYS, "InDesign2025");
                if (check == AuthenticationImpl.Auth.NEED_INSTALL) {
                    JOptionPane.showMessageDialog(null, "インストールをダブルクリックしてください", "ライセンス認証", JOptionPane.WARNING_MESSAGE);
                    System.exit(0);
                } else if (check == AuthenticationImpl.Auth.OK) {
                    JOptionPane.showMessageDialog(null, "既にライセンス認証済みです", "ライセンス認証", JOptionPane.INFORMATION_MESSAGE);
                    System.exit(0);
                }
                // フォームを表示
                AuthJDialog dlg = new AuthJDialog(null, true);
                try {
                    dlg.setId(auth.getId());
                    dlg.setTrialDays(Regist.TRIAL_DAYS, "LinkCube差分反映", auth.getId());
                    dlg.setVisible(true);
                    // 認証実行
                    String key = dlg.getKey();
                    if (key != null) {
                        auth.regist(key);
                    }
                } catch (SecurityException | BackingStoreException ex) {
                    JOptionPane.showMessageDialog(null, "ライセンス認証できませんでした。管理者として実行してください", "ライセンス認証", JOptionPane.WARNING_MESSAGE);
                } finally {
                    // Exit runs whether registration completed, the key was null or one of the
                    // caught exceptions occurred, so the program never stays open after the
                    // dialog.
                    System.exit(0);
                }
            }
        });
    }
}
