/*
 * Stand-in for Bio-Formats (loci.formats), which no registry here serves: see the README.
 */
package loci.formats.meta;

import ome.xml.model.primitives.PositiveFloat;

/**
 * The metadata that ImageReader fills when a file is opened. The stand-in reads one series, so
 * the series index is not used.
 */
public class MetadataStore implements MetadataRetrieve {

    private PositiveFloat sizeX, sizeY, sizeZ;

    /**
     * @param x, y, z the physical pixel sizes in microns, or null where the file gives none
     */
    public void setPixelsPhysicalSizes(Double x, Double y, Double z) {
        sizeX = x == null ? null : new PositiveFloat(x);
        sizeY = y == null ? null : new PositiveFloat(y);
        sizeZ = z == null ? null : new PositiveFloat(z);
    }

    @Override
    public PositiveFloat getPixelsPhysicalSizeX(int series) {
        return sizeX;
    }

    @Override
    public PositiveFloat getPixelsPhysicalSizeY(int series) {
        return sizeY;
    }

    @Override
    public PositiveFloat getPixelsPhysicalSizeZ(int series) {
        return sizeZ;
    }
}
