package com.cysalix.rcommons.ui.object;

import com.cysalix.rcommons.console.BasicCommand;
import com.cysalix.rcommons.console.Command;
import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.r.RObject;
import com.cysalix.rcommons.ui.common.RCommonsUI;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Displays an R object with the print command.
 * This view does not allow editing.
 *
 */
public class PrintObjectView extends ObjectTypeView {
	
	/** Text pane for displaying the print representation of the object */
	private JTextPane textPane = new JTextPane();
	
	/**
	 * Returns true unless the object is a "more objects" placeholder.
	 * 
	 * @param rObject The R object.
	 */
	public static boolean isViewable(RObject rObject) {
		if (rObject.getName().endsWith("more objects")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Construct the print object view.
	 * 
	 * @param r An interface for operating on the R backend.
	 */
	public PrintObjectView(RInterface r) {
		
		super(r);

		// Configure text area
		textPane.setFont(getCodeFont());
		textPane.setEditable(false);
		
		JScrollPane scrollPane = new JScrollPane(textPane);
		setLayout(new BorderLayout());
		add(scrollPane);
	}
	
	/**
	 * Returns the font used for showing the object output.
	 * 
	 * @return The output font.
	 */
	protected Font getCodeFont() {
		return RCommonsUI.get().getCodeFont();
	}
	
	/**
	 * Evaluates the object's full name in the backend and shows the
	 * captured output.
	 */
	protected void objectChanged() {
		
		String name = getRObject().getFullName();
		
		// Printing is done by evaluating the bare full name with output captured, so the text
		// shown is what the R console would echo for that name.
		final Command c = new BasicCommand(name, false, "");
		c.setCaptureOutput(true);
		r.receiver().passCommand(c);
		// The wait runs on its own thread, so the event dispatch thread is not blocked while the
		// backend works; the text pane is updated on it once the full output is available.
		new Thread(new Runnable() {
			public void run() {
				c.waitForCommand();

				final String s = c.getOutput();
				// A null output leaves the previous text in place instead of clearing the pane.
				if (s != null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							textPane.setText(s);
							// Scrolls back to the top, since setText leaves the caret at the end of
							// long output.
							textPane.setCaretPosition(0);
						}
					});
				}
			}
		}).start();
	}
}
