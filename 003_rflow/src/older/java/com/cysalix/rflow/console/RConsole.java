/*
 * Shows the embedded R engine's console in a Swing window and serves as R's main-loop callback
 * target. R writes text through rWriteConsole, which either appends it to the output pane at once
 * or collects it in a buffer that is flushed when the output type changes, the buffer would
 * overflow, R asks for input, or the buffering setting changes. When R wants input, rReadConsole
 * shows the prompt and takes the next command from the shared CommandReceiver, which the input
 * pane feeds on Enter or Escape. The input pane keeps a command history browsed with the arrow
 * keys, and Ctrl+Enter turns the typed or last command into a new flow node.
 */
package com.cysalix.rflow.console;

import com.cysalix.rflow.ActionManager;
import com.cysalix.rflow.CommandReceiver;
import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.Setting;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.base.SentenceNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.CodingTextPane;
import com.cysalix.rflow.util.NoWrapEditorKit;
import com.cysalix.rflow.util.SizeLimitVector;
import com.cysalix.rflow.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

public class RConsole implements RMainLoopCallbacks, PropertyChangeListener {
	private final SizeLimitVector<String> commandHistory = new SizeLimitVector<>(512);
	/**
	 * Cursor into the history, from 0 to the history size; the size itself means a fresh, empty
	 * input line.
	 */
	private int histPos = commandHistory.size();

	private Rflow rflow;
	private JFrame dialog;
	private JTextPane output;
	private CodingTextPane input;
	private JScrollPane outputSp;
	private CommandReceiver receiver;

	/**
	 * Read from the settings at startup and kept current through propertyChange.
	 */
	private boolean useBuffer;
	private static final int BUFFER_SIZE = 1024;
	private StringBuffer buffer = new StringBuffer(BUFFER_SIZE);
	/**
	 * Output type of the text now in the buffer; a value above 0 is shown with the error style, 0
	 * or below with the normal style.
	 */
	private int currentOutputType = 0;

	public RConsole(Rflow rflow) {
		this.rflow = rflow;
		receiver = rflow.receiver;

		useBuffer = (Boolean)Rflow.setting.getProperty(Setting.Key.USE_CONSOLE_BUFFER);
		Rflow.setting.addPropertyChangeListener(Setting.Key.USE_CONSOLE_BUFFER, this);

		// Set RConsole output area
		output = new JTextPane();
		output.setFont(Prefs.CODE_FONT);
		output.setEditable(false);
		output.setEditorKit(new NoWrapEditorKit());
		SwingUtils.setTabs(output, 4);
		outputSp = new JScrollPane(
				output,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		outputSp.setBorder(new EmptyBorder(0, 0, 0, 0));

		// Set RConsole input area
		input = new CodingTextPane();
		input.setIntend(false);
		input.setPreferredSize(new Dimension(400, 50));
		input.setMaximumSize(new Dimension(400, 50));
		input.addKeyListener(new InputKeyHandler());
		input.setBorder(new LineBorder(Color.GRAY, 1));

		// Set RConsole dialog parts
		dialog = new JFrame("R console");
		dialog.setIconImage(FileResource.DESKTOP_16.getImage());
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(createMenuBar(), BorderLayout.NORTH);
		dialog.getContentPane().add(outputSp, BorderLayout.CENTER);
		dialog.getContentPane().add(input, BorderLayout.SOUTH);
		// The window's close button does nothing; only setVisible shows or hides the console.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Converts the visible pixel width to a character count for R's line width,
				// clamped to 10..10000; e.g. 600 px at 7 px per char gives 85, minus 1 leaves 84.
				int charWidth = output.getFontMetrics(output.getFont()).charWidth('R');
				int width = output.getVisibleRect().width/charWidth-1;
				if(width<10)
					width = 10;
				else if(width>10000)
					width = 10000;
				// R's options are updated only once an engine exists.
				if(RCommand.getR()!=null) {
					RCommand.getR().idleEval("options(width="+width+")");
				}
			}
		});
		dialog.setSize(600, 400);
		dialog.setLocation(0, 400);
	}

	private JMenuBar createMenuBar() {
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

		JMenuBar menuBar = new JMenuBar();

		JMenu command = new JMenu(Messages.getString("Menu.command"));

		Action submit = new AbstractAction(Messages.getString("Action.run")) {
			public void actionPerformed(ActionEvent e) {
				submitCommand();
			}
		};
		// Plain Enter runs the typed command and Ctrl/Cmd+Enter creates a node, matching the input
		// pane's key handler.
		submit.putValue(
				Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

		Action create = new AbstractAction(Messages.getString("Action.new_node")) {
			public void actionPerformed(ActionEvent e) {
				createNewNode();
			}
		};
		create.putValue(
				Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, mask));

		command.add(submit);
		command.add(create);
		command.add(rflow.actionManager.getAction(ActionManager.ActionKey.STOP));

		menuBar.add(command);

		return menuBar;
	}

	public boolean isVisible() {
		return dialog.isVisible();
	}

	public void setVisible(boolean visible) {
		dialog.setVisible(visible);
	}

	public void clearConsole() {
		try {
			Document outputDoc = output.getDocument();
			int len = outputDoc.getLength();
			// A trailing "> " prompt is left in place so the console still shows a prompt after
			// clearing.
			if(len > 1 && outputDoc.getText(len-2, 2).equals("> "))
				len -= 2;

			outputDoc.remove(0, len);
			input.getDocument().remove(0, input.getDocument().getLength());
		} catch(BadLocationException e) {
			e.printStackTrace();
		}
	}

	private void append(final String text, final AttributeSet attributeSet) {
		// R's thread writes here too; the document is only changed on the event dispatch thread.
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					append(text, attributeSet);
				}
			});
			return;
		}
		Document document = output.getDocument();
		try {
			document.insertString(document.getLength(), text, attributeSet);
		} catch(BadLocationException e) {
			e.printStackTrace();
		}

		// Keep the output below 65000 characters by dropping the oldest lines
		if(document.getLength()>65000) {
			// Cuts through the end of the first line that reaches the excess, so only whole lines
			// go; e.g. at length 65100 the excess is 100, and a newline at 130 removes 131 chars,
			// leaving 64969. With no such newline exactly the excess is removed.
			int delChar = document.getLength()-65000;

			try {
				String s = document.getText(0, document.getLength());
				int index = s.indexOf('\n', delChar)+1;
				if(index>0)
					document.remove(0, index);
				else
					document.remove(0, delChar);
			} catch(BadLocationException e) {
				e.printStackTrace();
			}
		}

		// Keeps the view scrolled to the newest output.
		output.setCaretPosition(document.getLength());
	}

	private void addToHistory(String command) {
		String s = command.trim();
		// Blank commands are not stored; any stored command resets browsing to the empty line
		// after the newest entry.
		if(s.length()>0) {
			commandHistory.add(command.trim());
			histPos = commandHistory.size();
		}
	}

	private void submitCommand() {
		String command = input.getRawText().trim();
		input.setText("");
		// The receiver hands this text to rReadConsole, which echoes it and records it in history.
		receiver.passCommand(command);
	}

	private void createNewNode() {
		String command = input.getText().trim();
		input.setText("");
		SentenceNodeModel model = new SentenceNodeModel();
		try {
			// An empty input while not browsing history reuses the newest history entry as the
			// node's command.
			if(command.length() < 1 && histPos == commandHistory.size())
				command = commandHistory.get(histPos-1);
			model.setCommand(command);
			rflow.viewer.addNode(new FlowNode(model), null, true);
		} catch(IncompatibleCommandException e1) {
			e1.printStackTrace();
		}
		// The command is recorded even when the node could not take it.
		addToHistory(command);
	}

	private class InputKeyHandler extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			// Skips keys another listener has already handled.
			if(e.isConsumed())
				return;
			CodingTextPane console = (CodingTextPane)e.getSource();
			switch(e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					if(e.isControlDown()) {
						createNewNode();
					} else {
						submitCommand();
					}
					e.consume();
					break;
				case KeyEvent.VK_UP:
					int pos = --histPos;
					// Going past the oldest entry clears the input and leaves the key unconsumed.
					if(pos<0) {
						histPos = 0;
						console.setText("");
						return;
					} else {
						console.setText(getHistory(histPos));
						e.consume();
						break;
					}
				case KeyEvent.VK_DOWN:
					pos = ++histPos;
					// Going past the newest entry stays on the empty line without changing the
					// text.
					if(pos>commandHistory.size()) {
						histPos = commandHistory.size();
						return;
					} else {
						console.setText(getHistory(histPos));
						e.consume();
						break;
					}
				case KeyEvent.VK_ESCAPE:
					// Interrupts R, then passes an empty command so a pending rReadConsole gets an
					// empty line back.
					RCommand.getR().rniStop(0);
					receiver.passCommand("");
					e.consume();
					break;
			}
		}
		
		private String getHistory(int histPos) {
			if(histPos==commandHistory.size())
				return "";
			return commandHistory.get(histPos);
		}
	}

	/**
	 * Writes all buffered text in the style of currentOutputType, then empties the buffer.
	 */
	private void flushBuffer() {
		if(buffer.length()>0) {
			if(currentOutputType>0)
				append(buffer.toString(), Prefs.ERROR_ATTR);
			else
				append(buffer.toString(), Prefs.OUTPUT_ATTR);
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public void rBusy(Rengine re, int which) {
	}

	@Override
	public void rWriteConsole(Rengine re, String text, int oType) {
		if(useBuffer) {
			// A change of output type flushes first, so each flushed block has a single style.
			if(currentOutputType != oType)
				flushBuffer();
			currentOutputType = oType;
			// Flushes before the buffer would pass its 1024-char capacity; text longer than that
			// is still appended whole afterwards.
			if(buffer.length() + text.length() > buffer.capacity())
				flushBuffer();
			buffer.append(text);
		} else {
			if(oType>0)
				append(text, Prefs.ERROR_ATTR);
			else
				append(text, Prefs.OUTPUT_ATTR);
		}
	}

	public String rReadConsole(Rengine re, String prompt, int addToHistory) {
		// Pending output is written before the prompt so it appears above it.
		if(useBuffer)
			flushBuffer();

		append(prompt, Prefs.INPUT_ATTR);
		try {
			String s = receiver.waitForCommand();
			// Echoes the command in the input style and stores it in history before handing it to
			// R.
			append(s + "\n", Prefs.INPUT_ATTR);
			addToHistory(s);
			// R gets a non-empty command with a trailing newline; an empty or null result is
			// returned unchanged.
			return (s==null||s.length()==0) ? s : (s+"\n");
		} catch(Exception e) {
			System.out.println("jriReadConsole exception: "+e.getMessage());
		}
		return null;
	}

	public void rShowMessage(Rengine re, String message) {
	}

	public String rChooseFile(Rengine re, int newFile) {
		FileDialog fd = new FileDialog(
				new Frame(),
				(newFile==0) ? "Select a file" : "Select a new file",
				(newFile==0) ? FileDialog.LOAD : FileDialog.SAVE);
		fd.setVisible(true);
		String res = null;
		// Joins directory and file name; the result is null when the dialog gives neither.
		if(fd.getDirectory()!=null)
			res = fd.getDirectory();
		if(fd.getFile()!=null)
			res = (res==null) ? fd.getFile() : (res+fd.getFile());
		return res;
	}

	public void rFlushConsole(Rengine re) {
		flushBuffer();
	}

	public void rLoadHistory(Rengine re, String filename) {
	}

	public void rSaveHistory(Rengine re, String filename) {
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if(Setting.Key.USE_CONSOLE_BUFFER.getKeyString()
				.equals(e.getPropertyName())) {
			Setting setting = (Setting)e.getSource();
			// Buffered text is written out before the mode changes, so none is left in the buffer
			// when switching to direct output.
			flushBuffer();
			useBuffer = (Boolean)setting.getProperty(Setting.Key.USE_CONSOLE_BUFFER);
		}
	}
}
