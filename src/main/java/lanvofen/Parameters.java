package lanvofen;

import java.io.File;
import java.util.prefs.Preferences;

import utils.Printer;

/**
 * Contains all the conversion parameters.
 */
public class Parameters
{
	private File destinationDirectory, sourceFile;
	private String experimentName;
	private boolean extractMetadataOnly, force8bits;
	private float[]	customResolutions;
	private int[] customStrechingWindow;
	private int verboseLevel;
	
	/**
	 * These values are exit status in case of error.
	 */
	public final static int 
		QUIT_OK									= 0,
		QUIT_SOURCE_NOT_VALID					= 1,
		QUIT_UNKNOWN_STEP_SIZE					= 2,
		QUIT_HEADLESS 							= 3,
		QUIT_WRONG_USAGE 						= 4,
		QUIT_SOURCE_NOT_READABLE 				= 5,
		QUIT_DESTINATION_NOT_WRITABLE 			= 6,
		QUIT_INVALID_EXPERIMENT_NAME 			= 7,
		QUIT_INVALID_EXPERIMENT_DATE 			= 8,
		QUIT_UNKNOWN_LATERAL_RESOLUTION			= 9,
		QUIT_UNKNOWN_ERROR						= 99;

	/**
	 * The node path is this class's fully qualified name, so every instance shares one per-user
	 * preference store.
	 */
	private static Preferences pref = Preferences.userRoot().node(Parameters.class.getName());
	
	/**
	 * Initialize all variables as if there were no argument
	 */
	public Parameters()
	{
		destinationDirectory = null;
		sourceFile = null;
		experimentName = null;
		extractMetadataOnly = false;
		force8bits = false;
		customResolutions = null;
		customStrechingWindow = null;
		// Default verbosity is 1, between quiet (0) and -v (2). The String[] constructor calls this
		// one first, so there an option may then change it.
		verboseLevel = Printer.REGULAR;
	}
	
	/**
	 * Parse String[] args and set all parameters values.
	 * 
	 * @param args the parameters (usually commandline arguments) to parse
	 */
	public Parameters(String[] args)
	{
		this();
		parseParameters(args);
	}
	
	/**
	 * Parse String[] args and set all parameters values.
	 * 
	 * @param args the parameter (usually commandline arguments) to parse
	 */
	private void parseParameters(String[] args)
	{
		int index = 0, length = args.length;
		// The loop stops before the last argument because that one is always taken as the source.
		// So a flag given last is never read as an option, and an option that takes a value can
		// read at most the source as its value.
		while(index < length-1) {
			if(args[index] == null) continue;

			// The value options (-d, -e) consume two slots. The others consume one.
			if("-d".equals(args[index])) { // Destination directory
				setDestination(new File(args[index+1]));
				index += 2;
			}
			else if("-e".equals(args[index])) { // Define experiment name
				setExperimentName(args[index+1]);
				index += 2;
			}
			else if("-m".equals(args[index])) { // Extract metadata only
				setExtractMetadataOnly(true);
				index++;
			}
			else if("-v".equals(args[index])) { // Verbose
				setVerboseMode(Printer.VERBOSE);
				index++;
			}
			else if("-vv".equals(args[index])) { // Even more verbose
				setVerboseMode(Printer.VERY_VERBOSE);
				index++;
			}
			else if("-q".equals(args[index])) { // Quiet
				setVerboseMode(Printer.QUIET);
				index++;
			}
			else if("-f".equals(args[index])) { // Force 8-bits
				setForce8Bits(true);
				index++;
			}
			else {
				// Unrecognised tokens, including -h, are skipped one at a time.
				index++;
			}
		}
		
		// Last parameter has to be the source
		setSource(new File(args[length-1]));

		// Source
		if(sourceFile == null) {
			printUsage();
			System.exit(QUIT_SOURCE_NOT_VALID);
		}
		
		// Destination
		if(destinationDirectory == null) {
			// The absolute path gives a bare file name the current directory as its parent.
			destinationDirectory = sourceFile.getAbsoluteFile().getParentFile();
		}

		// Experiment name
		if(experimentName == null) { // Experiment name will be the first 7 or 8 characters of the filename
			String filename = sourceFile.getName();
			// The 8-character form must be tested first because the 7-character pattern also
			// matches it. For example, "140312aB_t1.tif" gives "140312aB", and "140312a_t1.tif"
			// gives "140312a".
			if(filename.matches("^[0-9]{6}[a-z][A-Z].*$")) {
				experimentName = filename.substring(0, 8);
			}
			else if(filename.matches("^[0-9]{6}[a-z].*$")) {
				experimentName = filename.substring(0, 7);
			}
			else experimentName = null;	
		}
	}

	/** @return the destination directory */
	public File getDestination()
	{
		return destinationDirectory;
	}

	/** @return the destination directory for the VTK series */
	public File getVTKDestination()
	{
		// The VTK series always goes into a "VTK" subdirectory of the destination.
		return new File(destinationDirectory, "VTK");
	}

	/** @return the source file */
	public File getSource()
	{
		return sourceFile;
	}
	
	/** @return the experiment name */
	public String getExperimentName()
	{
		return experimentName;
	}
	
	/** @return true if user wants to generate metadata file only */
	public boolean getExtractMetadataOnly()
	{
		return extractMetadataOnly;
	}
	
	public int getVerboseMode()
	{
		return verboseLevel;
	}

	/** @return true if 8 bits VTK is forced */
	public boolean force8Bits()
	{
		return force8bits;
	}

	public float[] getCustomResolutions()
	{
		return customResolutions;
	}
	
	public int[] getCustomStrechingWindow()
	{
		return customStrechingWindow;
	}
	
	/**
	 * Sets the destination directory. The file f:
	 * - is set as destination directory if f is a directory
	 * - otherwise, the parent directory of f is selected as destination
	 * 
	 * @param f a directory or a file
	 */
	public void setDestination(File f)
	{
		// isDirectory is false for a path that does not exist, so a directory not yet created
		// yields its parent instead.
		if(f.isDirectory())	{
			destinationDirectory = f;
		}
		else {
			destinationDirectory = f.getParentFile();
		}
	}
	
	/** @param f the source */
	public void setSource(File f)
	{
		sourceFile = f;
	}
	
	/**
	 * @param name the experiment name to set
	 */
	public void setExperimentName(String name)
	{
		experimentName = name;
	}
	
	public void setExtractMetadataOnly(boolean extract)
	{
		extractMetadataOnly = extract;
	}
	
	public void setVerboseMode(int mode)
	{
		verboseLevel = mode;
		// The level is also pushed to Printer, which affects all output, not only this instance.
		Printer.setVerboseMode(verboseLevel);
	}

	/** @param f if true, VTK will be 8-bits */
	public void setForce8Bits(boolean f)
	{
		force8bits = f;
	}
	
	public void setCustomResolutions(float[] resolutions)
	{
		customResolutions = resolutions;
	}
	
	public void setCustomStrechingWindow(int[] window)
	{
		customStrechingWindow = window;
	}
	
	/** @return true if enough parameters have been specified, but not source validity  */
	public boolean isReady()
	{
		// This checks only that the values are set. It does not check that the files exist or are
		// writable.
		return destinationDirectory != null && sourceFile != null && experimentName != null;
	}
	
	/** @return a multiline string with all parameters (for debugging purpose) */
	public String toString()
	{
		// Only source, destination and experiment name are listed. Flags, resolutions and
		// verbosity are omitted.
		return "[Source file]: "			+ (sourceFile == null ? "<null>" : sourceFile.getAbsolutePath()) + "\n"
		+ "[Destination directory]: "		+ (destinationDirectory == null ? "<null>" : destinationDirectory.getAbsolutePath()) + "\n"
		+ "[Experiment name]: "			+ (experimentName == null ? "<null>" : experimentName);
	}
	
	/** Print usage to the commandline */
	public static void printUsage()
	{
		System.out.println("NAME\n"
				+"    lanvofen - Convert LOCI compatible file format to compressed VTK for\n"
				+"    BioEmergences\n\n"
				+"LICENSE\n"
				+"    GNU GENERAL PUBLIC LICENSE (Version 3, 29 June 2007)    Copyright (C)  2014  Jean Exemple.\n"
				+"    Permission is granted to copy, distribute and/or modify this document\n"
				+"    under the terms of the GNU Free Documentation License, Version 1.3\n"
				+"    or any later version published by the Free Software Foundation;\n"
				+"    with no Invariant Sections, no Front-Cover Texts, and no Back-Cover Texts.\n"
				+"    A copy of the license is included in the file license.txt\n\n"
				+"SYNOPSIS\n"
				+"    lanvofen [-d DEST] [-e EXP] [-f] [-q|-v|-vv] SRC\n"
				+"    lanvofen [-d DEST] [-e EXP] [-m] [-q|-v|-vv] SRC\n"
				+"    lanvofen [-h]\n\n"
				+"DESCRIPTION\n"
				+"    Convert SRC files to a list of VTK files (one for each timestep).\n"
				+"    SRC must be a single file. Other dataset's files will be automatically\n"
				+"    loaded and converted too.\n"
				+"    -d DEST\n"
				+"        Specify a destination for the VTK. Default value is the same\n"
				+"        directory as the one containing the SRC file.\n\n"
			    +"    -e EXP\n"
				+"        Explicitly define the experiment name. Default value will be\n"
				+"        calculated from the SRC file (the first 7 or 8 characters of the\n"
				+"        filename depending on the microscope).\n\n"
				+"    -m\n"
				+"        Extract metadata only. If the -m option is used, -f and -u are disabled.\n\n"
		        +"    -f\n"
		        +"        Force VTK to be 8-bits data.\n\n"
		        +"    -q|-v|-vv\n"
		        +"        Verbose level:\n"
		        +"        -q : Quiet\n"
		        +"        -v: Verbose\n"
		        +"        -vv: Very verbose\n\n"
		        +"    -h\n"
		        +"        Display this message.\n\n"
		        +"    Exit status:\n"
		        +"        0    if OK or if the user quit the graphic interface,\n\n"
		        +"        1    if SRC file is not properly defined,\n\n"
				+"        2    if z-step size could not be retrieved from the SRC file. This\n"
		        +"             may happend with new file type, or new version of file type,\n\n"
		        +"        3    if lanvofen is run without argument in a headless\n"
		        +"             environment,\n\n"
		        +"        4    if parameters have not been properly specified,\n\n"
		        +"        5    if SRC file does not exist or is not reachable,\n\n"
		        +"        6    if DEST directory does not exist or is not reachable,\n\n"
		        +"        7    if EXP name is not valid. EXP should always start with 6\n"
		        +"             digits indicating the experiment date (yymmdd), follow by\n"
		        +"             one lower-case letter and an optional upper-case letter to\n"
		        +"             specify the microscope in use,\n\n"
		        +"        8    if EXP name is valid, but the date defined by the first six\n"
		        +"             digits does not exist (e.g. 130230: february, 30th 2013),\n\n"
		        +"        9    if the lateral resolution cannot be retrieved.\n\n"
		        +"        99   if an unknown error occured. See log for more details.\n\n"
		        +"AUTHORS\n"
				+"        Written by Jean Exemple 2013-2014, for BioEmergences"
		);
	}
	
	public static String read(String key, String def)
	{
		// Returns def when the key is absent in the per-user preferences node.
		return pref.get(key, def);
	}
	
	public static String read(String key)
	{
		// Returns null when the key is absent.
		return pref.get(key, null);
	}
	
	public static void write(String key, String value)
	{
		// Persists across runs in the user's preference store.
		pref.put(key, value);
	}
	
	public static void clear(String key)
	{
		// Removing an absent key has no effect.
		pref.remove(key);
	}	
}
