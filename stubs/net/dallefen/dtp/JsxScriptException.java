/*
 * Stand-in for the maker's InDesign scripting library (net.dallefen.dtp), which no registry serves.
 * An error that a script run reports.
 */
package net.dallefen.dtp;

public class JsxScriptException extends Exception {

    public JsxScriptException(String message) {
        super(message);
    }
}
