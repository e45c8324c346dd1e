/*
 * Applies a fixed chain of replaceAll calls to one string, each rewriting every occurrence of a
 * character pair into a single character, in the order written.
 */
package anf.jfxclient.util;

public class StringUtils {

    /**
     * A null argument throws NullPointerException at the first replaceAll; each pattern is a
     * regular expression, but none holds a metacharacter, so all match literally.
     */
    public static String formatToUTF8Characters(String stringToFormat) {
        // Reemplaza secuencias UTF-8 mal decodificadas por sus caracteres latinos
        String formatString = stringToFormat.replaceAll("\u00c3\u00b1", "\u00f1");
        // Each step works on the previous result, so the output of one replacement is still
        // subject to all later rules.
        formatString = formatString.replaceAll("\u00c3\u2018", "\u00d1");
        formatString = formatString.replaceAll("\u00c3\u0081", "\u00c1");
        formatString = formatString.replaceAll("\u00c3\u2030", "\u00c9");
        formatString = formatString.replaceAll("\u00c3\u008d", "\u00cd");
        formatString = formatString.replaceAll("\u00c3\u201c", "\u00d3");
        formatString = formatString.replaceAll("\u00c3\u0161", "\u00da");
        formatString = formatString.replaceAll("\u00c3\u00a1", "\u00e1");
        formatString = formatString.replaceAll("\u00c3\u00a9", "\u00e9");
        formatString = formatString.replaceAll("\u00c3\u00ad", "\u00ed");
        formatString = formatString.replaceAll("\u00c3\u00b3", "\u00f3");
        formatString = formatString.replaceAll("\u00c3\u00ba", "\u00fa");
        formatString = formatString.replaceAll("\u00c3\u00bc", "\u00fc");
        formatString = formatString.replaceAll("\u00c3\u0153", "\u00dc");
        formatString = formatString.replaceAll("\u00c2\u00bf", "\u00bf");
        // This single-character rule rewrites every remaining occurrence of the lead character
        // shared by most pairs above, so those pairs must be replaced before it; moving it earlier
        // would break them.
        formatString = formatString.replaceAll("\u00c3", "\u00c9");
        formatString = formatString.replaceAll("\u00c3\u008d", "\u00cd");
        formatString = formatString.replaceAll("\u00c3\u201c", "\u00d3");
        formatString = formatString.replaceAll("\u00c3\u0161", "\u00da");
        formatString = formatString.replaceAll("\u00c3\u00a1", "\u00e1");
        formatString = formatString.replaceAll("\u00c3\u00a9", "\u00e9");
        formatString = formatString.replaceAll("\u00c3\u00ad", "\u00ed");
        formatString = formatString.replaceAll("\u00c3\u00b3", "\u00f3");
        formatString = formatString.replaceAll("\u00c3\u00ba", "\u00fa");
        formatString = formatString.replaceAll("\u00c3\u00bc", "\u00fc");
        formatString = formatString.replaceAll("\u00c3\u0153", "\u00dc");
        formatString = formatString.replaceAll("\u00c2\u00bf", "\u00bf");

        return formatString;
    }
}
