/*
 * Stand-in for Bio-Formats (loci.formats), which no registry here serves: see the README.
 */
package loci.formats;

import loci.formats.meta.MetadataStore;

public class MetadataTools {

    /**
     * @return an empty store, for ImageReader to fill when a file is opened
     */
    public static MetadataStore createOMEXMLMetadata() {
        return new MetadataStore();
    }
}
