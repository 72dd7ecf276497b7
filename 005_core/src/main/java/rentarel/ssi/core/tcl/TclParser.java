package rentarel.ssi.core.tcl;

import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Basic Tcl parser.
 */
public class TclParser {

    /** String marker used for NULL Tcl values. */
    public static String TCL_NULL_VALUE = "<_NULL>";

    /**
     * Parse the given string into a String array.
     * 
     * @param str
     *            Tcl string to parse.
     * @return String[] array.
     */
    public String[] parseStringArray(String str) throws TclParseException {
        // Example: "a {b c} {}" gives "a", "b c" and null.
        return tokenize(str);
    }

    /**
     * Parses the given string into a TclParams array.
     * 
     * @param str
     *            Tcl string to parse.
     * @return TclParams[] objects.
     */
    public TclParams[] parseTclParamsArray(String str) throws TclParseException {
        String tokens[] = parseStringArray(str);

        // Build the array.
        TclParams array[] = new TclParams[tokens.length];
        for (int i = 0; i < array.length; i++) {
            // Each list element is parsed as its own parameter list, so "{x = 1} {y = 2}" gives
            // two objects.
            array[i] = parseTclParams(tokens[i] == null ? "" : tokens[i]);
        }

        return array;
    }

    /**
     * Parse the given string into a Params object.
     * 
     * @param str
     *            Tcl string to parse.
     * @return TclParams object.
     */
    public TclParams parseTclParams(String str) throws TclParseException {
        // Create a Tcl string tokenizer and generate the list from it.
        final String tokens[] = tokenize(str.trim());

        // Create map...
        return new TclParams(tokens);
    }

    /**
     * Parse the given Tcl string into tokens, with braces stripped off.
     * 
     * @param str
     *            The string to parse.
     * @return String[] The tokens parsed out of the string.
     */
    public String[] tokenize(String str) throws TclParseException {
        // Tokens are consumed from the front of this working copy until it is empty.
        final StringBuffer buff = new StringBuffer(str);

        // Parse out individual tokens.
        String tempToken;
        final LinkedList tokens = new LinkedList();
        while ((tempToken = parseToken(buff)) != null) {
            // An empty token such as {} is stored as null.
            if (tempToken.length() == 0) {
                // Setting to null means empty string ("" or {}),
                // which means "value not set."
                tokens.add(null);
            } else {
                tokens.add(tempToken);
            }
        }

        // Create the array returned...
        return (String [] ) tokens.toArray(new String[tokens.size()]);
    }

    /** Parse out a single token from the buffer. */
    private String parseToken(StringBuffer buff) {
        // Trim the beginning of the buffer of any spaces.
        while (buff.length() > 0 && Character.isWhitespace(buff.charAt(0))) {
            buff.deleteCharAt(0);
        }

        // If no more tokens exist, return null.
        String tempToken = null;
        if (buff.length() == 0) {
            // No more tokens to extract.
            return tempToken;
        }

        // Extract the beginning of the buffer...
        if (buff.charAt(0) == '{') {
            // If the first value in the left corner is a brace..
            int braceIdx = getMatchingBraceIdx(buff.toString());
            if (braceIdx == -1) {
                // With an unbalanced brace the token runs to the end of the input. The delete
                // below then clears the buffer, since StringBuffer.delete clamps its end.
                braceIdx = buff.length();
            }

            // Pull out the token.
            tempToken = buff.substring(1, braceIdx);

            // Delete what we've removed from the buffer.
            buff.delete(0, braceIdx + 1);
        } else if (buff.charAt(0) == '\"') {
            // If the first value is a quote, pull out from "Start" to End".
            int endQuote;
            // The closing quote is the last quote left in the buffer, so "a" b "c" becomes one
            // token: a" b "c.
            for (endQuote = buff.length() - 1; endQuote > 0; endQuote--) {
                // Search from the end back to find the quote (if it exists)..
                if (buff.charAt(endQuote) == '\"') {
                    break;
                }
            }

            // If the end position is the beginning, we grab the rest.
            if (endQuote == 0) {
                endQuote = buff.length();
            }

            // Pull out the string, delete from the buffer.
            tempToken = buff.substring(1, endQuote);
            buff.delete(0, endQuote + 1);
        } else {
            // Else, not a quote or a brace ... pull from beginning of string
            // up until first space character
            int spaceIdx;
            // A bare token ends at whitespace; braces and quotes inside it are kept as text.
            for (spaceIdx = 1; spaceIdx < buff.length(); spaceIdx++) {
                if (Character.isWhitespace(buff.charAt(spaceIdx))) {
                    break;
                }
            }

            // Pull out the token, delete from the buffer.
            tempToken = buff.substring(0, spaceIdx);
            buff.delete(0, spaceIdx);
        }

        // Interpret it, continue to next pass...
        return tempToken;
    }

    /** Returns the index of the brace matching the leading one, or -1. */
    private int getMatchingBraceIdx(String str) {
        assert (str != null);
        assert (str.length() > 0);
        assert (str.charAt(0) == '{');

        // Braces are counted with no escaping, and quotes do not hide them.
        StringTokenizer strToker = new StringTokenizer(str, "{}", true);

        // Grab the brace at position 0.
        int idx = 0;
        String tok = strToker.nextToken();

        // For each brace pair, increment or decrement the init var.
        int braceCnt = 1;
        while (strToker.hasMoreTokens()) {
            tok = strToker.nextToken();
            // idx stays on the last character of the current token. When braceCnt reaches zero it
            // points at the matching '}', e.g. "{a{b}c}" gives 6.
            idx += tok.length();

            if (tok.charAt(0) == '{') {
                braceCnt++;
            } else if (tok.charAt(0) == '}') {
                braceCnt--;
            }

            if (braceCnt == 0) {
                break;
            }
        }

        if (braceCnt != 0) {
            // Not resolved, means unbalanced.
            idx = -1;
        }

        return idx;
    }

    /**
     * Return true if the String is enclosed in braces.
     * 
     * @param str
     *            The string to test.
     * @return True if str begins with a brace whose matching brace is the
     *         last character. False otherwise.
     */
    public boolean enclosedInBraces(String str) {
        boolean ret = false;
        if (str != null && str.length() > 1 && str.charAt(0) == '{') {
            int idx = getMatchingBraceIdx(str);
            // Only a brace that closes at the last character counts, so "{a}{b}" gives false.
            if (idx == str.length() - 1) {
                ret = true;
            }
        }

        return ret;
    }

}
