/*
 * Stand-in for the maker's InDesign scripting library (net.dallefen.dtp), which no registry serves.
 * InDesign is a host program: this hands out a plain stand-in that runs no script.
 */
package net.dallefen.dtp;

public class DtpApplicationFactory {

    public static InDesign createInDesign(String version) {
        return new InDesign(version);
    }
}
