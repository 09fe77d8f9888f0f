/*
 * Holds the InDesign version and two path strings as a JavaBean and stores it as an XML file
 * through java.beans. create restores an instance that save wrote, using the getter and setter
 * pairs and the implicit no-argument constructor to rebuild each property.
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

/**
 * インデザインバージョンなど設定を保持する
 */
public class Environment {

    /**
     * These defaults apply whenever a saved file leaves a property out, because XMLEncoder omits
     * properties that still equal a fresh instance's values.
     */
    private String inDesignVer = App.LATEST_INDESIGN_VERSION;
    private String selectedDataPath = "";
    private String textOverflowPath = "";

    public String getInDesignVer() {
        return inDesignVer;
    }

    public void setInDesignVer(String inDesignVer) {
        this.inDesignVer = inDesignVer;
    }

    public String getSelectedDataPath() {
        return selectedDataPath;
    }

    public void setSelectedDataPath(String selectedDataPath) {
        this.selectedDataPath = selectedDataPath;
    }

    public String getTextOverflowPath() {
        return textOverflowPath;
    }

    public void setTextOverflowPath(String textOverflowPath) {
        this.textOverflowPath = textOverflowPath;
    }

    public static Environment create(File file) throws IOException {
        // Passing this class's loader lets the decoder resolve Environment; a file whose root
        // object is another type fails at the cast with ClassCastException.
        try (XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, null, Environment.class.getClassLoader())) {
            return (Environment) d.readObject();
        }
    }
    public static void save(Environment data, File file) throws IOException {
        try (XMLEncoder e = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            e.writeObject(data);
        }
    }
}
