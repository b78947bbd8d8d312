/*
 * Stand-in for Bio-Formats (loci.formats), which no registry here serves: see the README.
 */
package loci.formats;

import java.io.IOException;
import java.util.Hashtable;

import loci.formats.meta.MetadataStore;

/**
 * Reads the planes and metadata of one image file.
 */
public interface IFormatReader {

    void setMetadataStore(MetadataStore store);

    MetadataStore getMetadataStore();

    /** Opens the file at this path and reads its layout and metadata. */
    void setId(String id) throws FormatException, IOException;

    int getSeriesCount();

    void setSeries(int series);

    /** @return the number of planes in the current series */
    int getImageCount();

    int getSizeX();

    int getSizeY();

    int getSizeZ();

    int getSizeC();

    int getSizeT();

    int getBitsPerPixel();

    boolean isLittleEndian();

    /** @return the plane number of slice z, channel c and timepoint t */
    int getIndex(int z, int c, int t);

    /** @return the bytes of plane no, as they are stored in the file */
    byte[] openBytes(int no) throws FormatException, IOException;

    Hashtable<String, Object> getGlobalMetadata();

    Hashtable<String, Object> getSeriesMetadata();

    Object getSeriesMetadataValue(String key);
}
