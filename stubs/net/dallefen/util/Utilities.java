/*
 * Replacement for the maker's utility library (net.dallefen.util), which no registry serves.
 */
package net.dallefen.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class Utilities {

    /**
     * Writes the resource's text to the file in the given encoding.
     */
    public static void createFileByResource(InputStream resource, String encoding, File file) throws IOException {
        try (Reader in = new InputStreamReader(resource, encoding);
                Writer out = new OutputStreamWriter(new FileOutputStream(file), encoding)) {
            in.transferTo(out);
        }
    }
}
