/*
 * Entry point that chooses between a Swing window and command-line modes. It first sets the log4j2
 * context factory property and tries the system look and feel, ignoring any failure. With no
 * arguments it builds MainJFrame on the event dispatch thread, runs LaunchChecker against it, then
 * restores saved UI state and shows it. With arguments it runs Install, Regist or Unregist for the
 * matching option, or, given exactly three arguments, checks launch with no frame and passes them
 * to DiffUpdater.main.
 */
package net.dallefen.diffupdater;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.dallefen.dtp.JsxScriptException;

import org.jdesktop.application.SessionStorage;

public class App {
    
    /**
     * Shared store that show uses to restore saved component state.
     */
    static final SessionStorage SESSION_STORAGE = new SessionStorage("LinkCube","DiffUpdater");

    /**
     * UIコンポーネントの状態を、シリアライズされたストレージから復帰して表示します。
     * @param root 表示するコンポーネント
     */
    public static void show(final Component root) {
        try {
            // A restore failure is only logged, so the component is still shown with its default
            // state.
            SESSION_STORAGE.restore(root);
        } catch (IOException ex) {
            Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
        }
        root.setVisible(true);
    }

    static final String LATEST_INDESIGN_VERSION = "InDesign2025";

    public static void main(final String args[]) {
        
        // log4j2 に SimpleLoggerContextFactory を使わせる
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        
        try {
            // 一応、OSのルック＆フィールを使う
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException 
                | InstantiationException 
                | IllegalAccessException 
                | UnsupportedLookAndFeelException ex) {
            // 無視
        }
        
        if (args.length == 0) {
            // The frame is created, checked and shown on the event dispatch thread, as Swing
            // requires.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final var mainFrame = new MainJFrame();
                    
                    // 起動チェック
                    new LaunchChecker().check(mainFrame);
                    
                    // State is restored after the launch check and just before the frame becomes
                    // visible.
                    App.show(mainFrame);
                    
                }
            });
            
        } else {
        
            
            // 引数あり
            String arg0 = args[0].toLowerCase();
            // Options are matched on the lowercased argument, so "-INSTALL" selects the same
            // branch as "-install".
            if (arg0.equals("-install")) {
                Install.main(new String[0]);
            } else if (arg0.equals("-regist")) {
                Regist.main(new String[0]);
            } else if (arg0.equals("-unregist")) {
                Unregist.main(new String[0]);
            } else {
                // Any other first argument needs exactly three arguments in total; with two, for
                // example, only the invalid-argument message is printed.
                if (args.length == 3) {
                    // 起動チェック
                    new LaunchChecker().check(null);
                    
                    try {
                        DiffUpdater.main(args);
                    } catch (JsxScriptException | IOException ex) {
                        // Script and I/O failures are printed as a message instead of being
                        // thrown, so main still returns normally.
                        System.out.println(ex.getMessage());
                    }
                } else {
                    System.out.println( "DiffUpdaterの引数が無効です");
                }
            }
        }
    }
  
}
