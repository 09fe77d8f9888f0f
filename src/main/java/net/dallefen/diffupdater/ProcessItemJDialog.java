/*
 * Edits one ProcessItem in a dialog: four Replace combos, two checkboxes and two tables, one for
 * find/replace rows and one for add rows with condition columns. setProcessItem loads an item into
 * the widgets. OK writes every widget back into that same object and exposes it through
 * getProcessItem, while Cancel or closing leaves the result null. Every close also saves the
 * window state through App.SESSION_STORAGE.
 */
package net.dallefen.diffupdater;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import net.dallefen.diffupdater.ProcessItem.AddItem;
import net.dallefen.diffupdater.ProcessItem.RepItem;
import net.dallefen.diffupdater.ProcessItem.Replace;

/**
 * 処理項目（ProcessItem）を編集するダイアログ
 */
public class ProcessItemJDialog extends javax.swing.JDialog {

    /**
     * DiffUpdater.createDataService が条件として解釈するテキスト
     */
    private static final String[] CONDS = {"を含む", "で始まる", "で終わる", "正規表現マッチ", "を含まない", "で始まらない", "で終わらない", "と等しい", "と等しくない"};
    /**
     * Connector choices for an add row. The first entry of this array and of CONDS is the default
     * for a row added with the Add button.
     */
    private static final String[] COND_CONS = {"なし", "かつ", "または"};

    private final java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("net/dallefen/diffupdater/resources/ProcessItemJDialog"); // NOI18N
    private ProcessItem processItem; // 編集中の処理項目
    /**
     * Stays null until OK is pressed, so a cancelled or closed dialog reports null.
     */
    private ProcessItem result; // OKで確定した処理項目

    /**
     * Creates new form ProcessItemJDialog
     */
    public ProcessItemJDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * 編集する処理項目を表示します。OKを押すとこの処理項目に入力内容が書き込まれます。
     */
    void setProcessItem(ProcessItem item) {
        // Kept by reference: OK writes straight into this object, so the caller must pass an item
        // it is ready to have modified.
        processItem = item;
        // Resetting the result makes getProcessItem return null unless OK follows.
        result = null;
        jTextFieldItemName.setText(item.getItemName());
        // setSelectedItem picks the equal constant among the Replace.values() shown in each combo.
        jComboBoxNumberRep.setSelectedItem(item.getNumberRep());
        jComboBoxKanaRep.setSelectedItem(item.getKanaRep());
        jComboBoxLetterRep.setSelectedItem(item.getLetterRep());
        jComboBoxSymbolRep.setSelectedItem(item.getSymbolRep());
        jCheckBoxNumComma.setSelected(item.isNumComma());
        jCheckBoxEmptyImageFrameRemove.setSelected(item.isEmptyImageFrameRemove());
        // Rows are appended without clearing the tables, so each dialog instance expects a single
        // call; MainJFrame creates a new dialog for every edit.
        for (RepItem repItem : item.getRepList()) {
            repModel.addRow(new Object[]{repItem.getFind(), repItem.getReplace(), repItem.isRegex()});
        }
        for (AddItem addItem : item.getAddList()) {
            addModel.addRow(new Object[]{addItem.getItemName(), addItem.getItemValue(), addItem.getCond(),
                addItem.getCondCon(), addItem.getPreAdd(), addItem.getSufAdd()});
        }
    }

    /**
     * @return 編集した処理項目（キャンセルした場合はnull）
     */
    ProcessItem getProcessItem() {
        return result;
    }

    private static String text(Object value) {
        // Empty cells can arrive as null, and mapping them to "" keeps nulls out of the item's
        // string fields.
        return value == null ? "" : value.toString();
    }

    private static void removeSelectedRows(JTable table, DefaultTableModel model) {
        // An open editor is cancelled first, so it cannot write its value back into a row that is
        // about to be removed or shifted.
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        int[] rows = table.getSelectedRows();
        // Selected rows are removed from the last one backwards, so the earlier indices stay
        // valid: for rows [1, 3], row 3 goes first, then row 1.
        for (int i = rows.length - 1; 0 <= i; i--) {
            model.removeRow(rows[i]);
        }
    }

    private static void stopEditing(JTable table) {
        if (table.isEditing()) {
            // Commits text still being typed in a cell into the model, so that OK reads it.
            table.getCellEditor().stopCellEditing();
        }
    }

    private DefaultTableModel tableModel(String key, Class<?>... columnClasses) {
        // Column names come from a comma-separated bundle string. columnClasses needs one entry
        // per name, or getColumnClass throws ArrayIndexOutOfBoundsException for the extra columns.
        return new DefaultTableModel(bundle.getString(key).split(","), 0) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Declaring Boolean for a column makes JTable show and edit that column as a
                // checkbox.
                return columnClasses[columnIndex];
            }
        };
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        jTextFieldItemName = new javax.swing.JTextField(30);
        jComboBoxNumberRep = new JComboBox<>(Replace.values());
        jComboBoxKanaRep = new JComboBox<>(Replace.values());
        jComboBoxLetterRep = new JComboBox<>(Replace.values());
        jComboBoxSymbolRep = new JComboBox<>(Replace.values());
        jCheckBoxNumComma = new javax.swing.JCheckBox(bundle.getString("jCheckBoxNumComma.text"));
        jCheckBoxEmptyImageFrameRemove = new javax.swing.JCheckBox(bundle.getString("jCheckBoxEmptyImageFrameRemove.text"));
        // The columns are find text, replacement text and the regex flag, the last shown as a
        // checkbox.
        repModel = tableModel("jTableRepList.columns", String.class, String.class, Boolean.class);
        jTableRepList = new JTable(repModel);
        addModel = tableModel("jTableAddList.columns", String.class, String.class, String.class, String.class, String.class, String.class);
        jTableAddList = new JTable(addModel);
        // Columns 2 and 3 are edited by choosing from fixed combos, so a new choice is always a
        // CONDS or COND_CONS text.
        jTableAddList.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<>(CONDS)));
        jTableAddList.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox<>(COND_CONS)));
        jTableRepList.setPreferredScrollableViewportSize(new java.awt.Dimension(500, 80));
        jTableAddList.setPreferredScrollableViewportSize(new java.awt.Dimension(500, 80));

        // The title-bar close disposes the dialog, which fires windowClosed and leaves result
        // null.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("Form.title")); // NOI18N
        setName("ProcessItemForm"); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        JPanel panel = new JPanel(new java.awt.GridBagLayout());
        MainJFrame.addRow(panel, bundle.getString("jLabelItemName.text"), jTextFieldItemName);
        MainJFrame.addRow(panel, bundle.getString("jLabelNumberRep.text"), jComboBoxNumberRep);
        MainJFrame.addRow(panel, bundle.getString("jLabelKanaRep.text"), jComboBoxKanaRep);
        MainJFrame.addRow(panel, bundle.getString("jLabelLetterRep.text"), jComboBoxLetterRep);
        MainJFrame.addRow(panel, bundle.getString("jLabelSymbolRep.text"), jComboBoxSymbolRep);
        MainJFrame.addRow(panel, "", jCheckBoxNumComma);
        MainJFrame.addRow(panel, "", jCheckBoxEmptyImageFrameRemove);
        // New find/replace rows start empty with regex off; new add rows start with the first
        // condition and the first connector.
        MainJFrame.addRow(panel, bundle.getString("jLabelRepList.text"), new JScrollPane(jTableRepList),
                MainJFrame.button(bundle, "jButtonAddRep", evt -> repModel.addRow(new Object[]{"", "", false})),
                MainJFrame.button(bundle, "jButtonRemoveRep", evt -> removeSelectedRows(jTableRepList, repModel)));
        MainJFrame.addRow(panel, bundle.getString("jLabelAddList.text"), new JScrollPane(jTableAddList),
                MainJFrame.button(bundle, "jButtonAddAdd", evt -> addModel.addRow(new Object[]{"", "", CONDS[0], COND_CONS[0], "", ""})),
                MainJFrame.button(bundle, "jButtonRemoveAdd", evt -> removeSelectedRows(jTableAddList, addModel)));
        JPanel buttons = new JPanel();
        buttons.add(MainJFrame.button(bundle, "jButtonOK", this::jButtonOKActionPerformed));
        buttons.add(MainJFrame.button(bundle, "jButtonCancel", this::jButtonCancelActionPerformed));
        getContentPane().add(panel, java.awt.BorderLayout.CENTER);
        getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);

        pack();
    }

    /**
     * 入力内容を処理項目に書き込んで閉じます。
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
        // Editors are stopped before the models are read, so a cell still being edited counts.
        stopEditing(jTableRepList);
        stopEditing(jTableAddList);
        processItem.setItemName(jTextFieldItemName.getText());
        processItem.setNumberRep((Replace) jComboBoxNumberRep.getSelectedItem());
        processItem.setKanaRep((Replace) jComboBoxKanaRep.getSelectedItem());
        processItem.setLetterRep((Replace) jComboBoxLetterRep.getSelectedItem());
        processItem.setSymbolRep((Replace) jComboBoxSymbolRep.getSelectedItem());
        processItem.setNumComma(jCheckBoxNumComma.isSelected());
        processItem.setEmptyImageFrameRemove(jCheckBoxEmptyImageFrameRemove.isSelected());
        List<RepItem> repList = new ArrayList<>();
        for (int i = 0; i < repModel.getRowCount(); i++) {
            RepItem repItem = new RepItem();
            repItem.setFind(text(repModel.getValueAt(i, 0)));
            repItem.setReplace(text(repModel.getValueAt(i, 1)));
            // Boolean.TRUE.equals treats null, or any value that is not Boolean.TRUE, as false.
            repItem.setRegex(Boolean.TRUE.equals(repModel.getValueAt(i, 2)));
            repList.add(repItem);
        }
        processItem.setRepList(repList);
        List<AddItem> addList = new ArrayList<>();
        for (int i = 0; i < addModel.getRowCount(); i++) {
            AddItem addItem = new AddItem();
            addItem.setItemName(text(addModel.getValueAt(i, 0)));
            addItem.setItemValue(text(addModel.getValueAt(i, 1)));
            addItem.setCond(text(addModel.getValueAt(i, 2)));
            addItem.setCondCon(text(addModel.getValueAt(i, 3)));
            addItem.setPreAdd(text(addModel.getValueAt(i, 4)));
            addItem.setSufAdd(text(addModel.getValueAt(i, 5)));
            addList.add(addItem);
        }
        processItem.setAddList(addList);
        // Setting result before dispose lets getProcessItem return the item once the dialog has
        // closed.
        result = processItem;
        dispose();
    }

    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
        // Cancel keeps result null, and nothing is written into processItem.
        result = null;
        dispose();
    }

    private void formWindowClosed(java.awt.event.WindowEvent evt) {
        try {
            // Runs after every close, whether by OK, Cancel or the title bar, since each of these
            // disposes the dialog.
            App.SESSION_STORAGE.save(this);
        } catch (java.io.IOException ex) {
            java.util.logging.Logger.getLogger(ProcessItemJDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
    }

    // Variables declaration
    private javax.swing.JCheckBox jCheckBoxEmptyImageFrameRemove;
    private javax.swing.JCheckBox jCheckBoxNumComma;
    private JComboBox<Replace> jComboBoxKanaRep;
    private JComboBox<Replace> jComboBoxLetterRep;
    private JComboBox<Replace> jComboBoxNumberRep;
    private JComboBox<Replace> jComboBoxSymbolRep;
    private JTable jTableAddList;
    private JTable jTableRepList;
    private javax.swing.JTextField jTextFieldItemName;
    /**
     * Backing models of the two tables; OK reads rows from these models, not from the JTable
     * views.
     */
    private DefaultTableModel addModel;
    private DefaultTableModel repModel;
    // End of variables declaration
}
