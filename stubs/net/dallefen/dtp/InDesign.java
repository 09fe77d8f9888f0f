/*
 * Stand-in for InDesign, the host program that the maker's scripting library (net.dallefen.dtp) drives.
 * It runs no script and opens no document: it prints the call and leaves what an InDesign with no
 * matching page item would leave where the caller reads a result.
 */
package net.dallefen.dtp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class InDesign {

    private final String version;

    InDesign(String version) {
        this.version = version;
    }

    public void doScript(File script, List<Object> args) throws IOException, JsxScriptException {
        System.out.println(version + ": " + script.getName() + " " + args);
        switch (script.getName()) {
            case "DiffUpdater.jsxbin":
                // no key value found in the document
                new FileOutputStream(new File(args.get(0).toString(), "差分FoundIDs.tsv")).close();
                break;
            case "NameList.jsxbin":
                // no layer or object names
                new FileOutputStream(args.get(0).toString()).close();
                break;
            default:
                break;
        }
    }
}
