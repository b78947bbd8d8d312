/*
 * Stand-in for Bio-Formats (loci.formats), which no registry here serves: see the README.
 */
package loci.formats.meta;

import ome.xml.model.primitives.PositiveFloat;

/**
 * Physical pixel sizes, in microns; null where the file gives none.
 */
public interface MetadataRetrieve {

    PositiveFloat getPixelsPhysicalSizeX(int series);

    PositiveFloat getPixelsPhysicalSizeY(int series);

    PositiveFloat getPixelsPhysicalSizeZ(int series);
}
