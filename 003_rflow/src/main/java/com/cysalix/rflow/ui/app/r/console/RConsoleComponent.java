/*
 * Swing front end for an R console: an output area sits above an input field in one scroll pane,
 * and a debug toolbar is added above them while R is browsing. Keys pressed in the input run
 * actions for copy, run, submit, history, clear, cancel and paging. Submitted text becomes a
 * BasicCommand that goes through addCommandListener and then passCommandToReceiver. The history
 * fields inherited from RConsole are shared by the input document listener and the Up/Down
 * actions. Updates raised by R callbacks are posted to the event thread, and R's console width
 * follows the visible output width.
 */
package com.cysalix.rflow.ui.app.r.console;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.BrowseListener;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.ElementType;
import com.cysalix.rflow.core.app.r.console.RConsole;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.object.RObjectViewer;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.item.ItemName;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.rosuda.JRI.Rengine;

/**
 * Basic console component used for command inputs.
 * 
 */
public abstract class RConsoleComponent extends RConsole implements
        BrowseListener {

	private static final Logger LOGGER = Logger
			.getLogger(RConsoleComponent.class.getName());

	/**
	 * Outer component returned by getComponent; its BorderLayout holds the scroll pane in the
	 * centre and, while browsing, a debug toolbar in the north slot.
	 */
	private JPanel panel;
	protected RConsoleOutput output;
	protected RConsoleInput input;
	/**
	 * Kept as a field so the history actions can remove and re-add this same instance around their
	 * setText calls.
	 */
	private InputDocumentListener inputDocumentListener = new InputDocumentListener();

	// ********************************************************************************
	//
	// Initialisation
	//
	// ********************************************************************************

	public RConsoleComponent() {
		// Add browse listener
		addBrowseListener(this);

		// Create components
		output = new RConsoleOutput() {

			@Override
			protected void submitCommand(String command) {
				// Routes text submitted from the output area through the same path as typed input,
				// so it also becomes a BasicCommand with a listener.
				RConsoleComponent.this.submitCommand(command);
			}

			@Override
			protected RConsoleInput getInput() {
				return input;
			}

		};
		// The output reads the input through getInput at call time, so creating the input after
		// the output is fine.
		input = new RConsoleInput(this, output);

		// Create actions
		InputActions actions = new InputActions();
		// WHEN_FOCUSED means these accelerators fire only while the input field owns focus.
		actions.installActions(input, false, JComponent.WHEN_FOCUSED);

		// Map shift+enter to submit command as well
		input.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK),
				actions.get(InputActions.SUBMIT_COMMAND));

		// Layout
		InnerPanel innerPanel = new InnerPanel(output, input);
		// With the vertical bar always shown, the viewport width does not change once output grows
		// past one screen, so the width reported to R stays steady.
		JScrollPane scrollPane = new JScrollPane(innerPanel,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(null);
		scrollPane.getViewport().setBackground(Color.white);
		scrollPane.getViewport().putClientProperty(
				"substancelaf.colorizationFactor", 1.0);

		panel = new JPanel(new BorderLayout());
		panel.add(scrollPane, BorderLayout.CENTER);
		// Resizes queue the width update instead of calling R directly.
		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateConsoleWidth(false);
			}
		});
		// Widening re-wraps the output while the view is still scrolled to its old end, so none
		// of it shows; the viewport changes again once its layout has settled.
		scrollPane.getViewport().addChangeListener(e -> updateConsoleWidth(false));
	}

	protected abstract void addCommandListener(Command command);

	/**
	 * In browse mode the object is looked up by short name in the debug environment, otherwise by
	 * full name among globals; a match focuses its existing item, and anything else opens a new
	 * RObjectViewer in the default object pane.
	 */
	protected void openObject(RObject object) {
		boolean debugEnvObject;
		if (isBrowse()) {
			debugEnvObject = R.client().isDebugEnvObject(
					object.getName(false));
		} else {
			debugEnvObject = R.client().isGlobalObject(object.getFullName());
		}

		if (debugEnvObject) {
			(new ItemName(Apps.R.getId(), object.getFullName()))
					.requestFocus();
		} else {
			Rflow.mainView().openViewAtDefaultObjectPane(
					new RObjectViewer(R.getInterface(), object),
					ViewOpenType.OPEN_NEW, true);
		}
	}

	/**
	 * Width last sent or queued to R; 0 forces the next update through, and the equality check
	 * keeps repeated resize and viewport events from queueing duplicate queries.
	 */
	private int lastWidth;

	/**
	 * Clamps the measured width and sends it to R directly when immediate, otherwise through R's
	 * query queue.
	 */
	private void updateConsoleWidth(boolean immediate) {
		// Make sure connection to R is established. Before the console's layout, or while it is
		// scrolled past the output, no output shows to measure: R is told once it shows.
		if (!R.client().isConnected() || output.getVisibleRect().isEmpty()) {
			return;
		}

		int width = output.getConsoleWidth();

		// Adjust width to reasonable range 10 to 10,000
		if (width < 10) {
			width = 10;
		}
		else if (width > 10000) {
			width = 10000;
		}
		if (width == lastWidth) {
			return;
		}
		lastWidth = width;

		if (immediate) {
			R.client().setConsoleWidth(lastWidth);
			return;
		}

		// Add query to update console width
		R.queryQueue().addQuery(() -> R.client().setConsoleWidth(lastWidth));
	}

	@Override
	public void init(boolean wasCrash) {
		// The base class is initialised before the output is reset.
		super.init(wasCrash);

		// Clear all
		output.init(wasCrash);
		if (wasCrash) {
			// Posted to the event thread, so the clear runs after events already queued, such as
			// earlier appends.
			SwingUtilities.invokeLater(() -> clearConsole());
		}
	}

	@Override
	public void initR(boolean wasBrowse) {
		super.initR(wasBrowse);

		// Set R console width: a new R is told even when the console kept its width.
		lastWidth = 0;
		// Immediate, so R gets the width straight away instead of through the query queue.
		updateConsoleWidth(true);
	}

	@Override
	protected void clearPrompt() {
		super.clearPrompt();
		// The base prompt state is cleared on the calling thread; the output's prompt is cleared
		// on the event thread.
		SwingUtilities.invokeLater(() -> output.clearPrompt());
	}

	/**
	 * Any user edit while a history entry is shown moves histPos to the end, so the edited line is
	 * treated as the scratch entry. Example: with three entries and histPos 1, typing sets histPos
	 * to 3, and Up then recalls entry 2.
	 */
	private class InputDocumentListener implements DocumentListener {

		private void updateHistoryState(DocumentEvent e) {

			// Update or create scratch command
			if (histPos < commandHistory.size()) {
				// If the text cannot be read, the exception is swallowed and histPos is left where
				// it was.
				try {
					historyScratch = e.getDocument().getText(0, e.getLength());
					histPos = commandHistory.size();
				} catch (BadLocationException ex) {
				}
			}
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			updateHistoryState(e);
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			updateHistoryState(e);
		}

		/**
		 * Attribute changes do not alter the text, so history is left alone.
		 */
		@Override
		public void changedUpdate(DocumentEvent e) {
		}

	}

	// ********************************************************************************
	//
	// Actions
	//
	// ********************************************************************************

	/**
	 * Input actions: copy, run, submit command, history, clear.
	 * 
	 */
	private class InputActions extends Actions {

		// ********************************************************************************
		//
		// Action names
		//
		// ********************************************************************************

		private static final String SUBMIT_COMMAND = "SUBMIT_COMMAND";

		/**
		 * Named keys let these actions be looked up later; the constructor fetches SUBMIT_COMMAND
		 * to bind Shift+Enter.
		 */
		private static final String HISTORY_UP = "HISTORY_UP";
		private static final String HISTORY_DOWN = "HISTORY_DOWN";

		// ********************************************************************************
		//
		// Actions
		//
		// ********************************************************************************

		/**
		 * Constructor
		 */
		public InputActions() {
			// Registration order has no effect; each action carries its own accelerator.
			put(new Copy());
			put(new Run());
			put(SUBMIT_COMMAND, new SubmitCommand());
			put(HISTORY_UP, new HistoryUp());
			put(HISTORY_DOWN, new HistoryDown());
			put(new ClearConsole());
			put(new Cancel());
			put(new PageUp());
			put(new PageDown());
		}

		private class Copy extends LoggableAction {

			/**
			 * Constructor
			 */
			public Copy() {
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				// A selection in the output wins even though the input has focus; with no
				// selection the input's text is copied.
				if (output.hasSelection()) {
					output.copy();
				} else {
					input.copy();
				}
			}

		}

		private class Run extends LoggableAction {

			/**
			 * Constructor
			 */
			public Run() {
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				// Same choice as Copy: run the output selection if there is one, otherwise run the
				// input.
				if (output.hasSelection()) {
					output.run();
				} else {
					input.run();
				}
			}

		}

		private class SubmitCommand extends LoggableAction {

			/**
			 * Constructor
			 */
			public SubmitCommand() {
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			}

			@Override
			public void action(ActionEvent e) {
				submitCommand();
			}

		}

		/**
		 * Valid indexes are 0 to size; index size is the scratch slot and gives "" when no scratch
		 * has been saved.
		 */
		private String getHistory(int index) {
			if (index == commandHistory.size()) {
				return (historyScratch == null) ? "" : historyScratch;
			} else {
				return commandHistory.get(index);
			}
		}

		private class HistoryUp extends LoggableAction {

			/**
			 * Constructor
			 */
			public HistoryUp() {
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
			}

			@Override
			public void action(ActionEvent e) {
				// Update or create scratch command
				if (histPos == commandHistory.size()) {
					String currentCommand = input.getText();
					historyScratch = currentCommand;
				}

				// Disable events for history action
				input.getDocument().removeDocumentListener(inputDocumentListener);

				// Move history pointer back one entry
				histPos--;
				// Example: with history ["a","b"] and histPos 2, Up shows "b", then "a"; one more
				// Up clamps histPos to 0 and empties the input.
				if (histPos < 0) {
					histPos = 0;
					input.setText("");
				} else {
					// Recall history
					input.setText(getHistory(histPos));
				}

				// Re-enable events for history action
				input.getDocument().addDocumentListener(inputDocumentListener);
			}

		}

		private class HistoryDown extends LoggableAction {

			/**
			 * Constructor
			 */
			public HistoryDown() {
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
			}

			@Override
			public void action(ActionEvent e) {

				// Move history pointer forward one entry
				histPos++;
				if (histPos > commandHistory.size()) {
					histPos = commandHistory.size();
				} else {
					// Disable events for history action
					input.getDocument().removeDocumentListener(inputDocumentListener);

					// Recall history
					input.setText(getHistory(histPos));

					// Re-enable events for history action
					input.getDocument().addDocumentListener(inputDocumentListener);
				}
			}

		}

		private class ClearConsole extends LoggableAction {

			/**
			 * Constructor
			 */
			public ClearConsole() {
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L,
						UIUtility.MENU_KEY_MASK));
			}

			@Override
			public void action(ActionEvent e) {
				// Only the output is cleared here; the input and the trailing-prompt handling are
				// left to clearConsole.
				output.clear();
			}

		}

		private class Cancel extends LoggableAction {

			public Cancel() {
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			}

			@Override
			public void action(ActionEvent e) {
				// While R is busy, waiting for input or in a continuation, Escape stops it;
				// otherwise it empties a non-empty input.
				if (isBusy() || isBusyWaitingForInput() || isContinue()) {
					stop(false);
				} else if (input.getDocument().getLength() == 0) {
					// Nothing to clear
				} else {
					// Clear input
					input.clear();
				}
			}

		}

		private class PageUp extends AbstractAction {

			public PageUp() {
				putValue(AbstractAction.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Relies on the nesting input, InnerPanel, viewport; moves the view up by one
				// visible height.
				JViewport viewport = (JViewport) input.getParent().getParent();
				Rectangle viewRect = viewport.getViewRect();
				viewport.setViewPosition(new Point(viewRect.x, viewRect.y
						- viewRect.height));
			}

		}

		private class PageDown extends AbstractAction {

			public PageDown() {
				putValue(AbstractAction.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Same nesting assumption as PageUp; scrolls down by one visible height.
				JViewport viewport = (JViewport) input.getParent().getParent();
				Rectangle viewRect = viewport.getViewRect();
				viewport.setViewPosition(new Point(viewRect.x, viewRect.y
						+ viewRect.height));
			}

		}

	}

	// ********************************************************************************
	//
	// Components
	//
	// ********************************************************************************

	private static class InnerPanel extends JPanel implements Scrollable {

		private JComponent output;
		private JComponent input;

		// ********************************************************************************
		//
		// Initialisation
		//
		// ********************************************************************************

		/**
		 * Constructor
		 * 
		 * @param output
		 *            {@link RConsoleOutput} instance
		 * @param input
		 *            {@link RConsoleInput} instance
		 */
		public InnerPanel(JComponent output, JComponent input) {
			super(new BorderLayout());

			this.output = output;
			this.input = input;

			// Layout
			add(output, BorderLayout.NORTH);
			add(input, BorderLayout.CENTER);

			// Components
			setBackground(Color.white);
			putClientProperty("substancelaf.colorizationFactor", 1.0);
		}

		// ********************************************************************************
		//
		// Scrollable interface
		//
		// ********************************************************************************

		@Override
		public Dimension getPreferredSize() {
			// The parent is taken to be the scroll pane's viewport.
			Container viewport = getParent();

			// Get panel sizes
			Dimension outputSize = output.getPreferredSize();
			Dimension inputSize = input.getPreferredSize();

			// Never smaller than the viewport, so the input fills the space below the output.
			// Example: viewport 800x600, output 780x200, input 20 high gives 800x600; output 1200
			// high gives 800x1220.
			return new Dimension(Math.max(viewport.getWidth(), outputSize.width),
					Math.max(viewport.getHeight(), outputSize.height + inputSize.height));
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
				int direction) {
			// Fixed 50-pixel step per wheel or arrow unit in either direction.
			return 50;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect,
				int orientation, int direction) {
			// A block scroll moves one full visible page along the given axis.
			return (orientation == SwingConstants.VERTICAL) ? visibleRect.height
					: visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}

	}

	public Component getComponent() {
		return panel;
	}

	// ********************************************************************************
	//
	// Actions
	//
	// ********************************************************************************

	public void requestFocusOnInput() {
		// Posted to the event thread, so callers on any thread can request focus.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				input.requestFocusInWindow();
			}

		});
	}

	public boolean inputHasFocus() {
		return input.isFocusOwner();
	}

	/**
	 * Clears both documents but keeps a trailing "> " prompt so the console still shows where to
	 * type.
	 */
	public void clearConsole() {
		// Clear output and input
		try {
			Document outputDoc = output.getDocument();
			int len = outputDoc.getLength();

			// Keep trailing prompt
			if (len > 1) {
				String text = outputDoc.getText(len - 2, 2);
				if (text.equals("> ")) {
					len -= 2;
				}
			}
			outputDoc.remove(0, len);

			// The output's prompt state is reset to match the emptied document before the input is
			// emptied.
			output.clearPrompt();
			input.getDocument().remove(0, input.getDocument().getLength());
		} catch (BadLocationException e) {
			LOGGER.log(Level.WARNING, "Failed to clear R console", e);
		}
	}

	public void passOutputCaptureCommand() {
	}

	@Override
	protected void processAppend(final String text, final ElementType type) {
		// invokeLater runs tasks in FIFO order, so appends reach the output in the order R
		// produced them.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				output.append(text, type);
			}
		});
	}

	/**
	 * Trims and submits the text even if it is empty, then empties the input.
	 */
	private void submitCommand() {
		submitCommand(input.getText().trim());
		input.setText("");
	}

	private void submitCommand(String command) {
		BasicCommand c = new BasicCommand(command);
		// The listener is attached before the command is passed on, so it sees the command from
		// the start.
		addCommandListener(c);
		passCommandToReceiver(c, true);
	}

	/**
	 * This base version forwards to the receiver without using addToOutput; subclasses may
	 * override it.
	 */
	protected void passCommandToReceiver(Command command, boolean addToOutput) {
		getReceiver().passCommand(command);
	}

	/**
	 * Open file chooser dialog.
	 * 
	 * @param e
	 *            R engine
	 * @param newFile
	 *            0 to choose a file, otherwise a directory
	 * 
	 * @return path of file if file selected
	 * @see org.rosuda.JRI.RMainLoopCallbacks#rChooseFile(org.rosuda.JRI.Rengine,
	 *      int)
	 */
	@Override
	public String rChooseFile(Rengine e, final int newFile) {
		// Called from R's side; the dialog runs on the event thread through invokeAndWait, which
		// blocks the caller until a choice is made.
		FutureTask<String> task = new FutureTask<>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				File file = UIUtility.chooseFileAwt(Rflow.mainFrame(),
						Messages.getString("Message.select"),
						(newFile == 0) ? JFileChooser.FILES_ONLY
								: JFileChooser.DIRECTORIES_ONLY, WorkingDirectory
								.getWorkingDirectory());

				// Cancelling the dialog gives null, as does any failure caught below.
				return (file == null) ? null : file.getAbsolutePath();
			}

		});

		try {
			SwingUtilities.invokeAndWait(task);
			return task.get();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Failed to choose file.", ex);
			return null;
		}
	}

	// ********************************************************************************
	//
	// Debug
	//
	// ********************************************************************************

	private DebugActions debugActions = new DebugActions();

	/**
	 * Created lazily on the first browse event; its presence in the panel marks the debugger as
	 * active.
	 */
	private Component toolbar;

	/**
	 * Variant shown when a warning is available; also created lazily.
	 */
	private Component errorToolBar;

	/**
	 * Send quit command to R before closing this console.
	 * 
	 * @param wait
	 *            true to send quit command and wait until completed
	 */
	public void quitBrowse(boolean wait) {
		// Check if debugger in use
		if ((toolbar != null && toolbar.getParent() != null)
				|| (errorToolBar != null && errorToolBar.getParent() != null)) {
			BasicCommand command = new BasicCommand("Q");
			addCommandListener(command);
			passCommandToReceiver(command, false);

			// Wait until complete if required
			if (wait) {
				command.waitForCommand();
			}
		}
	}

	@Override
	public void browseStateChanged(final int browse,
			final boolean isWarningAvailable) {
		// Update on event thread
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// 0 removes the debug bars, 1 shows the matching one, and other values are
				// ignored.
				switch (browse) {

				case 0:// Close all

					// Remove toolbar
					if (toolbar != null || errorToolBar != null) {
						panel.remove(toolbar);
						panel.remove(errorToolBar);
						panel.revalidate();
					}
					break;

				case 1:// Show new

					// Create
					if (toolbar == null) {
						// Both bars are built once and reused on later browse events.
						toolbar = createBrowseBar(false);
					}
					if (errorToolBar == null) {
						errorToolBar = createBrowseBar(true);
					}

					// Add toolbar
					Component toolBar = isWarningAvailable ? errorToolBar
							: toolbar;
					// The check stops the bar being added twice and stops the start action running
					// again while it is already shown.
					if (toolBar.getParent() == null) {
						debugActions
								.doAction(isWarningAvailable ? DebugActions.DEBUG_START_ERROR
										: DebugActions.DEBUG_START);
						panel.add(toolBar, BorderLayout.NORTH);
						// Focusing Next lets the plain n, c accelerators work at once.
						if (nButton.isVisible()) {
							nButton.requestFocusInWindow();
						}
						panel.revalidate();
						// Keeps the latest output in view after the toolbar takes space at the
						// top.
						output.scrollToBottom();
					}

					break;

				default:
					break;

				}
			}
		});
	}

	private JButton nButton;

	/**
	 * The warning variant has one button that runs CONTINUE but is labelled quit, 100 wide; the
	 * normal variant has Next, Continue and Quit in a 300-wide grid.
	 */
	private JToolBar createBrowseBar(boolean isWarningAvailable) {
		// Create debug bar
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setFocusable(true);

		// Add label
		toolBar.add(new JLabel("  " + Messages.getString("Message.debug") + "  "));

		// Install actions
		debugActions.installActions(toolBar, true, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		if (isWarningAvailable) {
			JButton button = new JButton(debugActions.get(DebugActions.CONTINUE));
			button.setText(Messages.getString("Button.quit"));
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(button);
			UIUtility.setWidth(100, panel);
			toolBar.add(panel);
		} else {
			JPanel panel = new JPanel(new GridLayout(1, 3, 0, 10));
			// Set only for the normal bar, which is built once, so it refers to that bar's Next
			// button.
			nButton = (JButton) panel.add(new JButton(debugActions
					.get(DebugActions.NEXT)));
			panel.add(new JButton(debugActions.get(DebugActions.CONTINUE)));
			panel.add(new JButton(debugActions.get(DebugActions.QUIT)));
			UIUtility.setWidth(300, panel);
			toolBar.add(panel);

			// Add listener to get focus
			toolBar.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					nButton.requestFocusInWindow();
				}
			});
		}

		// Return
		return toolBar;
	}

	/**
	 * Debug toolbar actions; the three button actions each send a one-letter browse command to R.
	 */
	private class DebugActions extends Actions {

		private static final String DEBUG_START = "DEBUG_START";
		private static final String DEBUG_START_ERROR = "DEBUG_START_ERROR";
		private static final String NEXT = "NEXT";
		private static final String CONTINUE = "CONTINUE";
		private static final String QUIT = "QUIT";

		public DebugActions() {
			put(DEBUG_START, new DebugStart());
			put(DEBUG_START_ERROR, new DebugStartError());
			put(NEXT, new NextAction());
			put(QUIT, new QuitAction());
			put(CONTINUE, new ContinueAction());
		}

		private class DebugStart extends LoggableAction {

			@Override
			public void action(ActionEvent e) {
			}

		}

		private class DebugStartError extends LoggableAction {

			@Override
			public void action(ActionEvent e) {
			}

		}

		private class NextAction extends LoggableAction {

			/**
			 * Constructor
			 */
			public NextAction() {
				// The label shows the command letter, for example "Next  (n)", and a plain N key
				// triggers it.
				putValue(
						Action.NAME,
						Messages.getString("Button.next") + "  ("
								+ "n" + ")");
				putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, 0));
			}

			@Override
			public void action(ActionEvent e) {
				sendBrowseCommand("n");
			}
		}

		private class ContinueAction extends LoggableAction {

			/**
			 * Constructor
			 */
			public ContinueAction() {
				putValue(
						Action.NAME,
						Messages.getString("Button.continue") + "  ("
								+ "c" + ")");
				putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, 0));
			}

			@Override
			public void action(ActionEvent e) {
				sendBrowseCommand("c");
			}

		}

		private class QuitAction extends LoggableAction {

			/**
			 * Constructor
			 */
			public QuitAction() {
				putValue(
						Action.NAME,
						Messages.getString("Button.quit") + "  ("
								+ "Q" + ")");
				// Quit has a mnemonic but, unlike Next and Continue, no plain-key accelerator.
				putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Q);
			}

			@Override
			public void action(ActionEvent e) {
				sendBrowseCommand("Q");
			}

		}

		/**
		 * Browse commands get a listener and go to the receiver with addToOutput false.
		 */
		private void sendBrowseCommand(String command) {
			// Send command
			Command c = new BasicCommand(command);
			addCommandListener(c);
			passCommandToReceiver(c, false);
		}

	}
}
