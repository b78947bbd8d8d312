/*
 * Runs Launcher as a separate java process, with the running JVM's executable and class path and
 * in headless mode. Each case checks the exit status together with a piece of the merged console
 * output, on TIFF files and plain text written into a temporary folder.
 */
package lanvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 4 and 5: the program as users run it, Launcher in a child JVM.
 */
public class LauncherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** @return {exit status, what it printed} */
    private static Object[] launch(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "lanvofen.Launcher"));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the output, and all of it is read before waitFor so the
        // child cannot block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] {process.waitFor(), output};
    }

    private static void assertExit(int status, String message, Object[] result) {
        assertEquals(result[1].toString(), status, result[0]);
        assertTrue(result[1].toString(), result[1].toString().contains(message));
        // No case may end with a printed stack trace.
        assertFalse(result[1].toString(), result[1].toString().contains("Exception"));
    }

    @Test
    public void printsTheUsage() throws Exception {
        assertExit(0, "SYNOPSIS", launch("-h"));
        // With no arguments the usage is printed as well, but with status 3.
        assertExit(3, "SYNOPSIS", launch());
    }

    @Test
    public void eachCheckEndsWithItsStatusAndMessage() throws Exception {
        File dest = folder.getRoot();
        String ok = TestTiff.write(new File(dest, "140312a_x.tif"), ByteOrder.LITTLE_ENDIAN, 2, 2, 8,
                TestTiff.planes(1, 4, 1), "ImageJ=1.54f\nimages=1\nspacing=1.0\n", 4).getPath();
        // This file has no description and no resolution, yet the date check decides first and
        // gives 8.
        TestTiff.write(new File(dest, "130230a_x.tif"), ByteOrder.LITTLE_ENDIAN, 2, 2, 8, TestTiff.planes(1, 4, 1), null, 4);
        // A pixelsPerMicron of 0 writes no resolution tags, giving 9; the next file has no
        // spacing, giving 2.
        TestTiff.write(new File(dest, "140313a_x.tif"), ByteOrder.LITTLE_ENDIAN, 2, 2, 8,
                TestTiff.planes(1, 4, 1), "ImageJ=1.54f\nimages=1\nspacing=1.0\n", 0);
        TestTiff.write(new File(dest, "140314a_x.tif"), ByteOrder.LITTLE_ENDIAN, 2, 2, 8,
                TestTiff.planes(3, 4, 1), "ImageJ=1.54f\nimages=3\nslices=3\n", 4);
        Files.writeString(new File(dest, "140315a_x.tif").toPath(), "not an image");
        String d = dest.getPath() + File.separator;

        assertExit(7, "Experiment name is not a valid name", launch("-e", "bad", "-d", d, ok));
        assertExit(8, "Experiment name does not have a valid date", launch(d + "130230a_x.tif"));
        assertExit(5, "Source file does not exist", launch("-d", d, d + "140312a_missing.tif"));
        // data.tif does not exist either, yet it gets 4 rather than 5.
        assertExit(4, "Parameters not filled properly", launch("-d", d, d + "data.tif"));
        assertExit(9, "unable to determine lateral resolution", launch(d + "140313a_x.tif"));
        assertExit(2, "unable to determine z-step size", launch(d + "140314a_x.tif"));
        // The failing runs so far left no VTK folder in the destination.
        assertFalse(new File(dest, "VTK").exists());
        assertExit(1, "Source file format is not valid", launch(d + "140315a_x.tif"));
    }
}
