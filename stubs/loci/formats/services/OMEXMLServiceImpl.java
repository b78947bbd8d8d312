/*
 * Stand-in for Bio-Formats (loci.formats), which no registry here serves: see the README.
 */
package loci.formats.services;

import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;

public class OMEXMLServiceImpl {

    /**
     * @return the same store, read through its getters
     */
    public MetadataRetrieve asRetrieve(MetadataStore store) {
        return store;
    }
}
