/*
 * Converts a microscopy image file into gzipped VTK structured-points volumes, one per timestep
 * and channel, or into XML metadata only. Validation of the parameters, source, destination and
 * experiment name comes first, then a Bio-Formats reader walks each series, timestep, channel and
 * Z plane in turn. Each volume is written into the temporary VTK directory, and quit() then moves
 * that directory's contents to the destination. The Z-step, plane counter, output timestep counter
 * and the 8-bit stretching window carry over from series to series, so output file numbering and
 * progress are global.
 */
package lanvofen;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;

import loci.formats.FormatException;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;
import loci.formats.MetadataTools;
import loci.formats.meta.MetadataRetrieve;
import loci.formats.services.OMEXMLServiceImpl;

import utils.Printer;
import utils.XMLParser;

public class Application {

    private Progression prog = null;
    private final Parameters p;
    /**
     * Files successfully written during conversion; a file is added only after its stream closed
     * without error.
     */
    private ArrayList<File> vtks;

    private final int PIXEL_8BITS = 8;
    private final int PIXEL_16BITS = 16;

    private final boolean KEEP_EXISTING_FILES = false;

    private boolean donotquit = false;
    /**
     * Stays at the unknown-error status until quit() records a status, which it does only when
     * donotquit is set.
     */
    private int exitStatus = Parameters.QUIT_UNKNOWN_ERROR;

    public Application(Parameters param) {
        p = param;
    }

    public void run(Progression progression, boolean dnq) throws FormatException, IOException {
	prog = progression;
	run(dnq);
    }

    /**
     * Same as run(progression, false): the JVM exits when the run ends.
     */
    public void run(Progression progression) throws FormatException, IOException {
	prog = progression;
	run(false);
    }

    public void run(boolean dnq) throws FormatException, IOException {
	donotquit = dnq;
	run();
    }

    /**
     * Every failure path goes through quit(), which exits the JVM unless donotquit was set, in
     * which case the run returns with that status.
     */
    public void run() throws FormatException, IOException {
	if(p.isReady() == false) {
	    Printer.println("Parameters not filled properly:\n"+p, Printer.QUIET);
	    quit(Parameters.QUIT_WRONG_USAGE);
	    return;
	}

	Printer.println("Conversion is starting with following parameters:", Printer.VERBOSE);
	Printer.println("Experiment name: "+p.getExperimentName(), Printer.VERBOSE);
	Printer.println("Destination directory: "+p.getDestination().getAbsolutePath(), Printer.VERBOSE);
	Printer.println("Temp VTK directory: "+p.getVTKDestination().getAbsolutePath(), Printer.VERY_VERBOSE);
	Printer.println("Extract metadata: "+(p.getExtractMetadataOnly() ? "yes" : "no"), Printer.VERBOSE);
	Printer.println("Verbose mode: "+p.getVerboseMode(), Printer.VERBOSE);
	Printer.println("Work with: "+p.getSource().getName(), Printer.VERBOSE);
	
	// A destination that is not a directory is replaced by its parent, which can be null; the
	// check below catches that.
	if(p.getDestination().isDirectory() == false) {
	    p.setDestination(p.getDestination().getParentFile());
	}

	File sourceFile = p.getSource();
	if(sourceFile.exists() == false) {
	    Printer.println("Source file does not exist or is not valid: "+sourceFile.getAbsolutePath(), Printer.QUIET);
	    quit(Parameters.QUIT_SOURCE_NOT_READABLE);
	    return;
	}

	// The name must be six digits, one lowercase letter and an optional uppercase letter; the
	// digits are then read as year, month and day.
	if(p.getDestination() == null || (p.getDestination().exists() == false)) {
	    Printer.println("Destination directory does not exist or is not valid", Printer.QUIET);
	    quit(Parameters.QUIT_DESTINATION_NOT_WRITABLE);
	    return;
	} else if(p.getExperimentName().matches("^[0-9]{6}[a-z][A-Z]?$") == false) {
	    Printer.println("Experiment name is not a valid name", Printer.QUIET);
	    quit(Parameters.QUIT_INVALID_EXPERIMENT_NAME);
	    return;
	}
	else {
	    int year = 2000 + Integer.parseInt(p.getExperimentName().substring(0, 2));
	    int month = Integer.parseInt(p.getExperimentName().substring(2, 4)) - 1;
	    int date = Integer.parseInt(p.getExperimentName().substring(4, 6));

	    // GregorianCalendar is lenient by default, so an out-of-range month or day rolls over into
	    // another date; comparing the fields back detects that, e.g. day 31 in a 30-day month
	    // comes back as day 1 of the next month.
	    Calendar cal = new GregorianCalendar(year, month, date);
	    if(cal.get(Calendar.YEAR) != year || cal.get(Calendar.MONTH) != month || cal.get(Calendar.DAY_OF_MONTH) != date) {
		String expectedname = (cal.get(Calendar.YEAR)-2000)+""+(cal.get(Calendar.MONTH)+1)+""+cal.get(Calendar.DAY_OF_MONTH);
		String realname = (year-2000)+""+(month+1)+""+date;
		Printer.println("Experiment name does not have a valid date ("+realname+" corresponds to "+expectedname+" in a Georgian calendar)", Printer.QUIET);
		quit(Parameters.QUIT_INVALID_EXPERIMENT_DATE);
		return;
	    }
	}

	if(p.getVTKDestination().exists() == false) {
	    if(p.getVTKDestination().mkdir() == false) {
		Printer.println("Temporary VTK destination directory cannot be created", Printer.QUIET);
		quit(Parameters.QUIT_DESTINATION_NOT_WRITABLE);
		return;
	    }
	}

	// The filter deletes each file whose name starts with the experiment name as it visits it, so
	// the printed count is the number of leftovers removed.
	Printer.println("Removing "+p.getVTKDestination().listFiles(new FileFilter() {
	    @Override
	    public boolean accept(File pathname) {
		if(pathname.getName().startsWith(p.getExperimentName())) {
		    pathname.delete();
		    return true;
		}
		return false;
	    }
	}).length+" existing file(s) in temporary directory...", Printer.VERBOSE);

	int currentTimestep = 0;
	int currentPlane = 0;
	int totalPlane = 0;

	IFormatReader reader = new ImageReader();
	// The metadata store must be attached before setId so that parsing the file fills it.
	reader.setMetadataStore(MetadataTools.createOMEXMLMetadata());
	reader.setId(sourceFile.getAbsolutePath());

        MetadataRetrieve metadata = new OMEXMLServiceImpl().asRetrieve(reader.getMetadataStore());

	// The plane count over all series is the denominator of the overall progress reported during
	// conversion.
	for(int series=0; series<reader.getSeriesCount(); series++) {
	    reader.setSeries(series);
	    totalPlane += reader.getImageCount();
	}

	int finalwidth = 0;
	int finalheight = 0;
	int finaldepth = 0;
	float finaldx = 0;
	float finaldy = 0;
	float finaldz = 0;

	// Shared by every series and plane: once filled from the first plane, the same window is
	// reused for all later planes.
	int[] strechingWindow = p.getCustomStrechingWindow();

	// Metadata-only mode writes one global XML file and one XML file per series, then stops before
	// any VTK is written.
	if(p.getExtractMetadataOnly()) {
	    Printer.println("Saving metadata...", Printer.VERBOSE);

	    XMLParser.writeOutXML(XMLParser.getXMLDocument(reader.getGlobalMetadata()), new File(p.getDestination(), p.getExperimentName()+"_global.xml"));
	    for(int series=0; series<reader.getSeriesCount(); series++) {
		reader.setSeries(series);
		XMLParser.writeOutXML(XMLParser.getXMLDocument(reader.getSeriesMetadata()), new File(p.getDestination(), p.getExperimentName()+"_serie"+series+".xml"));
	    }

	    quit(Parameters.QUIT_OK);
	    return;
	}
	
	vtks = new ArrayList<File>();

	if(prog != null) {
	    prog.setIndeterminate(false);
	    prog.setInformations("Converting");
	}

	Printer.println("Conversion has begun...", Printer.REGULAR);

	// Each series produces its own set of timesteps, appended after the previous series' ones
	// through currentTimestep.
	for(int series=0; series<reader.getSeriesCount(); series++) {
	    reader.setSeries(series);

	    int c = reader.getSizeC();
	    int t = reader.getSizeT();
	    int z = reader.getSizeZ();
	    int w = reader.getSizeX();
	    int h = reader.getSizeY();

	    float dx, dy, dz;

	    // Custom resolutions, when given, replace metadata for every series and are read as three
	    // values in X, Y, Z order.
	    float[] res = p.getCustomResolutions();
	    if(res == null) {
		dx = 1;
		dy = 1;
		try {
		    // A missing physical size makes the getter return null, and the NullPointerException
		    // from getValue() is what signals it here.
		    dx = metadata.getPixelsPhysicalSizeX(series).getValue().floatValue();
		    dy = metadata.getPixelsPhysicalSizeY(series).getValue().floatValue();
		}
		catch(NullPointerException npe) {
		    Printer.println("Error: unable to determine lateral resolution, files may be corrupted or lack metadata.", Printer.QUIET);
		    if(prog != null) {
			JOptionPane.showMessageDialog(null, "Unable to determine lateral resolution, files may be corrupted or lack metadata.", "File format error", JOptionPane.ERROR_MESSAGE);
		    }
		    quit(Parameters.QUIT_UNKNOWN_LATERAL_RESOLUTION);
		    return;
		}

		dz = 1;
		try {
		    dz = metadata.getPixelsPhysicalSizeZ(series).getValue().floatValue();
		}
		catch(NullPointerException npe) {
		    if(sourceFile.getName().endsWith(".lif")) {
			if(z > 1) {
			    try {
				// For .lif files the Z step is the total Z length divided by the number of gaps
				// between slices, scaled by 1000000; e.g. 11 slices give 10 gaps.
				float ztotal = Float.parseFloat((String)reader.getSeriesMetadataValue("DimensionDescription|Length 2"));
				dz = (ztotal*1000000/(z-1));
			    }
			    catch(NumberFormatException ex) {
				Printer.println("Error: unable to determine z-step size. Will use 1.0 instead (Error: "+ex.getMessage()+")", Printer.REGULAR);
			    }
			}
			else {
			    Printer.println("One slice only, it is irrelevant to calculate z-step size", Printer.VERBOSE);
			}
		    }
		    else {
			Printer.println("Error: unable to determine z-step size. Please, update the converter.", Printer.QUIET);
			if(prog != null) {
			    JOptionPane.showMessageDialog(null, "Unable to determine z-step size. Someone need to update the converter as soon as possible.", "File format error", JOptionPane.ERROR_MESSAGE);
			}
			quit(Parameters.QUIT_UNKNOWN_STEP_SIZE);
			return;
		    }
		}
	    }
	    else {
		dx = res[0];
		dy = res[1];
		dz = res[2];
	    }

	    // A negative step, as a descending Z scan can report, is turned positive so SPACING is
	    // never negative.
	    if(dz < 0) {
		dz = -dz;
	    }

	    Printer.println("Serie #"+(series+1)+" (XYZTC): "+w+"x"+h+"x"+z+"x"+t+"x"+c, Printer.REGULAR);
	    Printer.println("dx: "+dx+", dy: "+dy+", dz: "+dz, Printer.REGULAR);

	    // Zero-padding widths grow with the largest index: with 10 timesteps the width stays 3
	    // (t007), with 1500 it becomes 4 (t1499); channels pad to at least 2.
	    int numdigitTimestep = Math.max(3, (""+(t-1)).length());
	    int numdigitChannel = Math.max(2, (""+(c-1)).length());
	    for(int timestep=0; timestep<t; timestep++) {
		for(int channel=0; channel<c; channel++) {
		    // The timestep part uses the global currentTimestep, not the per-series loop index, so
		    // names from different series do not collide.
		    String filename = p.getExperimentName()+"_t"+String.format(Locale.ROOT, "%0"+numdigitTimestep+"d", currentTimestep)+"_ch"+String.format(Locale.ROOT, "%0"+numdigitChannel+"d", channel)+".vtk.gz";
		    File file = new File(p.getVTKDestination(), filename);
		    File finalfile = new File(p.getDestination(), filename);
		    // A file of the same name already in the destination is deleted first so the later
		    // move by renaming can succeed.
		    if(finalfile.exists()) {
			Printer.println("Removing existing file "+filename, Printer.REGULAR);
			finalfile.delete();
		    }
		    Printer.println("Working with "+filename+"...", Printer.REGULAR);

		    if(prog != null) {
			prog.setSubLabel("Working with "+filename+":");
		    }

		    String header = "# vtk DataFile Version 3.0\n";
		    header += "# Embryomics Properties\n";
		    header += "BINARY\n";
		    header += "DATASET STRUCTURED_POINTS\n";
		    header += "DIMENSIONS "+w+" "+h+" "+z+"\n";
		    header +="SPACING "+String.format(Locale.ROOT, "%.3f", dx)+" "+String.format(Locale.ROOT, "%.3f", dy)+" "+String.format(Locale.ROOT, "%.3f", dz)+"\n";
		    header += "ORIGIN 0.000 0.000 0.000\n";
		    // POINT_DATA is the voxel count of the whole volume, one value per voxel across all Z
		    // planes.
		    header += "POINT_DATA "+w*h*z+"\n";
		    // The unsigned_short scalar type is declared only when raw samples of 9 to 16 bits, two
		    // bytes each, are written; forced 8-bit output keeps only the COLOR_SCALARS line.
		    if(p.force8Bits() == false && reader.getBitsPerPixel() > PIXEL_8BITS && reader.getBitsPerPixel() <= PIXEL_16BITS) {
			header += "SCALARS volume_scalars unsigned_short 1\n";
		    }
		    header += "COLOR_SCALARS scalars 1\n";

		    int previousPercentage = 0;

		    file.createNewFile();
		    FileOutputStream fos = new FileOutputStream(file);
		    GZIPOutputStream foz = new GZIPOutputStream(fos);

		    try {
			foz.write(header.getBytes());

			for(int depth=0 ; depth<z ; depth++) {
			    // Integer percentage of planes done in this file; the first plane gives 0 and is
			    // not printed because only increases are logged.
			    int percentage = (depth * 100)/z;
			    if(percentage > previousPercentage) {
				Printer.println("\tProgression of "+file.getName()+": "+percentage+"%", Printer.VERY_VERBOSE);
				previousPercentage = percentage;
			    }

			    if(prog != null) {
				// The first value is progress within this file, the second is progress over all
				// planes of all series.
				prog.setProgress((depth*1.0)/z, (currentPlane*1.0)/(totalPlane));
			    }

			    // getIndex maps (Z, channel, timestep) to the reader's flat plane index for the
			    // current series.
			    byte[] data = reader.openBytes(reader.getIndex(depth, channel, timestep));

			    // Samples of any depth but 8 bits are decoded and stretched to one byte per pixel;
			    // without a window from parameters, the first plane's maximum is used with 0 as the
			    // lower bound.
			    if(p.force8Bits() && reader.getBitsPerPixel() != PIXEL_8BITS) {
				int[] pixels = getPixelValues(data, reader.getBitsPerPixel(), reader.isLittleEndian());
				
				// The window is built once, from the first stretched plane, and then reused for
				// every later plane and series because it is no longer null.
				if(strechingWindow == null && reader.getBitsPerPixel() <= PIXEL_16BITS) {
				    strechingWindow = new int[] {0, getMaxPixelValue(pixels)};
				}
				
				data = strechPixelValues(pixels, strechingWindow);
			    }

			    foz.write(data);
			    currentPlane++;
			}

			foz.close();
			fos.close();
		    }
		    catch (FormatException | IOException ex) {
			// On failure the partial file is removed and the exception propagates, so quit() is
			// not reached and nothing is moved.
			fos.close();
			file.delete();
			throw ex;
		    }

		    vtks.add(file);
		}
		
		// Advanced once per timestep after all channels, keeping every channel of a timestep under
		// the same t number.
		currentTimestep++;
	    }
	}

	if(prog != null) {
	    prog.setInformations("Quitting");
	    prog.setComplete();
	}

	quit(Parameters.QUIT_OK);
    }

    /**
     * When the destination or its temporary VTK folder is missing, there is nothing to move and
     * the move step is skipped.
     */
    private void quit(int status) {
	// Applies to every status, including errors: whenever the temporary directory exists, its
	// contents are still moved.
	if(p.getDestination() == null || p.getVTKDestination().isDirectory() == false) {
	    if(donotquit) {
		exitStatus = status;
		return;
	    }
	    else
		System.exit(status);
	}

	Printer.println("Moving VTKs to "+p.getDestination().getAbsolutePath(), Printer.REGULAR);

	if(prog != null) {
	    prog.setInformations("Cleaning");
	    prog.setIndeterminate(true);
	}

	// The filter renames each file into the destination as it visits it; the count covers only
	// renames that succeeded.
	Printer.println("Moving "+p.getVTKDestination().listFiles(new FileFilter() {
	    @Override
	    public boolean accept(File pathname) {
		return pathname.renameTo(new File(p.getDestination(), pathname.getName()));
	    }
	}).length+" vtks file(s)...", Printer.VERBOSE);

	Printer.println("Removing VTK folder...", Printer.VERY_VERBOSE);

	// Deleting succeeds only if the folder is now empty; otherwise deletion is retried when the
	// JVM exits.
	if(p.getVTKDestination().delete() == false) {
	    p.getVTKDestination().deleteOnExit();
	}

	// With donotquit the status is kept for getExitStatus() instead of ending the process.
	if(donotquit)
	    exitStatus = status;
	else
	    System.exit(status);
    }
    
    public int getExitStatus() {
	return exitStatus;
    }

    private String getDatasetUrl(String name) {
	String year = name.substring(0, 2);
	int trim = (int)(Math.floor((Integer.parseInt(name.substring(2, 4))-1)/3.0)+1);
	return "Im20"+year+"/Trim"+trim+"/"+name+"/";
    }

    /**
     * Returns null for any bit depth above 16. Samples of 9 to 16 bits, such as 12-bit data, are
     * assembled from byte pairs in the reader's byte order.
     */
    private int[] getPixelValues(byte[] data, int bitdepth, boolean littleEndian) {
	// Stays null for bit depths above 16, since neither branch applies.
	int[] res = null;

	if(bitdepth <= PIXEL_8BITS) {
	    res = new int[data.length];
	    // Masking with 0xFF reads each signed byte as an unsigned 0..255 value.
	    for(int i=0; i<data.length; i++)
		res[i] = data[i] & 0xFF;
	}
	else if(bitdepth <= PIXEL_16BITS) {
	    // Two bytes make one sample; in big-endian order the bytes 0x01, 0x02 give 258, in
	    // little-endian 513.
	    res = new int[data.length/2];
	    for(int i=0; i<data.length; i+=2) {
		int pixel;
		if(!littleEndian) {
		    pixel = ((data[i]&0xFF)<<8) + (data[i+1]&0xFF);
		}
		else {
		    pixel = ((data[i+1]&0xFF)<<8) + (data[i]&0xFF);
		}
		res[i/2] = pixel;
	    }
	}

	return res;
    }

    private int getMaxPixelValue(int[] pixels) {
	// An empty plane yields 0, which with the lower bound 0 makes an equal-bounds window.
	if(pixels.length == 0)
	    return 0;

	int max = pixels[0];
	for(int i=1, l=pixels.length; i<l; i++)
	    max = Math.max(max, pixels[i]);

	return max;
    }

    /**
     * Maps [oldWindow[0], oldWindow[1]] linearly to 0..255 and clamps values outside it, e.g. 2000
     * in window {0,4000} gives 127.
     */
    private byte[] strechPixelValues(int[] values, int[] oldWindow) {
	byte[] res = new byte[values.length];

	for(int i=0; i<res.length; i++) {
	    // Integer arithmetic truncates; equal bounds use a divisor of 1 so a flat window cannot
	    // divide by zero.
	    int strechedValue = (255*(values[i]-oldWindow[0])/(oldWindow[1] == oldWindow[0] ? 1 : oldWindow[1]-oldWindow[0]));
	    strechedValue = Math.max(0, Math.min(255, strechedValue));
		
	    res[i] = (byte)strechedValue;
	}

	return res;
    }
}
