/*
 * Prints console messages tagged with their level, but only when the level is at or below a shared
 * static verbosity threshold.
 */
package utils;

public class Printer {

    public static final int QUIET = 0;
    public static final int REGULAR = 1;
    public static final int VERBOSE = 2;
    public static final int VERY_VERBOSE = 3;
    private static int verbose = REGULAR;

    public static void setVerboseMode(int verboseMode) {
        verbose = verboseMode;
    }

    public static void print(String s, int level) {
        // Example: with the default REGULAR (1), levels 0 and 1 print, while VERBOSE (2) and
        // VERY_VERBOSE (3) are dropped.
        if (level <= verbose) {
            System.out.print("[" + level + "] - " + s);
        }
    }

    public static void println(String s, int level) {
        if (level <= verbose) {
            System.out.println("[" + level + "] - " + s);
        }
    }
}
