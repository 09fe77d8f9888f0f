/*
 * Gates start-up on the license state that AuthenticationImpl reports. check shows a warning and
 * exits the process when the state is NG or NEED_INSTALL, or when the check throws
 * SecurityException. For any other state it returns normally and start-up continues.
 */
package net.dallefen.diffupdater;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.dallefen.auth.AuthenticationImpl;

/**
 * 有効期限チェックを行う
 */
public class LaunchChecker {

    public void check(JFrame frame) {
        // frame may be null; the dialogs then have an empty title and no owner window.
        String title = "";
        if (frame != null) {
            title = frame.getTitle();
        }
        AuthenticationImpl auth = new AuthenticationImpl(this.getClass());
        try {
            // The 21 matches the trial length quoted in the NG message below.
            AuthenticationImpl.Auth check = auth.check(21, "InDesign2025");
            if (check == AuthenticationImpl.Auth.NG) {
                JOptionPane.showMessageDialog(frame,
                        "ご利用頂きありがとうございます。\n21日間の試用期間が終了したか、認証キーが正しくありません。\n引き続きご利用頂くには、ライセンス認証をダブルクリックしてください。",
                        title, JOptionPane.WARNING_MESSAGE);
                System.exit(0);
                
            } else if (check == AuthenticationImpl.Auth.NEED_INSTALL) {
                JOptionPane.showMessageDialog(frame,
                        "インストールをダブルクリックしてください",
                        title, JOptionPane.WARNING_MESSAGE);
                System.exit(0);
            }
        } catch (SecurityException ex) {
            JOptionPane.showMessageDialog(frame,
                    "インストールをダブルクリックしてください",
                    title, JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        }
    }
}
