/*
 * Replacement for the maker's string library (net.dallefen.stringutils), which no registry serves.
 */
package net.dallefen.stringutils;

import java.util.regex.MatchResult;

/**
 * Gives the text that takes the place of one match.
 */
public interface MatchReplacer {

    String replace(MatchResult result);
}
