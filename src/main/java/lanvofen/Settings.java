/*
 * Collects the inputs for one conversion: a source file, a destination directory, an experiment
 * name and two mode checkboxes, plus optional custom resolutions and a stretching window taken
 * from SettingsAdvanced. The browse buttons fill the text fields through a JFileChooser, and
 * browsing a source can also prefill the experiment name. Convert and More both run checkFields,
 * which validates the form and, only on success, copies it into the private fields and clears
 * cancel. More then opens SettingsAdvanced and copies its results. Callers show the dialog and
 * check wasCanceled before trusting the getters, because desfile and expname stay null until a
 * check succeeds.
 */
package lanvofen;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

/**
 * A dialog that handles user settings
 */
public class Settings extends JDialog implements ActionListener
{
    
    /**
     * Assigned only when the source browse returns a file, never from text typed into the source
     * field; checkFields validates this field, not the text.
     */
    private File srcfile = null;
    /**
     * desfile, expname, metadata and force8b are written together by checkFields on success and
     * otherwise keep these defaults.
     */
    private File desfile = null;
    private String expname = null;
    private boolean metadata = false;
    private boolean force8b = false;
    /**
     * Set only on the More path after SettingsAdvanced closes with Go, and set to null there when
     * the matching checkbox was off.
     */
    private float[] customResolutions = null;
    private int[] customStrechingWindow = null;
    
    /**
     * Starts true so that a window closed without a successful check reports a cancel; only a
     * passing checkFields sets it to false.
     */
    private boolean cancel = true;
    
    /**
     * Builds an instance of Settings
     *
     * @param parent the parent of this dialog
     * @param modal indicates whether this dialog is modal or not
     */
    public Settings(Frame parent, boolean modal)
    {
        super(parent,modal);
        // initComponents must run first, because initEvents dereferences the component fields it
        // creates and they are null until then.
        initComponents();
        initEvents();
    }
    

    
    /**
     * Initializes listeners for components that need it
     */
    private void initEvents()
    {
        // The dialog is the single listener for these five controls, and actionPerformed tells
        // them apart by event source. The text fields and force8Bits get no listener and are read
        // only when checkFields runs.
        browseSourceFile.addActionListener(this);
        browseDestinationDirectory.addActionListener(this);
        extractMetadataOnly.addActionListener(this);
        convert.addActionListener(this);
        more.addActionListener(this);
    }
    
    /**
     * Creates the components and lays them out
     */
    private void initComponents()
    {

        logo = new javax.swing.JLabel();
        sourceFileLabel = new javax.swing.JLabel();
        sourceFile = new javax.swing.JTextField();
        browseSourceFile = new javax.swing.JToggleButton();
        destinationDirectoryLabel = new javax.swing.JLabel();
        destinationDirectory = new javax.swing.JTextField();
        browseDestinationDirectory = new javax.swing.JToggleButton();
        experimentNameLabel = new javax.swing.JLabel();
        experimentName = new javax.swing.JTextField();
        extractMetadataOnly = new javax.swing.JCheckBox();
        force8Bits = new javax.swing.JCheckBox();
        more = new javax.swing.JToggleButton();
        convert = new javax.swing.JToggleButton();

        // Closing from the title bar only disposes the dialog and leaves cancel at its current
        // value.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // pack at the end of this method sizes the window to this preferred size, and with
        // resizing off the dialog keeps it.
        setPreferredSize(new java.awt.Dimension(274, 385));
        setResizable(false);

        // The logo is loaded from the classpath, so the image must be packaged under resources.
        logo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/BioEmergences.png")));
        logo.setToolTipText("");

        sourceFileLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        sourceFileLabel.setText("Source file:");

        sourceFile.setFont(new java.awt.Font("Tahoma", 0, 14));

        browseSourceFile.setFont(new java.awt.Font("Tahoma", 0, 14));
        browseSourceFile.setText("Browse...");

        destinationDirectoryLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        destinationDirectoryLabel.setText("Destination directory:");

        destinationDirectory.setFont(new java.awt.Font("Tahoma", 0, 14));

        browseDestinationDirectory.setFont(new java.awt.Font("Tahoma", 0, 14));
        browseDestinationDirectory.setText("Browse...");

        experimentNameLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        experimentNameLabel.setText("Experiment name:");

        experimentName.setFont(new java.awt.Font("Tahoma", 0, 14));

        extractMetadataOnly.setFont(new java.awt.Font("Tahoma", 0, 14));
        extractMetadataOnly.setText("Extract metadata only");

        force8Bits.setFont(new java.awt.Font("Tahoma", 0, 14));
        force8Bits.setText("Force 8 bits conversion");

        more.setFont(new java.awt.Font("Tahoma", 0, 14));
        more.setText("More...");

        convert.setFont(new java.awt.Font("Tahoma", 0, 14));
        convert.setText("Convert");

        // GroupLayout requires every component to be placed in both the horizontal and the
        // vertical group.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, each text field stretches beside its Browse button and the labels and
        // checkboxes share one left-aligned column. More and Convert are fixed at width 91 and
        // pushed to opposite edges by a flexible gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(sourceFile)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(browseSourceFile))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(destinationDirectory)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(browseDestinationDirectory))
                    .addComponent(experimentName)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(logo)
                            .addComponent(sourceFileLabel)
                            .addComponent(destinationDirectoryLabel)
                            .addComponent(experimentNameLabel)
                            .addComponent(extractMetadataOnly)
                            .addComponent(force8Bits))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(more, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(convert, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertically the controls stack top to bottom. Zero gaps tie each label to its field, and
        // baseline groups line up each field with its button.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(logo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sourceFileLabel)
                .addGap(0, 0, 0)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(browseSourceFile)
                    .addComponent(sourceFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(destinationDirectoryLabel)
                .addGap(0, 0, 0)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(browseDestinationDirectory)
                    .addComponent(destinationDirectory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(experimentNameLabel)
                .addGap(0, 0, 0)
                .addComponent(experimentName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(extractMetadataOnly)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(force8Bits)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(more)
                    .addComponent(convert))
                .addContainerGap())
        );
        pack();
    }
    
    /**
     * Returns the source file
     *
     * @return the source file
     */
    public File getSourceFile(){return srcfile;}
    
    /**
     * Returns the destination directory
     *
     * @return the destination directory
     */
    public File getDestinationDirectory(){return desfile;}
    
    /**
     * Returns the experiment name
     *
     * @return the experiment name
     */
    public String getExperimentName(){return expname;}
    
    /**
     * Returns wheter or not the "extract metadata only" mode was selected
     *
     * @return wheter or not the "extract metadata only" mode was selected
     */
    public boolean getExtractMetadataOnly(){return metadata;}
    
    /**
     * Returns wheter or not the "force 8 bits conversion" mode was selected
     *
     * @return wheter or not the "force 8 bits conversion" mode was selected
     */
    public boolean getForce8Bits(){return force8b;}
    
    /**
     * Gets custom resolutions. Can be null if no custom resolutions
     * were specified, or an array of 3 floats otherwise : x resolution,
     * y resolution, z resolution
     *
     * @return custom resolutions or null
     */
    public float[] getCustomResolutions(){return customResolutions;}
    
    /**
     * Gets custom streching window. Can be null if no custom streching
     * window were specified, or an array of 2 ints otherwise : window min,
     * window max
     *
     * @return custom streching window or null
     */
    public int[] getCustomStrechingWindow(){return customStrechingWindow;}
    
    /**
     * Was this dialog cancelled ?
     *
     * @return true if it was cancelled, else false
     */
    public boolean wasCanceled(){return cancel;}

    /**
     * Invoked when an action occurs.
     *
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Dispatch is by event source; each branch handles one control, and any other source has
        // no effect.
        if(e.getSource().equals(browseSourceFile))
        {
            // The chooser opens at whatever the source field holds. A null return means the user
            // cancelled, and nothing changes.
            File f = browse(sourceFile.getText());
            if(f != null)
            {
                sourceFile.setText(f.getAbsolutePath());
                // The experiment name is prefilled only while its field is empty, so a name the
                // user typed is never overwritten.
                if("".equals(experimentName.getText()))
                {
                    String filename = f.getName();
                    // Example: "110215aB_t0.tif" matches the first pattern and gives "110215aB".
                    // "110215a.tif" fails it, matches the second and gives "110215a". A name that
                    // does not start with six digits and a lowercase letter leaves the field
                    // empty. The longer pattern is tested first so that the uppercase letter is
                    // kept.
                    if(filename.matches("^[0-9]{6}[a-z][A-Z].*$"))
                        experimentName.setText(filename.substring(0,8));
                    else if(filename.matches("^[0-9]{6}[a-z].*$"))
                        experimentName.setText(filename.substring(0,7));
                }
                // Only here does the chosen file become the source that checkFields validates.
                srcfile = f;
            }
        }
        else if(e.getSource().equals(browseDestinationDirectory))
        {
            // Starts the directory chooser at the destination text, or at the source path when the
            // destination field is empty.
            File f = browse(destinationDirectory.getText().equals("") ? sourceFile.getText() : destinationDirectory.getText(),BROWSE_FLAG_DIRECTORY);
            if(f != null)
                destinationDirectory.setText(f.getAbsolutePath());
        }
        else if(e.getSource().equals(convert))
        {
            // On success, checkFields has already stored the values and cleared cancel, so dispose
            // ends the dialog with a result. On failure the error has been shown, the dialog stays
            // open and cancel is set to true.
            if(checkFields())dispose();
            else cancel = true;
        }
        else if(e.getSource().equals(more))
        {
            // The form is validated before the advanced dialog opens. On failure nothing more
            // happens and this dialog stays open.
            if(checkFields())
            {
                // Built with no parent and as modal, so setVisible below blocks until
                // SettingsAdvanced is disposed, after which its results can be read.
                SettingsAdvanced sa = new SettingsAdvanced(null, true);
                sa.setLocationRelativeTo(null);
                sa.setVisible(true);
                
                // checkFields has already set cancel to false, so if the advanced dialog was
                // cancelled, cancel goes back to true and this dialog stays open for another try.
                if(!sa.wasCancelled())  
                {
                    // Values are copied only when their checkbox was on; otherwise the field
                    // becomes null, which the getters report as no custom value.
                    if(sa.isCustomResolution())
                    {
                        customResolutions = new float[3];
                        customResolutions[0] = sa.getCustomDeltaX();
                        customResolutions[1] = sa.getCustomDeltaY();
                        customResolutions[2] = sa.getCustomDeltaZ();
                    }
                    else customResolutions = null;
                    
                    if(sa.isCustomStrechingWindow())
                    {
                        customStrechingWindow = new int[2];
                        customStrechingWindow[0] = sa.getCustomStrechingMin();
                        customStrechingWindow[1] = sa.getCustomStrechingMax();
                    }
                    else customStrechingWindow = null;
                    
                    // Accepting the advanced dialog also ends this one, so More followed by Go
                    // acts like Convert plus the extra values.
                    dispose();
                }
                else cancel = true;
            }
        }
        else if(e.getSource().equals(extractMetadataOnly)) 
        {
            // In metadata-only mode the 8-bit box is greyed out. Its selection is kept, but
            // checkFields ignores it while metadata is on.
            force8Bits.setEnabled(!extractMetadataOnly.isSelected());
        }
    }
    
    /**
     * Checks if the fields are correctly filled
     *
     * @return if the fields are correctly filled
     */
    private boolean checkFields()
    {
        // A destination text that is not a directory is replaced by its parent, so
        // "/data/out/run.txt" becomes "/data/out". A path with no parent gives null and the
        // no-destination message.
        File des = new File(destinationDirectory.getText());
        String exp = experimentName.getText();
        if(!des.isDirectory())des = des.getParentFile();
        
        // Checks run in a fixed order and stop at the first failure. Each one shows its own error
        // dialog and returns false without changing any stored value.
        if(srcfile == null)
        {
            JOptionPane.showMessageDialog(null,"No source file choosen","I/O error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if(!srcfile.exists())
        {
            JOptionPane.showMessageDialog(null,srcfile.getName()+" does not exist or is not valid","I/O error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if(des == null)
        {
            JOptionPane.showMessageDialog(null,"No destination directory choosen","I/O error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if(des.exists() && !des.canWrite())
        {
            JOptionPane.showMessageDialog(null,"LanvoFen does not have permissions to write to the destination "+
                                               "directory. It is most likely due to a file system not supported by "+
                                               "your operating system.","I/O error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if(!des.exists())
        {
            // Reached when the chosen directory, or the parent substituted above, is not on disk.
            JOptionPane.showMessageDialog(null,des.getName()+" does not exist or is not valid","I/O error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if(!exp.matches("^[0-9]{6}[a-z][A-Z]?$"))
        {
            JOptionPane.showMessageDialog(null,"Experiment name is not a valid name","Syntax error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else // check date is correct (reject February 30th, for example)
        {
            // The name has passed "^[0-9]{6}[a-z][A-Z]?$" (six digits, a lowercase letter and an
            // optional uppercase one), so the three two-digit slices always parse. They are read
            // as YYMMDD, with years 2000 to 2099.
            int year = 2000+Integer.parseInt(exp.substring(0, 2));
            int month = Integer.parseInt(exp.substring(2, 4))-1;
            int date = Integer.parseInt(exp.substring(4, 6));

            // GregorianCalendar is lenient by default and rolls an invalid date forward instead of
            // failing, so comparing the fields back detects it. Example: "110230a" gives year
            // 2011, month index 1 and day 30, which rolls to 2 March 2011. The month then differs
            // and the name is rejected.
            Calendar cal = new GregorianCalendar(year,month,date);
            
            if(cal.get(Calendar.YEAR) != year || cal.get(Calendar.MONTH) != month || cal.get(Calendar.DATE) != date)
            {
                // Both strings join the numbers without padding; for the example above, realname
                // is "11230" and expectedname is "1132".
                String expectedname = cal.get(Calendar.YEAR)-2000+""+(cal.get(Calendar.MONTH)+1)+""+cal.get(Calendar.DATE);
                String realname = year-2000+""+(month+1)+""+date;
                
                JOptionPane.showMessageDialog(null,"Experiment name does not have a valid date ("+realname+
                                              " corresponds to "+expectedname+" in a regular calendar)","Syntax error",JOptionPane.ERROR_MESSAGE);
                return false;
            }
            else
            {
                // Only here are all results stored together and cancel cleared, so this method
                // never leaves a partly filled set.
                desfile = des;
                expname = exp;
                metadata = extractMetadataOnly.isSelected();
                // Metadata-only mode takes precedence: with both boxes ticked, force8b is false.
                force8b = force8Bits.isSelected() && !metadata;
                cancel = false;
                return true;
            }
        }
        
    }
    
    /**
     * Bit flags for browse. Only BROWSE_FLAG_DIRECTORY is tested, so BROWSE_NOFLAG, which does not
     * contain that bit, selects files.
     */
    private static final int BROWSE_NOFLAG = 1;
    private static final int BROWSE_FLAG_DIRECTORY = 2;
    
    private File browse(String initial)
    {
        return browse(initial,BROWSE_NOFLAG);
    }
    
    private File browse(String initial, int flags)
    {
        // With flags 2, 2 & 2 equals 2 and directories are chosen; with flags 1, 1 & 2 is 0 and
        // files are chosen.
        boolean fordir = (flags & BROWSE_FLAG_DIRECTORY) == BROWSE_FLAG_DIRECTORY;
        JFileChooser jfc = new JFileChooser(initial);
        jfc.setFileSelectionMode(fordir ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        jfc.setDialogTitle("Select a "+(fordir ? "directory" : "file"));
        // The chooser has no parent and returns a selection only when the user presses Select;
        // cancelling or closing yields null.
        int result = jfc.showDialog(null, "Select");
        if(result == JFileChooser.APPROVE_OPTION) return jfc.getSelectedFile();
        else return null;
    }

    /**
     * These component fields are created in initComponents and must not be used before it runs.
     */
    private JToggleButton browseSourceFile;
    private JToggleButton browseDestinationDirectory;
    private JToggleButton convert;
    private JTextField destinationDirectory;
    private JLabel destinationDirectoryLabel;
    private JTextField experimentName;
    private JLabel experimentNameLabel;
    private JCheckBox extractMetadataOnly;
    private JCheckBox force8Bits;
    private JLabel logo;
    private JToggleButton more;
    private JTextField sourceFile;
    private JLabel sourceFileLabel;
    
}
