/*
 * Converts a table of keys and values into a JDOM document and writes it to a file in
 * pretty-printed form. Each key is split on "|" into a chain of nested param/value element pairs
 * under a metadata root. The last value in each chain holds the entry's trimmed text.
 */
package utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XMLParser {

    public static Document getXMLDocument(Hashtable<String, Object> h) {
        Element root = new Element("metadata");

        // turn each "|"-separated key into a nested param/value path
        Enumeration<String> keys = h.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String val = h.get(key).toString().trim();
            // Example: key "a|b" with value "x" gives param "a", then a value holding param "b"
            // and value "x". Keys sharing a prefix are not merged, and each key builds its own
            // chain.
            String[] path = key.split("\\|");
            Element previous = root;
            int l = path.length;
            for (int i = 0; i < l; i++) {
                previous.addContent(new Element("param").setText(path[i]));
                Element next = new Element("value");
                previous.addContent(next);
                if (i == l - 1) {
                    // leaf node is the value
                    next.setText(val);
                } else {
                    previous = next;
                }
            }
        }
        return new Document(root);
    }

    public static boolean writeOutXML(Document doc, File xml) {
        XMLOutputter xout = new XMLOutputter(Format.getPrettyFormat());

        try (FileOutputStream out = new FileOutputStream(xml)) {
            xout.output(doc, out);
        } catch (IOException io) {
            // Any failure to open or write the file yields false. The stream is closed by
            // try-with-resources in both cases.
            return false;
        }
        return true;
    }
}
