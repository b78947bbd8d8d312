/*
 * Checks two parts of Parameters: a source given without a folder makes the current working folder
 * the destination, and the static preference calls store, read back and remove a value under a
 * key.
 */
package lanvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ParametersTest {

    @Test
    public void aBareSourceNameConvertsIntoTheCurrentFolder() {
        Parameters p = new Parameters(new String[] {"140312a_x.tif"});

        assertEquals(new File("").getAbsoluteFile(), p.getDestination());
        assertTrue(p.isReady());
    }

    @Test
    public void preferencesAreWrittenReadAndCleared() {
        String key = "ParametersTest.key";
        Parameters.write(key, "value");
        assertEquals("value", Parameters.read(key));

        Parameters.clear(key);
        assertNull(Parameters.read(key));
        assertEquals("default", Parameters.read(key, "default"));
    }
}
