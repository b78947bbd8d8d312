/*
 * Checks that XMLParser.getXMLDocument turns each metadata key, split at '|', into param and value
 * elements nested one level per part, trims string values and writes other values as their text.
 */
package utils;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.List;

import org.jdom2.Element;
import org.junit.Test;

public class XMLParserTest {

    @Test
    public void eachKeyPartIsOneLevelOfTheParamValuePath() {
        Hashtable<String, Object> metadata = new Hashtable<String, Object>();
        metadata.put("Image|Size|X", " 5 ");
        Element root = XMLParser.getXMLDocument(metadata).getRootElement();
        for (String part : new String[] {"Image", "Size", "X"}) {
            List<Element> children = root.getChildren();
            // Each level holds exactly one param and one value, and the value holds the next
            // level.
            assertEquals(2, children.size());
            assertEquals(part, root.getChildText("param"));
            root = root.getChild("value");
        }
        assertEquals("5", root.getText());

        metadata.clear();
        metadata.put("Width", 512);
        root = XMLParser.getXMLDocument(metadata).getRootElement();
        assertEquals(2, root.getChildren().size());
        assertEquals("Width", root.getChildText("param"));
        assertEquals("512", root.getChildText("value"));
    }
}
