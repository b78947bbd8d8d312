/*
 * Builds conversion parameters and runs the conversion, then turns its exceptions into exit
 * statuses. Without arguments it shows a settings dialog when a display exists, or prints usage
 * and exits when headless; "-h" prints usage, and any other arguments are parsed as command-line
 * parameters. In dialog mode a progress window is created and passed to the run.
 */
package lanvofen;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JOptionPane;

import loci.formats.FormatException;

public class Launcher {

    private static Progression progress = null;

    public static void main(String[] args) {
	Locale.setDefault(Locale.ENGLISH);	// Force . for decimal separator

	Parameters param = null;

	if(args.length == 0 && GraphicsEnvironment.isHeadless()) {
	    Parameters.printUsage();
	    System.exit(Parameters.QUIT_HEADLESS);
	}
	else if(args.length == 0) {
	    final Settings gui = new Settings(null, true);
	    gui.setLocationRelativeTo(null);
	    gui.setVisible(true);

	    // A cancelled dialog ends the program with the success status and no conversion.
	    if(gui.wasCanceled()) {
		System.exit(Parameters.QUIT_OK);
	    }

	    param = new Parameters();
	    param.setSource(gui.getSourceFile());
	    param.setDestination(gui.getDestinationDirectory());
	    param.setExperimentName(gui.getExperimentName());
	    param.setExtractMetadataOnly(gui.getExtractMetadataOnly());
	    param.setForce8Bits(gui.getForce8Bits());
	    param.setCustomResolutions(gui.getCustomResolutions());
	    param.setCustomStrechingWindow(gui.getCustomStrechingWindow());
	}
	else if(args.length == 1 && "-h".equals(args[0])) {
	    Parameters.printUsage();
	    System.exit(Parameters.QUIT_OK);
	}
	else {
	    // Command-line parameters are validated later by Application.run, which exits with a
	    // wrong-usage status when they are incomplete.
	    param = new Parameters(args);
	}

	try {
	    final Application app = new Application(param);

	    if(args.length == 0 && !GraphicsEnvironment.isHeadless()) {
		progress = new Progression();
		
		// The progress window is shown from a separate thread so the conversion can start on this
		// one at once.
		new Thread(new Runnable() {
		    @Override
		    public void run() {
			progress.setLocationRelativeTo(null);
			progress.setIndeterminate(true);
			progress.setVisible(true);
		    }
		}).start();

		// Both calls leave donotquit false, so a finished run exits the JVM from inside
		// Application.
		app.run(progress);
	    } else {
		app.run();
	    }
	}
	catch(FormatException ex) {
	    System.out.println("Source file format is not valid: "+ex.getMessage());
	    if(progress != null) {
		JOptionPane.showMessageDialog(null, "Source file format is not valid: "+ex.getMessage(), "Format Error", JOptionPane.ERROR_MESSAGE);
	    }
	    // The message dialog appears only in dialog mode, where the progress window exists.
	    System.exit(Parameters.QUIT_SOURCE_NOT_VALID);
	}
	catch(IOException ex) {
	    System.out.println("Input/Output error: "+ex.getMessage());
	    if(progress != null) {
		JOptionPane.showMessageDialog(null, "Input/Output error: "+ex.getMessage(), "I/O Error", JOptionPane.ERROR_MESSAGE);
	    }
	    System.exit(Parameters.QUIT_SOURCE_NOT_READABLE);
	}
    }
}
