package lanvofen;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes uncompressed TIFF files for the tests: one page a plane, one strip a page.
 */
final class TestTiff {

    /**
     * @param planes the pixel values, one array a page
     * @param description the ImageDescription, or null for none
     * @param pixelsPerMicron the XResolution and YResolution, or 0 for none
     */
    static File write(File file, ByteOrder order, int width, int height, int bits, int[][] planes,
            String description, int pixelsPerMicron) throws IOException {
        // TIFF ASCII ends with a NUL, and the count includes it.
        byte[] text = description == null ? new byte[0] : (description + "\0").getBytes(StandardCharsets.US_ASCII);
        // Only 8 and 16 bits are written; any other value gives a wrong size.
        int planeBytes = width * height * bits / 8;
        // There are 9 fixed tags, plus 1 for the description and 2 for the resolutions.
        int entries = 9 + (description == null ? 0 : 1) + (pixelsPerMicron == 0 ? 0 : 2);
        // Each page's IFD holds a 2-byte entry count, 12 bytes an entry and a 4-byte next offset.
        int ifdBytes = 2 + 12 * entries + 4;
        // The layout is an 8-byte header, the pixels, the text, one 8-byte rational shared by X
        // and Y, then one IFD a page; for example, 2 pages of 4 x 3 at 8 bits put the text at 32.
        int textAt = 8 + planes.length * planeBytes, rationalAt = textAt + text.length, ifdAt = rationalAt + 8;

        ByteBuffer b = ByteBuffer.allocate(ifdAt + planes.length * ifdBytes).order(order);
        b.put((order == ByteOrder.LITTLE_ENDIAN ? "II" : "MM").getBytes(StandardCharsets.US_ASCII));
        b.putShort((short) 42).putInt(ifdAt);
        for (int[] plane : planes) {
            for (int value : plane) {
                if (bits == 8) {
                    // Values above 255 keep only their low byte here, and above 65535 only their
                    // low 16 bits below.
                    b.put((byte) value);
                } else {
                    b.putShort((short) value);
                }
            }
        }
        b.put(text).putInt(pixelsPerMicron).putInt(1);
        for (int p = 0; p < planes.length; p++) {
            b.putShort((short) entries);
            entry(b, 256, 3, 1, width);
            entry(b, 257, 3, 1, height);
            entry(b, 258, 3, 1, bits);
            entry(b, 259, 3, 1, 1);
            entry(b, 262, 3, 1, 1);
            if (description != null) {
                entry(b, 270, 2, text.length, textAt);
            }
            // For page p the strip starts at 8 + p * planeBytes; ApplicationTest finds page 2 by
            // this value.
            entry(b, 273, 4, 1, 8 + p * planeBytes);
            entry(b, 277, 3, 1, 1);
            entry(b, 278, 3, 1, height);
            entry(b, 279, 4, 1, planeBytes);
            if (pixelsPerMicron != 0) {
                entry(b, 282, 5, 1, rationalAt);
                entry(b, 283, 5, 1, rationalAt);
            }
            // An offset of 0 ends the IFD chain.
            b.putInt(p == planes.length - 1 ? 0 : ifdAt + (p + 1) * ifdBytes);
        }
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** A SHORT value stands in the first two bytes of its field, any other value or offset in all four. */
    private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == 3 && count == 1) {
            b.putShort((short) value).putShort((short) 0);
        } else {
            b.putInt(value);
        }
    }

    /** @return count planes of n pixels, plane k holding k * 1000 + i * step */
    static int[][] planes(int count, int n, int step) {
        int[][] planes = new int[count][n];
        for (int k = 0; k < count; k++) {
            for (int i = 0; i < n; i++) {
                planes[k][i] = k * 1000 + i * step;
            }
        }
        return planes;
    }
}
