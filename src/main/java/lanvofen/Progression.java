/*
 * Shows a Swing window with two progress bars, one for the current timestep and one for overall
 * progress, plus a logo and an information line. Callers push state through setProgress,
 * setSubLabel, setIndeterminate, setInformations and setComplete. The isFinished flag, shared
 * between those setters and windowClosing, decides what closing does: before completion it asks
 * for confirmation and ends the whole process, and after completion it only disposes of the
 * window.
 */
package lanvofen;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

import utils.Ellipsis;

/**
 * Progression window
 * <p>
 * Will display two progress bar, one for each timestep, the other for<br>
 * the  global progression.
 */
public class Progression extends JFrame implements WindowListener
{
	/**
	 * Only setComplete sets this to true, and setProgress sets it back to false. windowClosing
	 * reads it.
	 */
	private	boolean isFinished = false;
	private javax.swing.JLabel informations;
	private javax.swing.JLabel logo;
	private javax.swing.JLabel overallLabel;
	private javax.swing.JProgressBar overallProgression;
	private javax.swing.JLabel timestepLabel;
	private javax.swing.JProgressBar timestepProgression;
	
	/**
	 * Create new form Progression
	 * <p>Initialize components and set all progression bars to 0%
	 */
	public Progression()
	{
		initComponents();
		initEvents();
		// These are static calls on Ellipsis, so whatever they configure is not tied to this
		// window instance.
		Ellipsis.setCustomRelativePosition(0.5);
		Ellipsis.setType(4);
	}
	
	/**
	 * Set completion to 100%	
	 */
	public void setComplete()
	{
		// Filling both bars and setting isFinished lets a later close dispose of the window
		// without asking.
		timestepProgression.setValue(timestepProgression.getMaximum());	
		overallProgression.setValue(overallProgression.getMaximum());
		isFinished = true;
	}
	
	/**
	 * Set sub and overall completion (0:0%; 1:100%).
	 * 
	 * @param sub Sub progression
	 * @param overall overall progression
	 */
	public void setProgress(double sub, double overall)
	{
		// Maps a 0–1 fraction onto the bar's own range as round(fraction*(max-min)+min). For
		// example, with JProgressBar's default range of 0–100, a sub value of 0.374 gives
		// round(37.4) = 37.
		timestepProgression.setValue((int) Math.round(sub * (timestepProgression.getMaximum()-timestepProgression.getMinimum()) + timestepProgression.getMinimum()));
		overallProgression.setValue((int) Math.round(overall * (overallProgression.getMaximum()-overallProgression.getMinimum()) + overallProgression.getMinimum()));
		// Any progress update marks the work as unfinished again, so closing after an earlier
		// setComplete will prompt once more.
		isFinished = false;
	}
	
	public void setSubLabel(String label)
	{
		timestepLabel.setText(label);
	}
	
	/**
	 * @param state true if progression bars should be indeterminate
	 */
	public void setIndeterminate(boolean state)
	{
		timestepProgression.setIndeterminate(state);
		overallProgression.setIndeterminate(state);
	}
	
	/**
	 * @param info the informations to display, with em dash.
	 */
	public void setInformations(String info)
	{
		// The dashed text is cut to fit the label's pixel width at the time of the call, using the
		// label's font metrics. A later resize does not re-fit text that is already set.
		informations.setText(Ellipsis.ellipsis("— " + info + " —", informations.getFontMetrics(informations.getFont()), informations.getWidth()));
	}
	
	/**
	 * Setup all events listener
	 */
	private void initEvents()
	{
		addWindowListener(this);
	}
	
	/**
	 * Create Form and components.
	 */
	private void initComponents() {
		timestepLabel = new javax.swing.JLabel();
		timestepProgression = new javax.swing.JProgressBar();
		overallLabel = new javax.swing.JLabel();
		overallProgression = new javax.swing.JProgressBar();
		logo = new javax.swing.JLabel();
		informations = new javax.swing.JLabel();

		// Closing is handled only in windowClosing. Once finished, windowClosing disposes of the
		// window.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		// Equal minimum and maximum heights fix the window at 228 pixels tall, while the width
		// stays unbounded.
		setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 228));
		setMinimumSize(new java.awt.Dimension(0, 228));
		setResizable(false);

		timestepLabel.setText("Current timestep:");
		timestepLabel.setName("timestepLabel"); 

		timestepProgression.setName("timestepProgression"); 

		overallLabel.setText("Overall progression:");
		overallLabel.setName("overallLabel"); 

		overallProgression.setName("overallProgression"); 

		logo.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		logo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/BioEmergences.png"))); 
		logo.setName("logo");

		informations.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		informations.setText("— Initialization —");
		informations.setName("informations");

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The bars, logo and information label all stretch across the width. The overall bar's
		// preferred width of 337 sets the packed window width.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(overallProgression, GroupLayout.DEFAULT_SIZE, 337, Short.MAX_VALUE)
								.addComponent(timestepProgression, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(logo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(timestepLabel)
												.addComponent(overallLabel))
												.addGap(0, 0, Short.MAX_VALUE))
												.addComponent(informations, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
												.addContainerGap())
				);
		// The flexible gap between the information label and the timestep label takes up any extra
		// vertical space.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(logo)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(informations)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(timestepLabel)
						.addGap(2, 2, 2)
						.addComponent(timestepProgression, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(overallLabel)
						.addGap(2, 2, 2)
						.addComponent(overallProgression, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
				);

		// Sizes the frame to the layout's preferred sizes, within the minimum and maximum set
		// above.
		pack();
	}
	
	/**
	 * Before window is closed, display a message to confirm user actually wants to
	 * stop the conversion. If user quits, the program is immediately exited. Once the conversion
	 * is finished, the window simply closes.
	 */
	public void windowClosing(WindowEvent e)
	{
		if(!isFinished) {
			final int
			ret = JOptionPane.showConfirmDialog(null, "Conversion is not finished yet. Are you sure you want to quit?", "Quitting...", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(ret == JOptionPane.YES_OPTION) {
				// The usage text documents exit status 0 for a user who quits the graphic
				// interface, so this uses QUIT_OK rather than an error code.
				System.exit(Parameters.QUIT_OK);
			}
			// Answering No leaves the window open, because the default close operation does
			// nothing.
			return;
		}
		dispose();
	}
	
	@Override 
	public void windowOpened(WindowEvent e) { }

	@Override 
	public void windowClosed(WindowEvent e) {
		
	}

	@Override 
	public void windowIconified(WindowEvent e) { }

	@Override 
	public void windowDeiconified(WindowEvent e) { }

	@Override 
	public void windowActivated(WindowEvent e) { }

	@Override 
	public void windowDeactivated(WindowEvent e) { }
}
