/*
 * Holds the application's options as a JavaBean and reads and writes them as XML with java.beans
 * XMLDecoder and XMLEncoder. The field initializers are the defaults, isInitValues tests whether
 * the fields it lists still hold them, and the static createSettingData and saveSettingData load
 * and store a whole instance in one file. Persistence goes through the get/set pairs, so property
 * names come from the accessors rather than the fields: pItems is stored as processItems, and
 * renaming an accessor changes which saved values can be read back.
 */
package net.dallefen.diffupdater;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingData {

    /**
     * These initial values double as the defaults that isInitValues compares against, so changing
     * one means changing the matching check there too.
     */
    private String diffTarget = "file";
    private String dataKeyName = "";
    private int headerRowNumber = 0;
    private List<String> compareDataFiles1 = new ArrayList<>();
    private List<String> compareDataFiles2 = new ArrayList<>();
    private String outFolderPath = "";
    private boolean xlsSheetPart = false;
    private List<String> diffXlsxPaths = new ArrayList<>();
    private boolean activeDoc = true;
    private List<String> inddFilePaths = new ArrayList<>();
    private String findKomaKeyName = "";
    private String findKomaKeyRange = "doc";
    private String findKomaRule = "Group";
    private String findKomaRuleValue = "";
    /**
     * Each ProcessItem, with its nested RepItem and AddItem lists, is written into the same XML
     * through its own bean accessors.
     */
    private List<ProcessItem> pItems = new ArrayList<>();
    private List<String> linkFilePaths = new ArrayList<>();
    private String saveFolderPath = "";
    private boolean redRectOn = false;

    public SettingData() {
    }

    public String getDiffTarget() {
        return diffTarget;
    }

    public void setDiffTarget(String diffTarget) {
        this.diffTarget = diffTarget;
    }

    public String getDataKeyName() {
        return dataKeyName;
    }

    public void setDataKeyName(String dataKeyName) {
        this.dataKeyName = dataKeyName;
    }

    public int getHeaderRowNumber() {
        return headerRowNumber;
    }

    public void setHeaderRowNumber(int headerRowNumber) {
        this.headerRowNumber = headerRowNumber;
    }

    public List<String> getCompareDataFiles1() {
        return compareDataFiles1;
    }

    public void setCompareDataFiles1(List<String> compareDataFiles1) {
        this.compareDataFiles1 = compareDataFiles1;
    }

    public List<String> getCompareDataFiles2() {
        return compareDataFiles2;
    }

    public void setCompareDataFiles2(List<String> compareDataFiles2) {
        this.compareDataFiles2 = compareDataFiles2;
    }

    public String getOutFolderPath() {
        return outFolderPath;
    }

    public void setOutFolderPath(String outFolderPath) {
        this.outFolderPath = outFolderPath;
    }

    public boolean isXlsSheetPart() {
        return xlsSheetPart;
    }

    public void setXlsSheetPart(boolean xlsSheetPart) {
        this.xlsSheetPart = xlsSheetPart;
    }

    public List<String> getDiffXlsxPaths() {
        return diffXlsxPaths;
    }

    public void setDiffXlsxPaths(List<String> diffXlsxPaths) {
        this.diffXlsxPaths = diffXlsxPaths;
    }

    public boolean isActiveDoc() {
        return activeDoc;
    }

    public void setActiveDoc(boolean activeDoc) {
        this.activeDoc = activeDoc;
    }

    public List<String> getInddFilePaths() {
        return inddFilePaths;
    }

    public void setInddFilePaths(List<String> inddFilePaths) {
        this.inddFilePaths = inddFilePaths;
    }

    public String getFindKomaKeyName() {
        return findKomaKeyName;
    }

    public void setFindKomaKeyName(String findKomaKeyName) {
        // A null name is stored as "", so isInitValues can call equals on this field without a
        // null check.
        if (findKomaKeyName == null) {
            findKomaKeyName = "";
        }
        this.findKomaKeyName = findKomaKeyName;
    }

    public String getFindKomaKeyRange() {
        return findKomaKeyRange;
    }

    public void setFindKomaKeyRange(String findKomaKeyRange) {
        this.findKomaKeyRange = findKomaKeyRange;
    }

    public String getFindKomaRule() {
        return findKomaRule;
    }

    public void setFindKomaRule(String findKomaRule) {
        this.findKomaRule = findKomaRule;
    }

    public String getFindKomaRuleValue() {
        return findKomaRuleValue;
    }

    public void setFindKomaRuleValue(String findKomaRuleValue) {
        this.findKomaRuleValue = findKomaRuleValue;
    }

    public List<ProcessItem> getProcessItems() {
        return pItems;
    }

    public void setProcessItems(List<ProcessItem> pItems) {
        this.pItems = pItems;
    }

    public List<String> getLinkFilePaths() {
        return linkFilePaths;
    }

    public void setLinkFilePaths(List<String> linkFilePaths) {
        this.linkFilePaths = linkFilePaths;
    }

    public String getSaveFolderPath() {
        return saveFolderPath;
    }

    public void setSaveFolderPath(String saveFolderPath) {
        this.saveFolderPath = saveFolderPath;
    }

    public boolean isRedRectOn() {
        return redRectOn;
    }

    public void setRedRectOn(boolean redRectOn) {
        this.redRectOn = redRectOn;
    }

    /**
     * Returns true only while the listed fields keep the values from their initializers, e.g.
     * diffTarget "file", activeDoc true and findKomaRule "Group"; lists count as initial only when
     * empty. A string field set to null through its setter makes its equals call throw
     * NullPointerException; only findKomaKeyName is turned back into "" by its setter.
     */
    public boolean isInitValues() {
        return
                diffTarget.equals("file")
                && dataKeyName.equals("")
                && compareDataFiles1.isEmpty()
                && compareDataFiles2.isEmpty()
                && outFolderPath.equals("")
                && !xlsSheetPart
                && diffXlsxPaths.isEmpty()
                && activeDoc
                && inddFilePaths.isEmpty()
                && findKomaKeyName.equals("")
                && findKomaKeyRange.equals("doc")
                && findKomaRule.equals("Group")
                && findKomaRuleValue.equals("")
                && pItems.isEmpty()
                && linkFilePaths.isEmpty()
                && saveFolderPath.equals("")
                && !redRectOn;
    }

    /**
     * Decodes the first object in the file with SettingData's class loader so the bean classes
     * resolve; the null owner and exception listener keep XMLDecoder's defaults, where problems
     * inside the XML are reported on standard error and decoding continues. A root object of
     * another type throws ClassCastException, and try-with-resources closes the decoder in every
     * case.
     */
    public static SettingData createSettingData(File file) throws IOException {
        try (XMLDecoder d = new XMLDecoder(
                new BufferedInputStream(
                        new FileInputStream(file)), null, null, SettingData.class.getClassLoader())) {
            return (SettingData) d.readObject();
        }
    }

    /**
     * FileOutputStream truncates an existing file, and the XML is complete only after the encoder
     * is closed by try-with-resources. XMLEncoder writes only properties that differ from a
     * freshly constructed bean, so default values are left out of the file and come back from the
     * field initializers on load.
     */
    public static void saveSettingData(SettingData data, File file) throws IOException {
        try (XMLEncoder e = new XMLEncoder(
                new BufferedOutputStream(
                        new FileOutputStream(file)))) {
            e.writeObject(data);
        }
    }
}
