/*
 * Lets the user opt into a custom spatial resolution (three float step sizes in µm/px) and a
 * custom stretching window (an int min and max). Each option sits behind a checkbox that enables
 * its spinners. Go copies every spinner value and both checkbox states into private fields, clears
 * cancelled and disposes. Cancel, or closing the window, disposes with cancelled left true. Values
 * are copied whether or not their checkbox is on, so callers check isCustomResolution and
 * isCustomStrechingWindow before using the numbers, as Settings does once this modal dialog
 * returns.
 */
package lanvofen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * A dialog that handles advanced user settings
 */
public class SettingsAdvanced extends javax.swing.JDialog implements ActionListener
{
    
    /**
     * The result fields are written only by the Go branch of actionPerformed; until then the
     * getters return these initial values.
     */
    private boolean cusResolution = false;
    private float cusDeltaX = 0, cusDeltaY = 0, cusDeltaZ = 0;
    
    private boolean cusStrech = false;
    /**
     * cusStrechMax also seeds the max spinner in initComponents. This works because field
     * initializers run before the constructor body.
     */
    private int cusStrechMin = 0, cusStrechMax = 65536;
    
    /**
     * Stays true unless Go is pressed, which covers both Cancel and closing from the title bar.
     */
    private boolean cancelled = true;
    
    /**
     * Builds an instance of SettingsAdvanced
     *
     * @param parent the parent of this dialog
     * @param modal indicates whether this dialog is modal or not
     */
    public SettingsAdvanced(java.awt.Frame parent, boolean modal)
    {
        // initComponents must come before initEvents, which attaches listeners to the components
        // it creates.
        super(parent, modal);
        initComponents();
        initEvents();
    }   
    
    /**
     * Initializes listeners for components that need it
     */
    private void initEvents()
    {
        // Only the checkboxes and buttons get listeners. The spinners are read only when Go is
        // pressed.
        customSpatialResolution.addActionListener(this);
        customStrechingWindow.addActionListener(this);
        cancel.addActionListener(this);
        go.addActionListener(this);
    }
    
    /**
     * Creates the components and lays them out
     */
    private void initComponents() {

        customSpatialResolution = new javax.swing.JCheckBox();
        deltaXLabel = new javax.swing.JLabel();
        deltaXSpinner = new javax.swing.JSpinner();
        deltaXUnit = new javax.swing.JLabel();
        deltaYUnit = new javax.swing.JLabel();
        deltaYSpinner = new javax.swing.JSpinner();
        deltaYLabel = new javax.swing.JLabel();
        deltaZLabel = new javax.swing.JLabel();
        deltaZSpinner = new javax.swing.JSpinner();
        deltaZUnit = new javax.swing.JLabel();
        customStrechingWindow = new javax.swing.JCheckBox();
        strechMinSpinner = new javax.swing.JSpinner();
        strechMaxSpinner = new javax.swing.JSpinner();
        strechMaxLabel = new javax.swing.JLabel();
        strechMinLabel = new javax.swing.JLabel();
        cancel = new javax.swing.JButton();
        go = new javax.swing.JButton();

        // Closing from the title bar only disposes the dialog, so cancelled keeps its initial
        // true.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        customSpatialResolution.setFont(new java.awt.Font("Tahoma", 0, 14));
        customSpatialResolution.setText("Use custom spatial resolution");

        deltaXLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        deltaXLabel.setText("\u03B4x:");

        deltaXSpinner.setFont(new java.awt.Font("Tahoma", 0, 14));
        // The value, minimum and step are all Float, so the model holds Float values, which the
        // casts in actionPerformed rely on. The null maximum leaves no upper bound, and each arrow
        // click changes the value by 1.0.
        deltaXSpinner.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(1.0f)));
        // The spinners start disabled, and their checkbox enables them in actionPerformed.
        deltaXSpinner.setEnabled(false);

        deltaXUnit.setFont(new java.awt.Font("Tahoma", 0, 14));
        deltaXUnit.setText("\u00B5m/px");

        deltaYUnit.setFont(new java.awt.Font("Tahoma", 0, 14));
        deltaYUnit.setText("\u00B5m/px");

        deltaYSpinner.setFont(new java.awt.Font("Tahoma", 0, 14));
        deltaYSpinner.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(1.0f)));
        deltaYSpinner.setEnabled(false);

        deltaYLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        deltaYLabel.setText("\u03B4y:");

        deltaZLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        deltaZLabel.setText("\u03B4z:");

        deltaZSpinner.setFont(new java.awt.Font("Tahoma", 0, 14));
        deltaZSpinner.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(1.0f)));
        deltaZSpinner.setEnabled(false);

        deltaZUnit.setFont(new java.awt.Font("Tahoma", 0, 14));
        deltaZUnit.setText("\u00B5m/px");

        customStrechingWindow.setFont(new java.awt.Font("Tahoma", 0, 14));
        customStrechingWindow.setText("Use custom streching window");

        strechMinSpinner.setFont(new java.awt.Font("Tahoma", 0, 14));
        // An Integer model from 0 with no upper bound; the Integer casts in actionPerformed rely
        // on it.
        strechMinSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, null, 1));
        strechMinSpinner.setEnabled(false);

        strechMaxSpinner.setFont(new java.awt.Font("Tahoma", 0, 14));
        // Starts at cusStrechMax, 65536, so an untouched max spinner yields that value on Go.
        strechMaxSpinner.setModel(new javax.swing.SpinnerNumberModel(cusStrechMax, 0, null, 1));
        strechMaxSpinner.setEnabled(false);

        strechMaxLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        strechMaxLabel.setText("max:");

        strechMinLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        strechMinLabel.setText("min:");

        cancel.setFont(new java.awt.Font("Tahoma", 0, 14));
        cancel.setText("Cancel");

        go.setFont(new java.awt.Font("Tahoma", 0, 14));
        go.setText("Go");

        // GroupLayout requires every component to be placed in both the horizontal and the
        // vertical group.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the three delta rows share label, spinner and unit columns indented 41
        // pixels under their checkbox. The stretch rows are indented 29 pixels and keep a 45-pixel
        // right margin. A flexible gap pushes Cancel and Go to opposite edges.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(customStrechingWindow, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(41, 41, 41)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(deltaZLabel)
                            .addComponent(deltaYLabel)
                            .addComponent(deltaXLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(deltaZSpinner)
                            .addComponent(deltaYSpinner)
                            .addComponent(deltaXSpinner))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(deltaZUnit)
                            .addComponent(deltaYUnit, GroupLayout.Alignment.TRAILING)
                            .addComponent(deltaXUnit, GroupLayout.Alignment.TRAILING)))
                    .addComponent(customSpatialResolution, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cancel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(go, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(29, 29, 29)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(strechMinLabel)
                            .addComponent(strechMaxLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(strechMaxSpinner)
                            .addComponent(strechMinSpinner))
                        .addGap(45, 45, 45)))
                .addContainerGap())
        );
        // Vertically, each checkbox is followed by its baseline-aligned rows, and a flexible gap
        // before the last row keeps Cancel and Go at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(customSpatialResolution)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deltaXLabel)
                    .addComponent(deltaXSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(deltaXUnit))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deltaYLabel)
                    .addComponent(deltaYSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(deltaYUnit))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deltaZLabel)
                    .addComponent(deltaZSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(deltaZUnit))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(customStrechingWindow)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(strechMinLabel)
                    .addComponent(strechMinSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(strechMaxLabel)
                    .addComponent(strechMaxSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancel)
                    .addComponent(go))
                .addContainerGap())
        );
        pack();
    }
    
    /**
     * Wether or not the user specified custom spatial resolutions
     *
     * @return true if the user specified custom spatial resolutions
     */
    public boolean isCustomResolution(){return cusResolution;}
    
    /**
     * Gets the custom delta x
     *
     * @return the custom delta x
     */
    public float getCustomDeltaX(){return cusDeltaX;}
    
    /**
     * Gets the custom delta y
     *
     * @return the custom delta y
     */
    public float getCustomDeltaY(){return cusDeltaY;}
    
    /**
     * Gets the custom delta z
     *
     * @return the custom delta z
     */
    public float getCustomDeltaZ(){return cusDeltaZ;}
    
    /**
     * Wether or not the user specified a custom streching window
     *
     * @return true if the user specified a custom streching window
     */
    public boolean isCustomStrechingWindow(){return cusStrech;}
    
    /**
     * Gets the custom streching window min
     *
     * @return the custom streching window min
     */
    public int getCustomStrechingMin(){return cusStrechMin;}
    
    /**
     * Gets the custom streching window max
     *
     * @return the custom streching window max
     */
    public int getCustomStrechingMax(){return cusStrechMax;}
    
    /**
     * Was this dialog cancelled ?
     *
     * @return true if it was cancelled, else false
     */
    public boolean wasCancelled(){return cancelled;}
    
    /**
     * Invoked when an action occurs.
     *
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Go copies every value even when a checkbox is off, so the numeric getters are meaningful
        // only together with isCustomResolution and isCustomStrechingWindow.
        if(e.getSource().equals(go))
        {
            cusResolution = customSpatialResolution.isSelected();
            // The casts hold because each delta model was built from Float values, and the model
            // minimum keeps each delta at or above zero.
            cusDeltaX = ((Float)deltaXSpinner.getValue()).floatValue();
            cusDeltaY = ((Float)deltaYSpinner.getValue()).floatValue();
            cusDeltaZ = ((Float)deltaZSpinner.getValue()).floatValue();
            cusStrech = customStrechingWindow.isSelected();
            // Both stretch values are at least 0, as enforced by the spinner models built in
            // initComponents.
            cusStrechMin = ((Integer)strechMinSpinner.getValue()).intValue();
            cusStrechMax = ((Integer)strechMaxSpinner.getValue()).intValue();
            // cancelled is cleared only after every field is copied, and dispose then releases the
            // modal wait in the caller.
            cancelled = false;
            dispose();
        }
        else if(e.getSource().equals(cancel))
        {
            // Set explicitly so that Cancel reports the same result as closing the window.
            cancelled = true;
            dispose();
        }
        else if(e.getSource().equals(customSpatialResolution))
        {
            // A checkbox only toggles whether its spinners can be edited; the values already in
            // them are kept and are still read on Go.
            deltaXSpinner.setEnabled(customSpatialResolution.isSelected());
            deltaYSpinner.setEnabled(customSpatialResolution.isSelected());
            deltaZSpinner.setEnabled(customSpatialResolution.isSelected());
        }
        else if(e.getSource().equals(customStrechingWindow))
        {
            // The same toggle applies to the two stretching spinners; unticking keeps their
            // numbers.
            strechMinSpinner.setEnabled(customStrechingWindow.isSelected());
            strechMaxSpinner.setEnabled(customStrechingWindow.isSelected());
        }
    }
    
    /**
     * These component fields are assigned in initComponents before any listener is attached.
     */
    private javax.swing.JButton cancel;
    private javax.swing.JCheckBox customSpatialResolution;
    private javax.swing.JCheckBox customStrechingWindow;
    private javax.swing.JLabel deltaXLabel;
    private javax.swing.JSpinner deltaXSpinner;
    private javax.swing.JLabel deltaXUnit;
    private javax.swing.JLabel deltaYLabel;
    private javax.swing.JSpinner deltaYSpinner;
    private javax.swing.JLabel deltaYUnit;
    private javax.swing.JLabel deltaZLabel;
    private javax.swing.JSpinner deltaZSpinner;
    private javax.swing.JLabel deltaZUnit;
    private javax.swing.JButton go;
    private javax.swing.JLabel strechMaxLabel;
    private javax.swing.JSpinner strechMaxSpinner;
    private javax.swing.JLabel strechMinLabel;
    private javax.swing.JSpinner strechMinSpinner;
}
