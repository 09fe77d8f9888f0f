/*
 * Modal dialog that lets the user pick names: column headers from a spreadsheet or from the first
 * line of another file, or layer or object names gathered through RefNames for an InDesign
 * version. Callers construct it, call one setInitValue to fill the list and set its selection
 * mode, may call setSelectedNames to preselect, then show it and read getSelectedNames after it
 * closes. OK stores the current selection and disposes, Cancel clears it, and a double-click acts
 * as OK. Every close saves window state through App.SESSION_STORAGE.
 */
package net.dallefen.diffupdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import net.dallefen.dtp.JsxScriptException;

/**
 * 名前リストと選択肢を持つダイアログ
 *
 *
 */
public class NameListJDialog extends javax.swing.JDialog {

    /**
     * Creates new form NameListForm
     */
    public NameListJDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // initComponents builds the JList with its own default model; replacing it here is what
        // makes the DefaultListModel casts in setInitValue and setSelectedNames work.
        jListNames.setModel(new DefaultListModel<String>());
    }

    /**
     * Creates new form NameListForm
     */
    public NameListJDialog(javax.swing.JDialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Same setup as the Frame-owned constructor, for a dialog owner.
        jListNames.setModel(new DefaultListModel<String>());
    }

    private List<String> getItemNames(File file, int headerRowNumber) throws IOException {
        //Excelファイルはヘッダー行、それ以外は1行目を読み込み
        String nm = file.getName().toLowerCase();
        // The name is lower-cased first, so ".XLSX" also counts as Excel. Only Excel files use
        // headerRowNumber; any other extension goes to TableReader.readFirstLine, which ignores
        // the row number.
        if (nm.endsWith(".xls") || nm.endsWith(".xlsx") || nm.endsWith(".xlsm")) {
            return XlsUtil.getHeaderList(file, headerRowNumber);
        } else {
            return TableReader.readFirstLine(file);
        }
    }

    /**
     * インスタンスを生成したときにこのメソッドで初期化します。
     *
     * @param file
     * @param headerRowNumber
     * @throws IOException
     */
    void setInitValue(File file, int headerRowNumber) throws IOException {
        // Header selection allows several items, overriding the single mode set in initComponents.
        // Clearing selectedNames first means a dialog reused after OK or Cancel starts empty.
        jListNames.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        selectedNames.clear();

        List<String> itemNames = getItemNames(file, headerRowNumber);
        DefaultListModel<String> model = (DefaultListModel<String>) jListNames.getModel();

        // The model is emptied before filling, so a second setInitValue call replaces the list
        // instead of appending to it.
        model.removeAllElements();
        for (String name : itemNames) {
            model.addElement(name);
        }
    }

    /**
     * インスタンスを生成したときにこのメソッドで初期化します。
     *
     * @param indesignVersion
     * @param layerNames trueならレイヤ名 falseならオブジェクト名
     * @throws IOException
     * @throws JsxScriptException
     */
    void setInitValue(String indesignVersion, boolean layerNames) throws IOException, JsxScriptException {
        // Layer or object names allow only one choice; jButtonOKActionPerformed reads this mode to
        // word its warning.
        jListNames.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectedNames.clear();

        RefNames refNms = new RefNames(indesignVersion);
        List<String> nameList = refNms.getNameList(layerNames);
        DefaultListModel<String> model = (DefaultListModel<String>) jListNames.getModel();

        model.removeAllElements();
        for (String name : nameList) {
            model.addElement(name);
        }
    }

    /**
     * 読み込んだファイルから取得した名前リストで選択された名称を返します。
     *
     * @return
     */
    public List<String> getSelectedNames() {
        // Returns the live list, not a copy. After Cancel it is empty and after OK it holds the
        // selected values in list order. If the window is closed another way, it keeps whatever
        // setInitValue or setSelectedNames left in it.
        return selectedNames;
    }

    /**
     * 選択される名前リストに項目名を設定します。
     *
     * @param selectedNames
     */
    public void setSelectedNames(List<String> selectedNames) {
        // Must run after setInitValue, which clears selectedNames and fills the model that the
        // index search below reads. Names not in the model are still stored but not highlighted.
        // The argument must not be the list returned by getSelectedNames, because clear() would
        // empty it before addAll.
        this.selectedNames.clear();
        this.selectedNames.addAll(selectedNames);

        // 選択項目のインデックスを調べる
        List<Integer> idxs = new ArrayList<Integer>();
        DefaultListModel<String> model = (DefaultListModel<String>) jListNames.getModel();
        // Indices are gathered in model order, so the highlight follows the list, not the order of
        // the argument.
        for (int i = 0; i < model.size(); i++) {
            if (selectedNames.contains(model.get(i))) {
                idxs.add(i);
            }
        }
        // 選択項目を設定
        int[] numArray = idxs.stream().mapToInt(k -> k).toArray();
        jListNames.setSelectedIndices(numArray);
    }

    /**
     * 選択される名前リストに項目名を設定します。
     *
     * @param selectedNames
     */
    public void setSelectedNames(String selectedNames) {
        // Splitting with limit -1 keeps trailing empty entries, so "A,B," gives [A, B, ""].
        // Entries are not trimmed, so "A, B" looks up " B", which does not match "B".
        setSelectedNames(Arrays.asList(selectedNames.split(",", -1)));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jListNames = new javax.swing.JList();
        jButtonCancel = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();

        // DISPOSE_ON_CLOSE makes closing fire windowClosed, the same event that dispose() raises
        // from OK and Cancel, so formWindowClosed runs on every exit path.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("net/dallefen/diffupdater/resources/NameListJDialog"); // NOI18N
        setTitle(bundle.getString("Form.title")); // NOI18N
        setName("NameListForm"); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Each setInitValue overrides this mode.
        jListNames.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jListNames.setName("jListNames"); // NOI18N
        jListNames.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListNamesMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jListNames);

        jButtonCancel.setText(bundle.getString("jButtonCancel.text")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jButtonOK.setText(bundle.getString("jButtonOK.text")); // NOI18N
        jButtonOK.setName("jButtonOK"); // NOI18N
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 345, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );
        // Gives OK and Cancel the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jButtonCancel, jButtonOK});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCancel)
                    .addComponent(jButtonOK))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // An empty selection keeps the dialog open with a warning worded for single or multiple
        // mode. Otherwise the selected values replace selectedNames and the dialog closes.
        List<String> valuesList = jListNames.getSelectedValuesList();
        if (valuesList.isEmpty()) {
            if (jListNames.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION) {
                JOptionPane.showMessageDialog(this,
                        "名前一覧から１つ選択してください",
                        getTitle(), JOptionPane.WARNING_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this,
                        "項目名を１つ以上選択してください",
                        getTitle(), JOptionPane.WARNING_MESSAGE);
            }
        } else {
            selectedNames = valuesList;
            dispose();
        }
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        selectedNames.clear();
        dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed

    private void jListNamesMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jListNamesMouseClicked
        // A double-click acts as OK, and its first click has already selected the row under the
        // pointer. Passing null is fine because the OK handler never reads the event.
        if (evt.getClickCount() == 2) {
            jButtonOKActionPerformed(null);
        }
    }//GEN-LAST:event_jListNamesMouseClicked

    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        try {
            // A failure to save session state is logged and does not stop the close.
            App.SESSION_STORAGE.save(this);
        } catch (IOException ex) {
            Logger.getLogger(NameListJDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_formWindowClosed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Stand-alone launcher for viewing the form. It applies Nimbus when installed and
            // shows the dialog with an empty list, since no setInitValue is called; closing the
            // window exits the process.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(NameListJDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(NameListJDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(NameListJDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            Logger.getLogger(NameListJDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                NameListJDialog dialog = new NameListJDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    /**
     * Raw JList type; the models set in the constructors hold Strings.
     */
    private javax.swing.JList jListNames;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
    private List<String> selectedNames = new ArrayList<String>(); // 選択された項目名
}
