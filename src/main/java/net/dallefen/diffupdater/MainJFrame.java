/*
 * Builds the main window: a common settings strip sits above two tabs. One tab compares old and
 * new data files into a diff workbook, and the other applies diff workbooks through DiffUpdater.
 * Two methods keep the widgets and the SettingData and Environment objects in step. setSettingData
 * pushes a SettingData into the widgets, and updateSettingData pulls widget values back before
 * each save or run. Both objects are read from files under the user's home folder at start-up and
 * written back when the window closes. makeDiff is static and needs only a SettingData, so it runs
 * without any widgets.
 */
package net.dallefen.diffupdater;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.dallefen.dtp.JsxScriptException;

/**
 * 差分作成と差分反映を行うメイン画面
 */
public class MainJFrame extends javax.swing.JFrame {

    /**
     * 環境と前回の設定を保存するフォルダ（ユーザーのホームフォルダ下）
     */
    private static final String SETTING_FOLDER = ".DiffUpdater";
    /**
     * These are file names inside SETTING_FOLDER, joined to it by settingFile; both files are read
     * at start-up and written on close.
     */
    private static final String ENV_FILE = "Environment.xml";
    private static final String SETTING_FILE = "SettingData.xml";

    /**
     * コンボボックスの並び順に対応する SettingData の値
     */
    private static final String[] KEY_RANGES = {"doc", "page"};
    /**
     * Position i here must match entry i of the comma list in the matching bundle items string,
     * because the combo index is the only link between the two. The same holds for KEY_RANGES. The
     * "Layer" entry also sets the flag passed to NameListJDialog.setInitValue.
     */
    private static final String[] RULES = {"Group", "Layer", "Object"};

    /**
     * Supplies every label, button text, combo item list and tab title. Keys are built as a
     * component name plus suffixes such as ".text", so each new widget key needs a matching bundle
     * entry.
     */
    private final java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("net/dallefen/diffupdater/resources/MainJFrame"); // NOI18N
    /**
     * Final and assigned only after initComponents. chooseFiles reads and updates its selected
     * folder, so the last folder used carries over to the next chooser and, through
     * formWindowClosing, to the next session.
     */
    private final Environment env;
    /**
     * Replaced whole by setSettingData when a settings file is opened, and filled from the widgets
     * by updateSettingData.
     */
    private SettingData settingData;

    /**
     * Creates new form MainJFrame
     */
    public MainJFrame() {
        // Must run first, because it creates every widget that the following lines and
        // setSettingData write to.
        initComponents();
        env = loadEnv();
        jTextFieldInDesignVer.setText(env.getInDesignVer());
        jTextFieldTextOverflowPath.setText(env.getTextOverflowPath());
        // Besides showing the values, this installs a DefaultListModel in every list through
        // setValues. getValues, addFiles and removeSelected cast to that model, so they depend on
        // this call having been made.
        setSettingData(loadSettingData());
    }

    /**
     * ユーザーの環境設定を読み込みます。ファイルがなければ初期値の環境を返します。
     */
    static Environment loadEnv() {
        File file = settingFile(ENV_FILE);
        try {
            // A missing file is not an error; control falls through to the default Environment.
            if (file.exists()) {
                return Environment.create(file);
            }
        } catch (IOException ex) {
            // An IOException while reading is logged and also ends in the default below, so a
            // broken environment file does not stop start-up.
            Logger.getLogger(MainJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new Environment();
    }

    /**
     * 前回の設定を読み込みます。ファイルがなければ初期値の設定を返します。
     */
    static SettingData loadSettingData() {
        // Uses the same fallback as loadEnv: no file, or an IOException while reading, gives a
        // fresh SettingData.
        File file = settingFile(SETTING_FILE);
        try {
            if (file.exists()) {
                return SettingData.createSettingData(file);
            }
        } catch (IOException ex) {
            Logger.getLogger(MainJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new SettingData();
    }

    private static File settingFile(String name) {
        // Resolves to <home>/.DiffUpdater/<name>, for example ~/.DiffUpdater/SettingData.xml. The
        // folder itself is created only in formWindowClosing.
        return new File(new File(System.getProperty("user.home"), SETTING_FOLDER), name);
    }

    /**
     * 比較データファイル群から差分エクセルファイルを作成します。
     *
     * @param sd 設定データ
     * @return 利用者に表示するメッセージ
     * @throws IOException データファイルの読み書きに失敗した場合
     */
    static String makeDiff(SettingData sd) throws IOException {
        // Checks run from cheapest to costliest, and each one returns a message instead of
        // throwing, so the caller shows the text as it is. Only read or write failures escape as
        // exceptions.
        if (sd.getDataKeyName().equals("")) {
            return "キー項目名を入力してください";
        }
        // Both sides need at least one file; one empty side stops here even when the other side is
        // filled.
        if (sd.getCompareDataFiles1().isEmpty() || sd.getCompareDataFiles2().isEmpty()) {
            return "旧データと新データのファイルを指定してください";
        }
        // Old and new paths are checked together, and the first missing one is named in the
        // message.
        List<String> paths = new ArrayList<>(sd.getCompareDataFiles1());
        paths.addAll(sd.getCompareDataFiles2());
        for (String path : paths) {
            if (!new File(path).isFile()) {
                return "ファイルが見つかりません\n" + path;
            }
        }
        File outFolder = new File(sd.getOutFolderPath());
        if (!outFolder.isDirectory()) {
            return "出力フォルダが見つかりません\n" + sd.getOutFolderPath();
        }
        // Composite keys are split on commas with no trimming. "ID,Code" gives ["ID", "Code"],
        // while "ID, Code" gives a second key " Code" with a leading space.
        String[] keyNames = sd.getDataKeyName().split(",");
        // All old files are merged into one list before DiffMaker.removeNullKey drops rows without
        // key values; the new side is handled the same way on the next line.
        List<Map<String, String>> list1 = DiffMaker.removeNullKey(readDataFiles(sd.getCompareDataFiles1(), sd.getHeaderRowNumber()), keyNames);
        List<Map<String, String>> list2 = DiffMaker.removeNullKey(readDataFiles(sd.getCompareDataFiles2(), sd.getHeaderRowNumber()), keyNames);
        // Only both sides empty is rejected here; with one side empty, processing still goes on to
        // the duplicate check and the comparison.
        if (list1.isEmpty() && list2.isEmpty()) {
            return "キー項目の値があるデータがありません\n" + sd.getDataKeyName();
        }
        // Duplicates from both sides are gathered into one list. Any duplicate blocks the diff and
        // is written to キー重複.xlsx in the output folder instead.
        List<Map<String, String>> duplicates = new ArrayList<>(DiffMaker.checkDuplicate(list1, keyNames));
        duplicates.addAll(DiffMaker.checkDuplicate(list2, keyNames));
        if (!duplicates.isEmpty()) {
            File dupFile = XlsUtil.toXls(duplicates, new File(outFolder, "キー重複.xlsx"), true);
            return "キー項目の値が重複しています\n" + dupFile.getPath();
        }
        // Reached only when checkDuplicate reported nothing on either side.
        List<Map<String, String>> changedList = DiffMaker.createChangedList(list1, list2, keyNames);
        if (changedList.isEmpty()) {
            return "差分はありません";
        }
        // The third argument is the inverse of the sheet-part checkbox, whereas the duplicate
        // workbook above always passes true.
        File diffFile = XlsUtil.toXls(changedList, new File(outFolder, "差分.xlsx"), !sd.isXlsSheetPart());
        return "差分ファイルを作成しました\n" + diffFile.getPath();
    }

    /**
     * Excelファイルはヘッダー行から、それ以外はタブ区切り(csvはカンマ区切り)テキストとして読み込み、1つのリストにします。
     */
    private static List<Map<String, String>> readDataFiles(List<String> paths, int headerRowNumber) throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            // Lower-casing makes the extension test case-insensitive, so DATA.XLSX is read as a
            // workbook. Any other extension, or none at all, goes to TxtUtil.
            String nm = file.getName().toLowerCase();
            if (nm.endsWith(".xls") || nm.endsWith(".xlsx") || nm.endsWith(".xlsm")) {
                // headerRowNumber applies only to workbooks; TxtUtil reads text files without it.
                list.addAll(XlsUtil.toList(file, headerRowNumber));
            } else {
                list.addAll(TxtUtil.toList(file));
            }
        }
        return list;
    }

    /**
     * 設定データを画面に表示します。
     */
    private void setSettingData(SettingData sd) {
        // The object is kept by reference, so later updateSettingData calls write into this same
        // instance.
        settingData = sd;
        setValues(jListCompareDataFiles1, sd.getCompareDataFiles1());
        setValues(jListCompareDataFiles2, sd.getCompareDataFiles2());
        // XlsUtil reads the header row 1-based; 0 is the initial value of SettingData.
        jSpinnerHeaderRowNumber.setValue(Math.max(1, sd.getHeaderRowNumber()));
        jTextFieldDataKeyName.setText(sd.getDataKeyName());
        jTextFieldOutFolderPath.setText(sd.getOutFolderPath());
        jCheckBoxXlsSheetPart.setSelected(sd.isXlsSheetPart());
        setValues(jListDiffXlsxPaths, sd.getDiffXlsxPaths());
        jRadioButtonActiveDoc.setSelected(sd.isActiveDoc());
        // Both radio buttons are set explicitly; within their ButtonGroup, selecting one deselects
        // the other.
        jRadioButtonInddFiles.setSelected(!sd.isActiveDoc());
        setValues(jListInddFilePaths, sd.getInddFilePaths());
        jTextFieldFindKomaKeyName.setText(sd.getFindKomaKeyName());
        // Stored strings are mapped back to combo positions by their index in KEY_RANGES and
        // RULES; for example, "page" selects position 1.
        jComboBoxFindKomaKeyRange.setSelectedIndex(Arrays.asList(KEY_RANGES).indexOf(sd.getFindKomaKeyRange()));
        jComboBoxFindKomaRule.setSelectedIndex(Arrays.asList(RULES).indexOf(sd.getFindKomaRule()));
        jTextFieldFindKomaRuleValue.setText(sd.getFindKomaRuleValue());
        setValues(jListProcessItems, sd.getProcessItems());
        setValues(jListLinkFilePaths, sd.getLinkFilePaths());
        jTextFieldSaveFolderPath.setText(sd.getSaveFolderPath());
        jCheckBoxRedRectOn.setSelected(sd.isRedRectOn());
    }

    /**
     * 画面の入力内容を設定データと環境に反映します。diffTarget は読み込んだ値のままです。
     */
    private void updateSettingData() {
        // Environment fields are pulled here as well, so every save, run and close also picks up
        // the InDesign version and overflow path fields.
        env.setInDesignVer(jTextFieldInDesignVer.getText());
        env.setTextOverflowPath(jTextFieldTextOverflowPath.getText());
        settingData.setCompareDataFiles1(getValues(jListCompareDataFiles1));
        settingData.setCompareDataFiles2(getValues(jListCompareDataFiles2));
        // The spinner model was built with Integer values and a minimum of 1, so the cast holds
        // and the stored header row is at least 1.
        settingData.setHeaderRowNumber((Integer) jSpinnerHeaderRowNumber.getValue());
        settingData.setDataKeyName(jTextFieldDataKeyName.getText());
        settingData.setOutFolderPath(jTextFieldOutFolderPath.getText());
        settingData.setXlsSheetPart(jCheckBoxXlsSheetPart.isSelected());
        settingData.setDiffXlsxPaths(getValues(jListDiffXlsxPaths));
        settingData.setActiveDoc(jRadioButtonActiveDoc.isSelected());
        settingData.setInddFilePaths(getValues(jListInddFilePaths));
        settingData.setFindKomaKeyName(jTextFieldFindKomaKeyName.getText());
        // This is the reverse of setSettingData: range position 1 stores "page", and rule position
        // 2 stores "Object".
        settingData.setFindKomaKeyRange(KEY_RANGES[jComboBoxFindKomaKeyRange.getSelectedIndex()]);
        settingData.setFindKomaRule(RULES[jComboBoxFindKomaRule.getSelectedIndex()]);
        settingData.setFindKomaRuleValue(jTextFieldFindKomaRuleValue.getText());
        settingData.setProcessItems(getValues(jListProcessItems));
        settingData.setLinkFilePaths(getValues(jListLinkFilePaths));
        settingData.setSaveFolderPath(jTextFieldSaveFolderPath.getText());
        settingData.setRedRectOn(jCheckBoxRedRectOn.isSelected());
    }

    private static <T> void setValues(JList<T> list, List<T> values) {
        // A new model replaces the old one, so earlier entries and any selection are discarded
        // rather than merged.
        DefaultListModel<T> model = new DefaultListModel<>();
        model.addAll(values);
        list.setModel(model);
    }

    private static <T> List<T> getValues(JList<T> list) {
        // Copies the model's entries, in order, into a new list. The cast holds only for lists
        // that setValues has already given a DefaultListModel.
        return Collections.list(((DefaultListModel<T>) list.getModel()).elements());
    }

    /**
     * selectedDataPath のフォルダでファイル選択を開き、選んだフォルダを覚えます。
     *
     * @param mode JFileChooser.FILES_ONLY または DIRECTORIES_ONLY
     * @param save 保存用ならtrue
     * @param extensions 選べるファイルの拡張子（なければすべて）
     * @return 選んだファイル（キャンセルなら空）
     */
    private File[] chooseFiles(int mode, boolean save, String... extensions) {
        JFileChooser chooser = new JFileChooser(env.getSelectedDataPath());
        chooser.setFileSelectionMode(mode);
        // Multiple selection is on only when opening plain files; save dialogs and folder choices
        // return exactly one entry.
        chooser.setMultiSelectionEnabled(!save && mode == JFileChooser.FILES_ONLY);
        if (extensions.length > 0) {
            chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", extensions), extensions));
        }
        int ret = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        // Cancel, or closing the chooser, gives an empty array, so the callers' for-loops simply
        // do nothing.
        if (ret != JFileChooser.APPROVE_OPTION) {
            return new File[0];
        }
        File[] files = chooser.isMultiSelectionEnabled() ? chooser.getSelectedFiles() : new File[]{chooser.getSelectedFile()};
        // The parent of the first choice becomes the next start folder. When a folder was chosen,
        // this is the folder's parent, not the folder itself.
        env.setSelectedDataPath(files[0].getParent());
        return files;
    }

    private void addFiles(JList<String> list, String... extensions) {
        // New paths are appended at the end, with no check for entries already in the list.
        DefaultListModel<String> model = (DefaultListModel<String>) list.getModel();
        for (File file : chooseFiles(JFileChooser.FILES_ONLY, false, extensions)) {
            model.addElement(file.getPath());
        }
    }

    private static <T> void removeSelected(JList<T> list) {
        DefaultListModel<T> model = (DefaultListModel<T>) list.getModel();
        // Removal is by value through removeElement, which takes out the first equal entry; with
        // the same path listed twice, the earlier copy is removed.
        for (T value : list.getSelectedValuesList()) {
            model.removeElement(value);
        }
    }

    private void choosePath(JTextField field, int mode, String... extensions) {
        // In FILES_ONLY mode multiple selection is on, so if several files are picked the field
        // ends up with the last one. Cancel leaves the field unchanged.
        for (File file : chooseFiles(mode, false, extensions)) {
            field.setText(file.getPath());
        }
    }

    /**
     * 名前一覧ダイアログを現在の入力値を選択した状態で表示し、選ばれた名前をカンマ区切りで入力欄に戻します。
     */
    private void showNameList(NameListJDialog dlg, JTextField field) {
        dlg.setSelectedNames(field.getText());
        App.show(dlg);
        List<String> names = dlg.getSelectedNames();
        // An empty selection leaves the field as it was, so closing the dialog without choosing
        // does not clear the field.
        if (!names.isEmpty()) {
            field.setText(String.join(",", names));
        }
    }

    /**
     * 最初のファイルの項目名を名前一覧ダイアログに表示し、選ばれた名前を入力欄に戻します。
     */
    private void chooseItemNames(List<String> files, String noFileMessage, int headerRowNumber, JTextField field) {
        if (files.isEmpty()) {
            showMessage(noFileMessage, JOptionPane.WARNING_MESSAGE);
            return;
        }
        NameListJDialog dlg = new NameListJDialog(this, true);
        try {
            // Only the first file of the list is read for column names, and headerRowNumber says
            // which row holds them.
            dlg.setInitValue(new File(files.get(0)), headerRowNumber);
        } catch (IOException | RuntimeException ex) {
            showMessage("項目名を読み込めませんでした\n" + ex.getMessage(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        showNameList(dlg, field);
    }

    private void showMessage(String message, int messageType) {
        JOptionPane.showMessageDialog(this, message, getTitle(), messageType);
    }

    /**
     * 処理項目を編集ダイアログで編集します。
     *
     * @return 編集した処理項目（キャンセルならnull）
     */
    private ProcessItem editProcessItem(ProcessItem item) {
        ProcessItemJDialog dlg = new ProcessItemJDialog(this, true);
        dlg.setProcessItem(item);
        App.show(dlg);
        // Returns null when the dialog was cancelled or closed; callers use this to skip the
        // change.
        return dlg.getProcessItem();
    }

    /**
     * ラベル、入力部品、ボタンを1行としてパネルに追加します。
     */
    static void addRow(JPanel panel, String label, Component field, Component... buttons) {
        GridBagConstraints c = new GridBagConstraints();
        // Each call adds exactly three components: a label, the field and a button panel that may
        // be empty. The component count divided by three is therefore the next row index: after
        // two rows there are 6 components, so the new row goes to gridy 2. Adding any other
        // component to the panel would shift this count.
        c.gridy = panel.getComponentCount() / 3;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        // Only the field column takes extra width and stretches horizontally; the label and
        // buttons keep their preferred sizes.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, c);
        // The buttons are stacked in a single column, one per grid row.
        JPanel buttonPanel = new JPanel(new GridLayout(0, 1, 2, 2));
        for (Component button : buttons) {
            buttonPanel.add(button);
        }
        c.gridx = 2;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        panel.add(buttonPanel, c);
    }

    private static JScrollPane scroll(JList<?> list) {
        // Three visible rows sets the list's preferred height inside its scroll pane.
        list.setVisibleRowCount(3);
        return new JScrollPane(list);
    }

    /**
     * 文字列をリソースバンドルの「キー.text」から取り、キーを名前にしたボタンを作ります。
     */
    static javax.swing.JButton button(java.util.ResourceBundle bundle, String key, java.awt.event.ActionListener listener) {
        // The key doubles as the component name. The bundle therefore needs a key + ".text" entry
        // for every button, or getString throws MissingResourceException.
        javax.swing.JButton button = new javax.swing.JButton(bundle.getString(key + ".text"));
        button.setName(key);
        button.addActionListener(listener);
        return button;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        jTextFieldInDesignVer = new JTextField();
        jTextFieldTextOverflowPath = new JTextField();
        jListCompareDataFiles1 = new JList<>();
        jListCompareDataFiles2 = new JList<>();
        // Starts at 1, with a minimum of 1, no maximum and a step of 1.
        jSpinnerHeaderRowNumber = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(1, 1, null, 1));
        jTextFieldDataKeyName = new JTextField();
        jTextFieldOutFolderPath = new JTextField();
        jCheckBoxXlsSheetPart = new javax.swing.JCheckBox(bundle.getString("jCheckBoxXlsSheetPart.text"));
        jListDiffXlsxPaths = new JList<>();
        jRadioButtonActiveDoc = new javax.swing.JRadioButton(bundle.getString("jRadioButtonActiveDoc.text"));
        jRadioButtonInddFiles = new javax.swing.JRadioButton(bundle.getString("jRadioButtonInddFiles.text"));
        // Grouping the two radio buttons makes them mutually exclusive.
        javax.swing.ButtonGroup docGroup = new javax.swing.ButtonGroup();
        docGroup.add(jRadioButtonActiveDoc);
        docGroup.add(jRadioButtonInddFiles);
        jListInddFilePaths = new JList<>();
        jTextFieldFindKomaKeyName = new JTextField();
        // The items come from comma-separated bundle strings. Their order must match KEY_RANGES
        // and RULES, because only the selected index is converted.
        jComboBoxFindKomaKeyRange = new javax.swing.JComboBox<>(bundle.getString("jComboBoxFindKomaKeyRange.items").split(","));
        jComboBoxFindKomaRule = new javax.swing.JComboBox<>(bundle.getString("jComboBoxFindKomaRule.items").split(","));
        jTextFieldFindKomaRuleValue = new JTextField();
        jListProcessItems = new JList<>();
        jListLinkFilePaths = new JList<>();
        jTextFieldSaveFolderPath = new JTextField();
        jCheckBoxRedRectOn = new javax.swing.JCheckBox(bundle.getString("jCheckBoxRedRectOn.text"));

        // EXIT_ON_CLOSE ends the program only after the windowClosing listener below has run, so
        // formWindowClosing gets to save first.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle(bundle.getString("Form.title")); // NOI18N
        setName("MainForm"); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        JPanel jPanelCommon = new JPanel(new GridBagLayout());
        JPanel settingButtons = new JPanel(new GridLayout(1, 0, 4, 0));
        settingButtons.add(button(bundle, "jButtonOpenSetting", this::jButtonOpenSettingActionPerformed));
        settingButtons.add(button(bundle, "jButtonSaveSetting", this::jButtonSaveSettingActionPerformed));
        // The rows of this common strip sit above the tabs and apply to both of them.
        addRow(jPanelCommon, bundle.getString("jLabelSetting.text"), settingButtons);
        addRow(jPanelCommon, bundle.getString("jLabelInDesignVer.text"), jTextFieldInDesignVer);
        addRow(jPanelCommon, bundle.getString("jLabelTextOverflowPath.text"), jTextFieldTextOverflowPath,
                button(bundle, "jButtonTextOverflowPath", this::jButtonTextOverflowPathActionPerformed));

        JPanel jPanelMakeDiff = new JPanel(new GridBagLayout());
        jPanelMakeDiff.setName("jPanelMakeDiff"); // NOI18N
        addRow(jPanelMakeDiff, bundle.getString("jLabelCompareDataFiles1.text"), scroll(jListCompareDataFiles1),
                button(bundle, "jButtonAddCompareDataFiles1", this::jButtonAddCompareDataFiles1ActionPerformed),
                button(bundle, "jButtonRemoveCompareDataFiles1", this::jButtonRemoveCompareDataFiles1ActionPerformed));
        addRow(jPanelMakeDiff, bundle.getString("jLabelCompareDataFiles2.text"), scroll(jListCompareDataFiles2),
                button(bundle, "jButtonAddCompareDataFiles2", this::jButtonAddCompareDataFiles2ActionPerformed),
                button(bundle, "jButtonRemoveCompareDataFiles2", this::jButtonRemoveCompareDataFiles2ActionPerformed));
        addRow(jPanelMakeDiff, bundle.getString("jLabelHeaderRowNumber.text"), jSpinnerHeaderRowNumber);
        addRow(jPanelMakeDiff, bundle.getString("jLabelDataKeyName.text"), jTextFieldDataKeyName,
                button(bundle, "jButtonDataKeyName", this::jButtonDataKeyNameActionPerformed));
        addRow(jPanelMakeDiff, bundle.getString("jLabelOutFolderPath.text"), jTextFieldOutFolderPath,
                button(bundle, "jButtonOutFolderPath", this::jButtonOutFolderPathActionPerformed));
        // The empty label keeps the three-component row pattern that addRow relies on.
        addRow(jPanelMakeDiff, "", jCheckBoxXlsSheetPart, button(bundle, "jButtonMakeDiff", this::jButtonMakeDiffActionPerformed));

        JPanel jPanelApplyDiff = new JPanel(new GridBagLayout());
        jPanelApplyDiff.setName("jPanelApplyDiff"); // NOI18N
        addRow(jPanelApplyDiff, bundle.getString("jLabelDiffXlsxPaths.text"), scroll(jListDiffXlsxPaths),
                button(bundle, "jButtonAddDiffXlsxPaths", this::jButtonAddDiffXlsxPathsActionPerformed),
                button(bundle, "jButtonRemoveDiffXlsxPaths", this::jButtonRemoveDiffXlsxPathsActionPerformed));
        JPanel docPanel = new JPanel(new GridLayout(1, 0));
        docPanel.add(jRadioButtonActiveDoc);
        docPanel.add(jRadioButtonInddFiles);
        addRow(jPanelApplyDiff, bundle.getString("jLabelTargetDoc.text"), docPanel);
        addRow(jPanelApplyDiff, bundle.getString("jLabelInddFilePaths.text"), scroll(jListInddFilePaths),
                button(bundle, "jButtonAddInddFilePaths", this::jButtonAddInddFilePathsActionPerformed),
                button(bundle, "jButtonRemoveInddFilePaths", this::jButtonRemoveInddFilePathsActionPerformed));
        addRow(jPanelApplyDiff, bundle.getString("jLabelFindKomaKeyName.text"), jTextFieldFindKomaKeyName,
                button(bundle, "jButtonFindKomaKeyName", this::jButtonFindKomaKeyNameActionPerformed));
        addRow(jPanelApplyDiff, bundle.getString("jLabelFindKomaKeyRange.text"), jComboBoxFindKomaKeyRange);
        JPanel rulePanel = new JPanel(new GridLayout(1, 0, 4, 0));
        rulePanel.add(jComboBoxFindKomaRule);
        rulePanel.add(jTextFieldFindKomaRuleValue);
        addRow(jPanelApplyDiff, bundle.getString("jLabelFindKomaRule.text"), rulePanel,
                button(bundle, "jButtonFindKomaRuleValue", this::jButtonFindKomaRuleValueActionPerformed));
        addRow(jPanelApplyDiff, bundle.getString("jLabelProcessItems.text"), scroll(jListProcessItems),
                button(bundle, "jButtonAddProcessItem", this::jButtonAddProcessItemActionPerformed),
                button(bundle, "jButtonEditProcessItem", this::jButtonEditProcessItemActionPerformed),
                button(bundle, "jButtonRemoveProcessItem", this::jButtonRemoveProcessItemActionPerformed));
        addRow(jPanelApplyDiff, bundle.getString("jLabelLinkFilePaths.text"), scroll(jListLinkFilePaths),
                button(bundle, "jButtonAddLinkFilePaths", this::jButtonAddLinkFilePathsActionPerformed),
                button(bundle, "jButtonRemoveLinkFilePaths", this::jButtonRemoveLinkFilePathsActionPerformed));
        addRow(jPanelApplyDiff, bundle.getString("jLabelSaveFolderPath.text"), jTextFieldSaveFolderPath,
                button(bundle, "jButtonSaveFolderPath", this::jButtonSaveFolderPathActionPerformed));
        addRow(jPanelApplyDiff, "", jCheckBoxRedRectOn, button(bundle, "jButtonRunDiff", this::jButtonRunDiffActionPerformed));

        javax.swing.JTabbedPane jTabbedPane = new javax.swing.JTabbedPane();
        // The panel names set above form the bundle keys of the tab titles, for example
        // jPanelMakeDiff.TabConstraints.tabTitle.
        for (JPanel tab : new JPanel[]{jPanelMakeDiff, jPanelApplyDiff}) {
            // each tab's rows stand at its top
            JPanel top = new JPanel(new java.awt.BorderLayout());
            top.add(tab, java.awt.BorderLayout.NORTH);
            jTabbedPane.addTab(bundle.getString(tab.getName() + ".TabConstraints.tabTitle"), top);
        }
        getContentPane().add(jPanelCommon, java.awt.BorderLayout.NORTH);
        getContentPane().add(jTabbedPane, java.awt.BorderLayout.CENTER);

        pack();
    }

    private void jButtonOpenSettingActionPerformed(java.awt.event.ActionEvent evt) {
        // A failed read shows a warning and leaves the current settings unchanged.
        for (File file : chooseFiles(JFileChooser.FILES_ONLY, false, "xml")) {
            try {
                setSettingData(SettingData.createSettingData(file));
            } catch (IOException | RuntimeException ex) {
                showMessage("設定ファイルを読み込めませんでした\n" + ex.getMessage(), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private void jButtonSaveSettingActionPerformed(java.awt.event.ActionEvent evt) {
        // Widget values are copied in first, so the saved file matches what is on screen.
        updateSettingData();
        for (File file : chooseFiles(JFileChooser.FILES_ONLY, true, "xml")) {
            // Adds .xml only when it is missing, ignoring case: "setting" becomes setting.xml,
            // while "a.XML" is kept as it is.
            if (!file.getName().toLowerCase().endsWith(".xml")) {
                file = new File(file.getPath() + ".xml");
            }
            try {
                SettingData.saveSettingData(settingData, file);
            } catch (IOException ex) {
                showMessage("設定ファイルを保存できませんでした\n" + ex.getMessage(), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private void jButtonTextOverflowPathActionPerformed(java.awt.event.ActionEvent evt) {
        choosePath(jTextFieldTextOverflowPath, JFileChooser.FILES_ONLY);
    }

    private void jButtonAddCompareDataFiles1ActionPerformed(java.awt.event.ActionEvent evt) {
        addFiles(jListCompareDataFiles1, "xls", "xlsx", "xlsm", "csv", "tsv", "txt");
    }

    private void jButtonRemoveCompareDataFiles1ActionPerformed(java.awt.event.ActionEvent evt) {
        removeSelected(jListCompareDataFiles1);
    }

    private void jButtonAddCompareDataFiles2ActionPerformed(java.awt.event.ActionEvent evt) {
        addFiles(jListCompareDataFiles2, "xls", "xlsx", "xlsm", "csv", "tsv", "txt");
    }

    private void jButtonRemoveCompareDataFiles2ActionPerformed(java.awt.event.ActionEvent evt) {
        removeSelected(jListCompareDataFiles2);
    }

    private void jButtonDataKeyNameActionPerformed(java.awt.event.ActionEvent evt) {
        // Column names come from the first old-data file, using the header row currently in the
        // spinner rather than the saved value.
        chooseItemNames(getValues(jListCompareDataFiles1), "旧データのファイルを指定してください",
                (Integer) jSpinnerHeaderRowNumber.getValue(), jTextFieldDataKeyName);
    }

    private void jButtonOutFolderPathActionPerformed(java.awt.event.ActionEvent evt) {
        choosePath(jTextFieldOutFolderPath, JFileChooser.DIRECTORIES_ONLY);
    }

    private void jButtonMakeDiffActionPerformed(java.awt.event.ActionEvent evt) {
        // Settings are refreshed from the widgets before makeDiff validates them.
        updateSettingData();
        try {
            showMessage(makeDiff(settingData), JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException | RuntimeException ex) {
            showMessage("データファイルを読み込めませんでした\n" + ex.getMessage(), JOptionPane.WARNING_MESSAGE);
        }
    }

    private void jButtonAddDiffXlsxPathsActionPerformed(java.awt.event.ActionEvent evt) {
        addFiles(jListDiffXlsxPaths, "xlsx");
    }

    private void jButtonRemoveDiffXlsxPathsActionPerformed(java.awt.event.ActionEvent evt) {
        removeSelected(jListDiffXlsxPaths);
    }

    private void jButtonAddInddFilePathsActionPerformed(java.awt.event.ActionEvent evt) {
        addFiles(jListInddFilePaths, "indd");
    }

    private void jButtonRemoveInddFilePathsActionPerformed(java.awt.event.ActionEvent evt) {
        removeSelected(jListInddFilePaths);
    }

    private void jButtonFindKomaKeyNameActionPerformed(java.awt.event.ActionEvent evt) {
        // Diff workbooks are read with header row 1, whatever the spinner shows.
        chooseItemNames(getValues(jListDiffXlsxPaths), "差分ファイルを指定してください", 1, jTextFieldFindKomaKeyName);
    }

    private void jButtonFindKomaRuleValueActionPerformed(java.awt.event.ActionEvent evt) {
        NameListJDialog dlg = new NameListJDialog(this, true);
        try {
            // The flag is true only when the rule combo is at the Layer position. On an exception,
            // a warning is shown and the field is left untouched.
            dlg.setInitValue(jTextFieldInDesignVer.getText(), RULES[jComboBoxFindKomaRule.getSelectedIndex()].equals("Layer"));
        } catch (IOException | JsxScriptException ex) {
            showMessage(ex.getMessage(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        showNameList(dlg, jTextFieldFindKomaRuleValue);
    }

    private void jButtonAddProcessItemActionPerformed(java.awt.event.ActionEvent evt) {
        // A fresh ProcessItem is appended only when the dialog returns one, that is, when OK was
        // pressed.
        ProcessItem item = editProcessItem(new ProcessItem());
        if (item != null) {
            ((DefaultListModel<ProcessItem>) jListProcessItems.getModel()).addElement(item);
        }
    }

    private void jButtonEditProcessItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Only the first selected item is edited, and nothing happens when no item is selected.
        int idx = jListProcessItems.getSelectedIndex();
        if (idx == -1) {
            return;
        }
        DefaultListModel<ProcessItem> model = (DefaultListModel<ProcessItem>) jListProcessItems.getModel();
        // The dialog works on the result of copy(), and the list entry is replaced only when OK
        // returns an item, so Cancel leaves the stored entry as it was.
        ProcessItem item = editProcessItem(model.get(idx).copy());
        if (item != null) {
            model.set(idx, item);
        }
    }

    private void jButtonRemoveProcessItemActionPerformed(java.awt.event.ActionEvent evt) {
        removeSelected(jListProcessItems);
    }

    private void jButtonAddLinkFilePathsActionPerformed(java.awt.event.ActionEvent evt) {
        // There is no extension filter here, so files of any type can be added.
        addFiles(jListLinkFilePaths);
    }

    private void jButtonRemoveLinkFilePathsActionPerformed(java.awt.event.ActionEvent evt) {
        removeSelected(jListLinkFilePaths);
    }

    private void jButtonSaveFolderPathActionPerformed(java.awt.event.ActionEvent evt) {
        choosePath(jTextFieldSaveFolderPath, JFileChooser.DIRECTORIES_ONLY);
    }

    private void jButtonRunDiffActionPerformed(java.awt.event.ActionEvent evt) {
        // Checks run in order: at least one diff file, every listed file existing, then a find key
        // name. The first failure shows a warning and returns.
        updateSettingData();
        List<String> diffFiles = settingData.getDiffXlsxPaths();
        if (diffFiles.isEmpty()) {
            showMessage("差分ファイルを指定してください", JOptionPane.WARNING_MESSAGE);
            return;
        }
        for (String path : diffFiles) {
            if (!new File(path).isFile()) {
                showMessage("差分ファイルが見つかりません\n" + path, JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        if (settingData.getFindKomaKeyName().equals("")) {
            showMessage("キー項目名を入力してください", JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            // A new DiffUpdater is built from the current environment for each run, and a true
            // result is reported as warnings.
            if (new DiffUpdater(env.getInDesignVer(), env.getTextOverflowPath()).doRun(settingData)) {
                // The warning path is derived from the folder of the first diff file: for
                // /work/diff.xlsx, the message names /work/差分反映_警告.xlsx.
                File errFile = new File(new File(diffFiles.get(0)).getParentFile(), "差分反映_警告.xlsx");
                showMessage("警告があります\n" + errFile.getPath(), JOptionPane.WARNING_MESSAGE);
            } else {
                showMessage("差分反映が終了しました", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException | JsxScriptException ex) {
            showMessage(ex.getMessage(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * 環境と設定を保存し、画面の状態を保存します。この後プログラムは終了します。
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        updateSettingData();
        try {
            // Creates the settings folder on first close, so both saves below have a place to
            // write.
            settingFile(ENV_FILE).getParentFile().mkdirs();
            Environment.save(env, settingFile(ENV_FILE));
            SettingData.saveSettingData(settingData, settingFile(SETTING_FILE));
            // Window state is saved after the two files. Because all steps share one try, an
            // IOException in any step skips the steps after it and is only logged.
            App.SESSION_STORAGE.save(this);
        } catch (IOException ex) {
            Logger.getLogger(MainJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Variables declaration
    private javax.swing.JCheckBox jCheckBoxRedRectOn;
    private javax.swing.JCheckBox jCheckBoxXlsSheetPart;
    private javax.swing.JComboBox<String> jComboBoxFindKomaKeyRange;
    private javax.swing.JComboBox<String> jComboBoxFindKomaRule;
    private JList<String> jListCompareDataFiles1;
    private JList<String> jListCompareDataFiles2;
    private JList<String> jListDiffXlsxPaths;
    private JList<String> jListInddFilePaths;
    private JList<String> jListLinkFilePaths;
    /**
     * Holds ProcessItem objects directly, and the default renderer shows each one through its
     * toString.
     */
    private JList<ProcessItem> jListProcessItems;
    private javax.swing.JRadioButton jRadioButtonActiveDoc;
    private javax.swing.JRadioButton jRadioButtonInddFiles;
    private javax.swing.JSpinner jSpinnerHeaderRowNumber;
    private JTextField jTextFieldDataKeyName;
    private JTextField jTextFieldFindKomaKeyName;
    private JTextField jTextFieldFindKomaRuleValue;
    private JTextField jTextFieldInDesignVer;
    private JTextField jTextFieldOutFolderPath;
    private JTextField jTextFieldSaveFolderPath;
    private JTextField jTextFieldTextOverflowPath;
    // End of variables declaration
}
