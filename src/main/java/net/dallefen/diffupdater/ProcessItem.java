/*
 * Holds one named set of text-processing options as a mutable bean: a Replace mode for each of
 * four character classes (numbers, kana, letters, symbols), an ordered list of find/replace rules,
 * a number-comma flag, a list of AddItem entries and an empty-image-frame flag. Getters hand out
 * the live lists and setters store the given list reference, so edits through either side are
 * shared; copy() is the way to get an independent instance. The public no-argument constructors
 * and get/set pairs on the outer and both nested classes let java.beans XMLEncoder and XMLDecoder
 * persist these objects inside SettingData.
 */
package net.dallefen.diffupdater;

import java.util.ArrayList;
import java.util.List;

public class ProcessItem {

    /**
     * Three modes per character class; each Replace field below starts at 置換しない. XMLEncoder writes
     * enum constants by name, so renaming a constant means settings saved earlier no longer match
     * it.
     */
    public static enum Replace {
        置換しない,
        半角に置換する,
        全角に置換する
    }

    private String itemName = "";
    private Replace numberRep = Replace.置換しない;
    private Replace kanaRep = Replace.置換しない;
    private Replace letterRep = Replace.置換しない;
    private Replace symbolRep = Replace.置換しない;
    /**
     * Find/replace rules in the order they were added; copy() keeps that order.
     */
    private List<RepItem> repList = new ArrayList<>();
    private boolean numComma;
    private List<AddItem> addList = new ArrayList<>();
    private boolean emptyImageFrameRemove = false;

    public ProcessItem() {
    }

    public Replace getKanaRep() {
        return kanaRep;
    }

    public void setKanaRep(Replace kanaRep) {
        this.kanaRep = kanaRep;
    }

    public Replace getLetterRep() {
        return letterRep;
    }

    public void setLetterRep(Replace letterRep) {
        this.letterRep = letterRep;
    }

    public Replace getNumberRep() {
        return numberRep;
    }

    public void setNumberRep(Replace numberRep) {
        this.numberRep = numberRep;
    }

    public Replace getSymbolRep() {
        return symbolRep;
    }

    public void setSymbolRep(Replace symbolRep) {
        this.symbolRep = symbolRep;
    }

    public boolean isNumComma() {
        return numComma;
    }

    public void setNumComma(boolean numComma) {
        this.numComma = numComma;
    }

    public List<AddItem> getAddList() {
        return addList;
    }

    public void setAddList(List<AddItem> addList) {
        this.addList = addList;
    }

    public boolean isEmptyImageFrameRemove() {
        return emptyImageFrameRemove;
    }

    public void setEmptyImageFrameRemove(boolean emptyImageFrameRemove) {
        this.emptyImageFrameRemove = emptyImageFrameRemove;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public List<RepItem> getRepList() {
        return repList;
    }

    public void setRepList(List<RepItem> repList) {
        this.repList = repList;
    }

    /**
     * The string form is just the item name, so a component that renders items through toString
     * shows that name, and an unnamed item shows as an empty string.
     */
    @Override
    public String toString() {
        return getItemName();
    }

    /**
     * Builds a deep copy: Replace values and strings are immutable and shared, while both lists
     * are rebuilt with per-element copies, so editing a rule or an added item on the copy leaves
     * this instance untouched. A null repList or addList makes the loops throw
     * NullPointerException.
     */
    public ProcessItem copy() {
        ProcessItem pi = new ProcessItem();
        pi.setItemName(itemName);
        pi.setNumberRep(numberRep);
        pi.setKanaRep(kanaRep);
        pi.setLetterRep(letterRep);
        pi.setSymbolRep(symbolRep);
        List<RepItem> repCopyList = new ArrayList<>();
        for (RepItem repItem : repList) {
            repCopyList.add(repItem.copy());
        }
        pi.setRepList(repCopyList);
        pi.setNumComma(numComma);
        List<AddItem> addCopyList = new ArrayList<>();
        for (AddItem addItem : addList) {
            addCopyList.add(addItem.copy());
        }
        pi.setAddList(addCopyList);
        pi.setEmptyImageFrameRemove(emptyImageFrameRemove);
        return pi;
    }

    /**
     * A find string, a replacement string and a regex flag kept as plain data with no validation;
     * the strings start null and the flag false, and copy() duplicates them field by field.
     */
    public static class RepItem {

        private String find;
        private String replace;
        private boolean regex;

        public RepItem() {
        }

        public String getFind() {
            return find;
        }

        public void setFind(String find) {
            this.find = find;
        }

        public boolean isRegex() {
            return regex;
        }

        public void setRegex(boolean regex) {
            this.regex = regex;
        }

        public String getReplace() {
            return replace;
        }

        public void setReplace(String replace) {
            this.replace = replace;
        }

        public RepItem copy() {
            RepItem repItem = new RepItem();
            repItem.setFind(find);
            repItem.setReplace(replace);
            repItem.setRegex(regex);
            return repItem;
        }

    }

    /**
     * Six string fields with no defaults, so each is null until set; since strings are immutable,
     * the field-by-field copy() is fully independent of the source.
     */
    public static class AddItem {

        private String itemName;
        private String itemValue;
        private String cond;
        private String condCon;
        private String preAdd;
        private String sufAdd;

        public AddItem() {
        }

        public String getCond() {
            return cond;
        }

        public void setCond(String cond) {
            this.cond = cond;
        }

        public String getCondCon() {
            return condCon;
        }

        public void setCondCon(String condCon) {
            this.condCon = condCon;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public String getItemValue() {
            return itemValue;
        }

        public void setItemValue(String itemValue) {
            this.itemValue = itemValue;
        }

        public String getPreAdd() {
            return preAdd;
        }

        public void setPreAdd(String preAdd) {
            this.preAdd = preAdd;
        }

        public String getSufAdd() {
            return sufAdd;
        }

        public void setSufAdd(String sufAdd) {
            this.sufAdd = sufAdd;
        }

        public AddItem copy() {
            AddItem addItem = new AddItem();
            addItem.setItemName(itemName);
            addItem.setItemValue(itemValue);
            addItem.setCond(cond);
            addItem.setCondCon(condCon);
            addItem.setPreAdd(preAdd);
            addItem.setSufAdd(sufAdd);
            return addItem;
        }
    }
}
