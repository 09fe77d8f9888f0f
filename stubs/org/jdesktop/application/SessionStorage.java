/*
 * Replacement for the session storage that the program takes from org.jdesktop.application. The
 * library on Maven Central has a class of this name, but not this constructor or these calls.
 * It keeps each named window's bounds in a per-user folder named after vendor and application.
 */
package org.jdesktop.application;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SessionStorage {

    private final File folder;

    public SessionStorage(String vendor, String application) {
        folder = new File(new File(System.getProperty("user.home"), "." + vendor), application);
    }

    /**
     * Stores the bounds of a named component; an unnamed one is not stored.
     */
    public void save(Component root) throws IOException {
        if (root.getName() == null) {
            return;
        }
        Rectangle r = root.getBounds();
        Properties props = new Properties();
        props.setProperty("x", Integer.toString(r.x));
        props.setProperty("y", Integer.toString(r.y));
        props.setProperty("width", Integer.toString(r.width));
        props.setProperty("height", Integer.toString(r.height));
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(file(root))) {
            props.store(out, root.getName());
        }
    }

    /**
     * Gives a named component its stored bounds; with none stored it stays as it is.
     */
    public void restore(Component root) throws IOException {
        if (root.getName() == null || !file(root).exists()) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file(root))) {
            props.load(in);
        }
        root.setBounds(Integer.parseInt(props.getProperty("x")), Integer.parseInt(props.getProperty("y")),
                Integer.parseInt(props.getProperty("width")), Integer.parseInt(props.getProperty("height")));
    }

    private File file(Component root) {
        return new File(folder, root.getName() + ".properties");
    }
}
