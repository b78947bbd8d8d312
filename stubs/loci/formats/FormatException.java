/*
 * Stand-in for Bio-Formats (loci.formats), which no registry here serves: see the README.
 */
package loci.formats;

/**
 * Thrown when a file is not in a format that the reader can read.
 */
public class FormatException extends Exception {

    public FormatException(String message) {
        super(message);
    }
}
