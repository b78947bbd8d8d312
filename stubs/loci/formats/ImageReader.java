/*
 * Stand-in for Bio-Formats (loci.formats), which no registry here serves: see the README.
 * It reads uncompressed baseline TIFF files only: either byte order, one sample per pixel, 8 or
 * 16 bits, any number of pages, in strips. An ImageJ description gives the channels, slices,
 * frames and z spacing; without one every page is a z slice.
 */
package loci.formats;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import loci.formats.meta.MetadataStore;

public class ImageReader implements IFormatReader {

    /** Byte size of each TIFF field type, by type number (1 BYTE ... 12 DOUBLE). */
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private static final int IMAGE_WIDTH = 256, IMAGE_LENGTH = 257, BITS_PER_SAMPLE = 258,
            COMPRESSION = 259, IMAGE_DESCRIPTION = 270, STRIP_OFFSETS = 273,
            SAMPLES_PER_PIXEL = 277, STRIP_BYTE_COUNTS = 279, X_RESOLUTION = 282,
            Y_RESOLUTION = 283;

    private static final Map<Integer, String> TAG_NAMES = Map.ofEntries(
            Map.entry(254, "NewSubfileType"), Map.entry(IMAGE_WIDTH, "ImageWidth"),
            Map.entry(IMAGE_LENGTH, "ImageLength"), Map.entry(BITS_PER_SAMPLE, "BitsPerSample"),
            Map.entry(COMPRESSION, "Compression"), Map.entry(262, "PhotometricInterpretation"),
            Map.entry(IMAGE_DESCRIPTION, "ImageDescription"), Map.entry(271, "Make"),
            Map.entry(272, "Model"), Map.entry(STRIP_OFFSETS, "StripOffsets"),
            Map.entry(274, "Orientation"), Map.entry(SAMPLES_PER_PIXEL, "SamplesPerPixel"),
            Map.entry(278, "RowsPerStrip"), Map.entry(STRIP_BYTE_COUNTS, "StripByteCounts"),
            Map.entry(X_RESOLUTION, "XResolution"), Map.entry(Y_RESOLUTION, "YResolution"),
            Map.entry(284, "PlanarConfiguration"), Map.entry(296, "ResolutionUnit"),
            Map.entry(305, "Software"), Map.entry(306, "DateTime"), Map.entry(320, "ColorMap"),
            Map.entry(339, "SampleFormat"));

    private MetadataStore store;
    private String path;
    private boolean littleEndian;
    private int sizeX, sizeY, sizeZ, sizeC, sizeT, bitsPerPixel;
    /** Per page: its strip offsets and its strip byte counts. */
    private final List<Number[][]> pages = new ArrayList<>();
    private final Hashtable<String, Object> globalMetadata = new Hashtable<>();
    private final Hashtable<String, Object> seriesMetadata = new Hashtable<>();

    @Override
    public void setMetadataStore(MetadataStore store) {
        this.store = store;
    }

    @Override
    public MetadataStore getMetadataStore() {
        return store;
    }

    @Override
    public void setId(String id) throws FormatException, IOException {
        path = id;
        String name = new File(id).getName();
        Map<Integer, Object> first = null;
        try (RandomAccessFile in = new RandomAccessFile(id, "r")) {
            int order = in.length() < 8 ? 0 : in.readUnsignedShort();
            littleEndian = order == 0x4949;
            if ((order != 0x4949 && order != 0x4D4D) || readShort(in) != 42) {
                throw new FormatException(name + " is not a TIFF file");
            }
            for (long ifd = readInt(in); ifd != 0; ) {
                in.seek(ifd);
                int count = readShort(in);
                Map<Integer, Object> tags = new HashMap<>();
                for (int i = 0; i < count; i++) {
                    in.seek(ifd + 2 + 12L * i);
                    int tag = readShort(in);
                    Object value = readValue(in);
                    if (value != null) {
                        tags.put(tag, value);
                    }
                }
                in.seek(ifd + 2 + 12L * count);
                ifd = readInt(in);
                addPage(name, tags);
                if (first == null) {
                    first = tags;
                }
            }
        }
        if (first == null) {
            throw new FormatException(name + " holds no image");
        }

        for (Map.Entry<Integer, Object> tag : first.entrySet()) {
            Object value = tag.getValue();
            if (value instanceof Number[]) {
                Number[] numbers = (Number[]) value;
                value = numbers.length == 1 ? numbers[0] : Arrays.toString(numbers);
            }
            globalMetadata.put(TAG_NAMES.getOrDefault(tag.getKey(), "Tag" + tag.getKey()), value);
        }

        Object description = first.get(IMAGE_DESCRIPTION);
        if (description instanceof String && ((String) description).startsWith("ImageJ=")) {
            for (String line : ((String) description).split("\n")) {
                int equals = line.indexOf('=');
                if (equals > 0) {
                    seriesMetadata.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        }
        // ImageJ stores the planes channel fastest, then slice, then frame.
        sizeC = Integer.parseInt((String) seriesMetadata.getOrDefault("channels", "1"));
        sizeT = Integer.parseInt((String) seriesMetadata.getOrDefault("frames", "1"));
        sizeZ = seriesMetadata.containsKey("slices") ? Integer.parseInt((String) seriesMetadata.get("slices")) : pages.size() / (sizeC * sizeT);
        if (sizeC * sizeZ * sizeT != pages.size()) {
            throw new FormatException(name + " describes " + sizeC + "x" + sizeZ + "x" + sizeT + " planes (CZT) but holds " + pages.size());
        }

        // Only the pixel sizes reach the store in this stub, in a single call; Bio-Formats'
        // readers fill the store with the image's full metadata.
        if (store != null) {
            Object spacing = seriesMetadata.get("spacing");
            store.setPixelsPhysicalSizes(inverse(first.get(X_RESOLUTION)), inverse(first.get(Y_RESOLUTION)),
                    spacing == null ? null : Double.valueOf((String) spacing));
        }
    }

    /** @return 1 / the tag's first value, or null where the tag is absent */
    private static Double inverse(Object resolution) {
        return resolution == null ? null : 1 / ((Number[]) resolution)[0].doubleValue();
    }

    private void addPage(String name, Map<Integer, Object> tags) throws FormatException {
        int width = number(tags, IMAGE_WIDTH, 0);
        int height = number(tags, IMAGE_LENGTH, 0);
        int bits = number(tags, BITS_PER_SAMPLE, 1);
        int compression = number(tags, COMPRESSION, 1);
        int samples = number(tags, SAMPLES_PER_PIXEL, 1);
        if (compression != 1) {
            throw new FormatException(name + " is compressed (compression " + compression + "), only uncompressed TIFF is read");
        }
        if (samples != 1) {
            throw new FormatException(name + " has " + samples + " samples per pixel, only one is read");
        }
        if (bits != 8 && bits != 16) {
            throw new FormatException(name + " has " + bits + " bits per sample, only 8 or 16 are read");
        }
        if (!(tags.get(STRIP_OFFSETS) instanceof Number[]) || !(tags.get(STRIP_BYTE_COUNTS) instanceof Number[])) {
            throw new FormatException(name + " has a page without strips");
        }
        if (pages.isEmpty()) {
            sizeX = width;
            sizeY = height;
            bitsPerPixel = bits;
        } else if (width != sizeX || height != sizeY || bits != bitsPerPixel) {
            throw new FormatException(name + " has pages of different sizes or depths");
        }
        pages.add(new Number[][] {(Number[]) tags.get(STRIP_OFFSETS), (Number[]) tags.get(STRIP_BYTE_COUNTS)});
    }

    private static int number(Map<Integer, Object> tags, int tag, int absent) {
        Object value = tags.get(tag);
        return value instanceof Number[] ? ((Number[]) value)[0].intValue() : absent;
    }

    /**
     * Reads the type, count and values of the IFD entry whose tag has just been read.
     *
     * @return a String for ASCII, else the values; null for a type this reader does not know
     */
    private Object readValue(RandomAccessFile in) throws IOException {
        int type = readShort(in);
        int count = (int) readInt(in);
        if (type < 1 || type >= TYPE_SIZES.length) {
            return null;
        }
        if ((long) count * TYPE_SIZES[type] > 4) {
            in.seek(readInt(in));
        }
        if (type == 2) {
            byte[] text = new byte[count];
            in.readFully(text);
            return new String(text, StandardCharsets.ISO_8859_1).replaceAll("\0+$", "");
        }
        Number[] values = new Number[count];
        for (int i = 0; i < count; i++) {
            switch (type) {
                case 1: case 7: values[i] = in.readUnsignedByte(); break;
                case 6: values[i] = in.readByte(); break;
                case 3: values[i] = readShort(in); break;
                case 8: values[i] = (short) readShort(in); break;
                case 4: values[i] = readInt(in); break;
                case 9: values[i] = (int) readInt(in); break;
                case 5: values[i] = readInt(in) / (double) readInt(in); break;
                case 10: values[i] = (int) readInt(in) / (double) (int) readInt(in); break;
                case 11: values[i] = Float.intBitsToFloat((int) readInt(in)); break;
                default: values[i] = Double.longBitsToDouble(littleEndian ? Long.reverseBytes(in.readLong()) : in.readLong());
            }
        }
        return values;
    }

    private int readShort(RandomAccessFile in) throws IOException {
        int value = in.readUnsignedShort();
        return littleEndian ? Short.reverseBytes((short) value) & 0xFFFF : value;
    }

    private long readInt(RandomAccessFile in) throws IOException {
        int value = in.readInt();
        return (littleEndian ? Integer.reverseBytes(value) : value) & 0xFFFFFFFFL;
    }

    /** The stand-in reads one series. */
    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public void setSeries(int series) {
        if (series != 0) {
            throw new IllegalArgumentException("Invalid series: " + series);
        }
    }

    @Override
    public int getImageCount() {
        return pages.size();
    }

    @Override
    public int getSizeX() {
        return sizeX;
    }

    @Override
    public int getSizeY() {
        return sizeY;
    }

    @Override
    public int getSizeZ() {
        return sizeZ;
    }

    @Override
    public int getSizeC() {
        return sizeC;
    }

    @Override
    public int getSizeT() {
        return sizeT;
    }

    @Override
    public int getBitsPerPixel() {
        return bitsPerPixel;
    }

    @Override
    public boolean isLittleEndian() {
        return littleEndian;
    }

    @Override
    public int getIndex(int z, int c, int t) {
        // This stub always uses channel fastest, then slice, then frame; Bio-Formats computes the
        // index from the reader's dimension order, which can differ between files.
        return c + sizeC * (z + sizeZ * t);
    }

    @Override
    public byte[] openBytes(int no) throws FormatException, IOException {
        if (no < 0 || no >= pages.size()) {
            throw new FormatException("Invalid plane number: " + no);
        }
        Number[][] strips = pages.get(no);
        byte[] plane = new byte[sizeX * sizeY * (bitsPerPixel / 8)];
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            int filled = 0;
            for (int s = 0; s < strips[0].length && filled < plane.length; s++) {
                int length = (int) Math.min(strips[1][s].longValue(), plane.length - filled);
                in.seek(strips[0][s].longValue());
                in.readFully(plane, filled, length);
                filled += length;
            }
        }
        return plane;
    }

    @Override
    public Hashtable<String, Object> getGlobalMetadata() {
        return globalMetadata;
    }

    @Override
    public Hashtable<String, Object> getSeriesMetadata() {
        return seriesMetadata;
    }

    @Override
    public Object getSeriesMetadataValue(String key) {
        return seriesMetadata.get(key);
    }
}
