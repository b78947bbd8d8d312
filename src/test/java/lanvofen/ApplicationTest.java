/*
 * Writes small TIFF files with TestTiff into a temporary folder, runs Application on them with
 * command-line style arguments and checks what is left behind. Depending on the case, that is
 * gzipped VTK volumes, one per timepoint and channel, the XML metadata files, or nothing when a
 * check fails. readVtk cuts a volume at its COLOR_SCALARS line, so the header can be searched as
 * text and the body compared byte for byte with planes rebuilt from the TestTiff values.
 */
package lanvofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 1, 2, 3 and 8: conversions run as Launcher joins Parameters and Application, through the
 * embedding call that returns instead of exiting.
 */
public class ApplicationTest {

    /**
     * readVtk takes everything after the first occurrence of this 24-character line as the body;
     * where the line is absent, indexOf gives -1, the cut falls at 23 and the header checks that
     * follow fail.
     */
    private static final String COLOR_SCALARS = "COLOR_SCALARS scalars 1\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds the whole chain from the raw arguments and gives back the status the launcher would
     * exit with; anything run throws reaches the caller, which
     * aPlaneThatCannotBeReadFailsTheRunAndKeepsNoVolume relies on.
     */
    private static int run(String... args) throws Exception {
        Application app = new Application(new Parameters(args));
        app.run(true);
        return app.getExitStatus();
    }

    /** @return the gunzipped file as {header, body}, the header ending with COLOR_SCALARS */
    private static String[] readVtk(File file) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            // ISO-8859-1 maps each byte to one char and back, so string offsets are byte offsets
            // and bytes() recovers the binary body unchanged.
            String all = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            int body = all.indexOf(COLOR_SCALARS) + COLOR_SCALARS.length();
            return new String[] {all.substring(0, body), all.substring(body)};
        }
    }

    private static byte[] bytes(String body) {
        return body.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void convertsEachTimestepAndChannelOfA16BitFile() throws Exception {
        // Twelve planes of 12 pixels, plane k holding k * 1000 + 7 * i, so no two pixels share a
        // value; 12 planes are 2 channels x 3 slices x 2 frames of the 4 x 3 image.
        int[][] planes = TestTiff.planes(12, 12, 7);
        TestTiff.write(folder.newFile("140312aB_x.tif"), ByteOrder.LITTLE_ENDIAN, 4, 3, 16, planes,
                "ImageJ=1.54f\nimages=12\nchannels=2\nslices=3\nframes=2\nhyperstack=true\nspacing=2.5\nunit=micron\n", 4);

        // With no destination the volumes land beside the source, named by the part of its name
        // before the underscore.
        assertEquals(0, run("-q", new File(folder.getRoot(), "140312aB_x.tif").getPath()));

        String[] names = folder.getRoot().list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"140312aB_t000_ch00.vtk.gz", "140312aB_t000_ch01.vtk.gz",
                "140312aB_t001_ch00.vtk.gz", "140312aB_t001_ch01.vtk.gz", "140312aB_x.tif"}, names);
        for (int t = 0; t < 2; t++) {
            for (int c = 0; c < 2; c++) {
                String[] vtk = readVtk(new File(folder.getRoot(), String.format("140312aB_t%03d_ch%02d.vtk.gz", t, c)));
                // 4 3 3 is width, height and slices; 0.250 is 1 over the 4 pixels per micron
                // written as the resolution, and 2.500 is the ImageJ spacing.
                assertTrue(vtk[0], vtk[0].contains("\nDIMENSIONS 4 3 3\nSPACING 0.250 0.250 2.500\n"));
                // 36 points are 4 x 3 x 3, and the 16-bit input keeps its depth as unsigned_short.
                assertTrue(vtk[0], vtk[0].contains("\nPOINT_DATA 36\nSCALARS volume_scalars unsigned_short 1\n"));
                // Planes run channel fastest, then slice, then frame; the body is their z planes.
                ByteBuffer expected = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
                for (int z = 0; z < 3; z++) {
                    // For frame 1, channel 1 and slice 2 this is 1 + 2 * (2 + 3 * 1) = 11, the
                    // last page.
                    for (int value : planes[c + 2 * (z + 3 * t)]) {
                        expected.putShort((short) value);
                    }
                }
                assertArrayEquals(expected.array(), bytes(vtk[1]));
            }
        }
    }

    @Test
    public void force8BitsStretchesByTheFirstPlanesMaximum() throws Exception {
        // Plane 0 holds 0, 50, ..., 550; plane 1 holds 1000 to 1550, all above plane 0's maximum.
        int[][] planes = TestTiff.planes(2, 12, 50);
        File src = TestTiff.write(folder.newFile("140312a_big.tif"), ByteOrder.BIG_ENDIAN, 4, 3, 16, planes,
                "ImageJ=1.54f\nimages=2\nslices=2\nspacing=1.0\n", 2);

        assertEquals(0, run("-q", "-f", src.getPath()));

        String[] vtk = readVtk(new File(folder.getRoot(), "140312a_t000_ch00.vtk.gz"));
        // The 8-bit volume carries COLOR_SCALARS and no unsigned_short SCALARS line; POINT_DATA 24
        // is 4 x 3 x 2.
        assertTrue(vtk[0], vtk[0].contains("\nPOINT_DATA 24\nCOLOR_SCALARS"));
        assertFalse(vtk[0], vtk[0].contains("SCALARS volume_scalars"));
        // The first plane's maximum, 550, maps to 255; the second plane lies above it.
        byte[] expected = new byte[24];
        for (int i = 0; i < 12; i++) {
            // Integer division truncates: pixel 5 gives 255 * 250 / 550 = 115.
            expected[i] = (byte) (255 * i * 50 / 550);
            expected[12 + i] = (byte) 255;
        }
        assertArrayEquals(expected, bytes(vtk[1]));
    }

    @Test
    public void metadataOnlyWritesTheXmlFilesAndNoVolume() throws Exception {
        File src = TestTiff.write(folder.newFile("140312a_x.tif"), ByteOrder.LITTLE_ENDIAN, 4, 3, 8,
                TestTiff.planes(2, 12, 1), "ImageJ=1.54f\nimages=2\nslices=2\nspacing=2.5\n", 4);
        File dest = folder.newFolder("out");

        assertEquals(0, run("-m", "-d", dest.getPath(), src.getPath()));

        String[] names = dest.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"140312a_global.xml", "140312a_serie0.xml"}, names);
        // Carriage returns are dropped so the checks below hold whichever line separator the XML
        // writer uses.
        String global = Files.readString(new File(dest, "140312a_global.xml").toPath()).replace("\r", "");
        // 4 is the TIFF ImageWidth tag, which the reader puts in its global metadata.
        assertTrue(global, global.contains("<param>ImageWidth</param>\n  <value>4</value>"));
        String serie = Files.readString(new File(dest, "140312a_serie0.xml").toPath()).replace("\r", "");
        assertTrue(serie, serie.contains("<param>spacing</param>\n  <value>2.5</value>"));
    }

    @Test
    public void force8BitsMapsAnAllZeroFirstPlaneAsAWindowOneUnitWide() throws Exception {
        // A 1 x 1 image over 3 slices whose first plane is all zero, so that plane's maximum gives
        // no range of its own.
        File src = TestTiff.write(folder.newFile("140312a_z.tif"), ByteOrder.LITTLE_ENDIAN, 1, 1, 16,
                new int[][] {{0}, {37}, {74}}, "ImageJ=1.54f\nimages=3\nslices=3\nspacing=1.0\n", 1);

        assertEquals(0, run("-q", "-f", src.getPath()));

        // With the window 0 to 1, the 0 stays 0, while 37 and 74 lie above the window and saturate
        // at 255.
        assertArrayEquals(new byte[] {0, (byte) 255, (byte) 255},
                bytes(readVtk(new File(folder.getRoot(), "140312a_t000_ch00.vtk.gz"))[1]));
        // A successful run leaves no VTK folder in the source folder.
        assertFalse(new File(folder.getRoot(), "VTK").exists());
    }

    @Test
    public void aFailedCheckReturnsItsStatusAndWritesNothing() throws Exception {
        File good = TestTiff.write(folder.newFile("140312a_ok.tif"), ByteOrder.LITTLE_ENDIAN, 1, 1, 8,
                new int[][] {{1}}, "ImageJ=1.54f\nimages=1\nspacing=1.0\n", 1);
        File badDate = TestTiff.write(folder.newFile("130230a_x.tif"), ByteOrder.LITTLE_ENDIAN, 1, 1, 8,
                new int[][] {{1}}, "ImageJ=1.54f\nimages=1\nspacing=1.0\n", 1);

        // An experiment name rejected through -e ends the run with 7, even though the source
        // itself is fine.
        assertEquals(7, run("-q", "-e", "bad", good.getPath()));
        assertEquals(8, run("-q", badDate.getPath()));
        // Parameters built from no arguments is not ready, which run reports as 4.
        Application empty = new Application(new Parameters());
        empty.run(true);
        assertEquals(4, empty.getExitStatus());

        String[] names = folder.getRoot().list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"130230a_x.tif", "140312a_ok.tif"}, names);
    }

    @Test
    public void aPlaneThatCannotBeReadFailsTheRunAndKeepsNoVolume() throws Exception {
        File src = TestTiff.write(folder.newFile("140312a_x.tif"), ByteOrder.LITTLE_ENDIAN, 1, 1, 8,
                new int[][] {{1}, {2}}, "ImageJ=1.54f\nimages=2\nslices=2\nspacing=1.0\n", 1);
        // The second page's strip offset (tag 273, value 9) is moved past the end of the file.
        ByteBuffer tif = ByteBuffer.wrap(Files.readAllBytes(src.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Every byte offset is tried as the start of a 12-byte IFD entry. TestTiff puts page p's
        // strip at 8 + p here, one byte per plane, so only page 1's offset entry holds 9. The new
        // value of 1000 lies past the end of this file of a few hundred bytes.
        for (int i = 0; i + 12 <= tif.capacity(); i++) {
            if (tif.getShort(i) == 273 && tif.getInt(i + 8) == 9) {
                tif.putInt(i + 8, 1000);
            }
        }
        Files.write(src.toPath(), tif.array());

        // readFully past the end throws EOFException, an IOException, which run passes on instead
        // of turning it into a status.
        assertThrows(IOException.class, () -> run("-q", src.getPath()));

        String[] names = folder.getRoot().list();
        Arrays.sort(names);
        // The VTK folder made by the failing run stays, but empty, so no partial volume is kept.
        assertArrayEquals(new String[] {"140312a_x.tif", "VTK"}, names);
        assertArrayEquals(new String[0], new File(folder.getRoot(), "VTK").list());
    }
}
