/*
 * Builds a window with a label and progress bar for each ProgressTarget value above a read-only
 * scrolling log, and shows it as soon as it is constructed. Callers name a row by ProgressTarget,
 * whose ordinal indexes both arrays, so the arrays always hold one slot per enum value in
 * declaration order.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * 
 * Fortschrittsfenster: Gesamtfortschritt, aktueller Schritt und Log Ausgabe
 * 
 */
public class LogWindow extends JFrame {
	private static final long serialVersionUID = 1L;
	private JTextArea logArea = new JTextArea();
	/**
	 * Sized from ProgressTarget.values(), so a new enum value gets its own row without other
	 * changes.
	 */
	private JLabel[] progressLabels = new JLabel[ProgressTarget.values().length];
	private JProgressBar[] progressBars = new JProgressBar[ProgressTarget.values().length];
	
	public LogWindow(String version) {
		super("BSC Updater " + version);
		JPanel progressPanel = new JPanel(new GridLayout(0, 1, 0, 4));
		for(int i = 0; i < ProgressTarget.values().length; i++) {
			this.progressLabels[i] = new JLabel(" ");
			this.progressBars[i] = new JProgressBar();
			this.progressBars[i].setStringPainted(true);
			progressPanel.add(this.progressLabels[i]);
			progressPanel.add(this.progressBars[i]);
		}
		this.logArea.setEditable(false);
		this.getContentPane().add(progressPanel, BorderLayout.NORTH);
		this.getContentPane().add(new JScrollPane(this.logArea), BorderLayout.CENTER);
		// Closing the window ends the whole JVM, including any work still running.
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.setSize(700, 500);
		this.setLocationRelativeTo(null);
		this.setVisible(true);
	}
	
	public void appendText(String text) {
		this.logArea.append(text);
		// Putting the caret at the document end makes the scroll pane follow the newest text.
		this.logArea.setCaretPosition(this.logArea.getDocument().getLength());
	}
	
	public void setProgressText(ProgressTarget target, String text) {
		this.progressLabels[target.ordinal()].setText(text);
	}
	
	public void setProgressRange(ProgressTarget target, int min, int max) {
		this.progressBars[target.ordinal()].setMinimum(min);
		this.progressBars[target.ordinal()].setMaximum(max);
	}
	
	public void setProgressValue(ProgressTarget target, int value) {
		this.progressBars[target.ordinal()].setValue(value);
	}
}
