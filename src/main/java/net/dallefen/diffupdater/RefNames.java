/*
 * Gets a list of names by running a bundled script through the DTP application wrapper made by
 * DtpApplicationFactory and reading back a text file afterwards. Each getNameList call empties a
 * fixed temp folder, writes the script resource into it, passes the data file path and the layer
 * flag as script arguments, then returns the lines of the data file.
 */
package net.dallefen.diffupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.dallefen.dtp.DtpApplicationFactory;
import net.dallefen.dtp.InDesign;
import net.dallefen.dtp.JsxScriptException;
import net.dallefen.util.Utilities;

public class RefNames {

    private InDesign indesign;

    public RefNames(String indesignVersion) {
        indesign = DtpApplicationFactory.createInDesign(indesignVersion);
    }

    public List<String> getNameList(boolean layerNames) throws IOException, JsxScriptException {
        // The folder sits under java.io.tmpdir and is shared by every call and instance; because
        // clearFolder runs before the exists check, the script file is normally rewritten from the
        // resource on each call.
        File tempFolder = new File(System.getProperty("java.io.tmpdir"), "IDtoData");

        if (!tempFolder.exists()) {
            tempFolder.mkdir();
        }
        clearFolder(tempFolder);
        File jsxFile = new File(tempFolder, "NameList.jsxbin");
        if (!jsxFile.exists()) {
            // JSXファイルを作成
            createJsxFile(jsxFile);
        }
        File dataFile = new File(tempFolder, "NameList.txt");
        // インデザインで処理
        List<Object> args = new ArrayList<>();
        // Backslashes become forward slashes so a Windows-style path reaches the script in slash
        // form, e.g. a\b\NameList.txt becomes a/b/NameList.txt.
        args.add(dataFile.getPath().replace("\\", "/"));
        args.add(layerNames);
        indesign.doScript(jsxFile, args);
        // 結果を読み込む
        return readFileContents(dataFile);
    }

    /**
     * Deletes only the direct entries of the folder and ignores each delete result; a null
     * listing, as for a missing folder, is simply skipped.
     */
    private static File clearFolder(final File folder) {
        File[] listFiles = folder.listFiles();
        if (listFiles != null) {
            for (final File f : listFiles) {
                f.delete();
            }
        }
        return folder;
    }

    private File createJsxFile(File jsxFile) throws IOException {
        // JSXファイルを作成
        InputStream jsxResource = getClass().getResourceAsStream("resources/" + jsxFile.getName());
        Utilities.createFileByResource(jsxResource, "UTF-8", jsxFile);
        jsxFile.deleteOnExit();
        return jsxFile;
    }

    /**
     * Reads the file as UTF-8, one entry per line with the line breaks dropped; an empty file
     * gives an empty list and a missing file throws FileNotFoundException.
     */
    private List<String> readFileContents(File file) throws IOException {
        List<String> list = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                list.add(line);
            }
        }
        return list;
    }
}
