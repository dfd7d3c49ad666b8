package com.cysalix.rflow.core.app.r.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandBuildFailedException;
import com.cysalix.rflow.core.app.r.console.ElementType;
import com.cysalix.rflow.core.app.r.console.Executor;
import com.cysalix.rflow.core.app.r.console.RConsole;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.ui.app.r.console.RConsoleView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.rosuda.JRI.Rengine;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * R in the child process that RSessionManager starts: a value read back, the console, restart,
 * the rcommons.R functions the jobs rest on, and R's output width.
 */
public class RSessionTest {

	/** A console without a view: it keeps what R writes. */
	public static class TextConsole extends RConsole {
		final StringBuffer text = new StringBuffer();

		@Override
		protected void processAppend(String data, ElementType type) {
			text.append(data);
		}

		@Override
		protected boolean errorOccured() {
			return false;
		}

		@Override
		protected void handleCommandBuildFailedException(CommandBuildFailedException e) {
		}

		@Override
		public String rChooseFile(Rengine rEngine, int newFile) {
			return null;
		}
	}

	public static TextConsole start(boolean process) {
		// Set before restart, which starts R in the chosen mode: true for a child process, false
		// for embedded.
		Rflow.develSettings().putValue(DevelSettings.KEY_R_PROCESS, process);
		TextConsole console = new TextConsole();
		R.initClient(console);
		R.sessionManager().restart(true);
		// Blocks until the session is up, so callers can use R.client() at once.
		R.sessionManager().waitFor();
		return console;
	}

	static BasicCommand run(String text) {
		BasicCommand command = new BasicCommand(text);
		// Without capture, getOutput would have nothing to return.
		command.setCaptureOutput(true);
		R.receiver().passCommand(command);
		command.waitForCommand();
		return command;
	}

	/** The jobs of the R session, through RClient and the console. */
	static void checkJobs(TextConsole console) throws Exception {
		RClient r = R.client();
		// 1 + 2 + ... + 10 = 55.
		assertEquals(55, r.evalGet("sum(1:10)").asInteger());

		// console: a command, its output and the next prompt
		assertTrue(run("cat(6 * 7, '\\n')").getOutput().contains("42"));
		// After the output the console shows R's next prompt "> ", which shows the command has
		// finished.
		assertTrue(console.text.toString().endsWith("> "));

		// object browser
		r.eval("x <- data.frame(a = 1:3, b = letters[1:3])");
		RObject x = r.getObject("x");
		assertTrue(x.isFlag(RObject.FLAG_DATA_FRAME));
		// 3 rows and 2 columns, from a = 1:3 and b = letters[1:3].
		assertArrayEquals(new int[] { 3, 2 }, x.getDim());
		// the data view's row count
		assertEquals(Integer.valueOf(3), r.getLength("x"));
		assertEquals("x", r.getObjects(null, false, 100).getObjects().get(0).getName(false));
		// Limit 1 lists only the first column, x$a.
		RObjectSet columns = r.getObjects(x, false, 1);
		assertEquals(1, columns.getObjects().size());
		assertEquals("x$a", columns.getObjects().get(0).getFullName());

		// script editor: completion, arguments, syntax, parsing
		assertTrue(Arrays.asList(r.supportList("su").getNames()).contains("sum"));
		assertEquals("formula", r.argList("lm").get(0).getParam());
		// checkSyntax returns a message for incomplete code such as an unclosed "(" and null for
		// valid code.
		assertNotNull(r.checkSyntax("a <- ("));
		assertNull(r.checkSyntax("a <- 1"));
		SentenceInfo info = r.parseToNodes("y <- lm(a ~ b, data = x)", false)[0];
		assertEquals("y", info.getSymbol());
		assertEquals("lm", info.getFunction());

		// help and working directory
		assertTrue(r.getHtmlHelp("lm", false).contains("Fitting Linear Models"));
		assertNull(r.getHtmlHelp("noSuchTopicAnywhere", false));
		// Canonical paths on both sides, so two spellings of the same directory compare equal.
		String dir = Files.createTempDirectory("rsession").toFile().getCanonicalPath();
		assertTrue(r.setWD(dir));
		assertEquals(dir, new File(r.getWorkingDirectory()).getCanonicalPath());

		run(r.getClearObjectsCommand());
		// After the clear command, the global environment lists no objects.
		assertEquals(0, r.getObjects(null, false, 100).getObjects().size());
	}

	@Test(timeout = 180000)
	public void childProcess() throws Exception {
		TextConsole console = start(true);
		assertTrue(R.client() instanceof RpcRClient);
		checkJobs(console);

		// an interrupted command ends before its loop does, and a restarted R answers
		BasicCommand loop = new BasicCommand("i <- 0; while (i < 1e9) i <- i + 1");
		R.receiver().passCommand(loop);
		Thread.sleep(1000);
		R.console().stop(true);
		loop.waitForCommand();
		assertEquals("TRUE", R.client().evalGet("as.character(i < 1e9)").asString());
		R.sessionManager().restart(false);
		R.sessionManager().waitFor();
		// .rflowSilent must exist again after the restart, so the helper functions are loaded into
		// the new session.
		assertEquals("TRUE", R.client().evalGet("as.character(exists('.rflowSilent'))").asString());
	}

	/**
	 * A flow run of a script node with a breakpoint on its second line stops in R's browser
	 * before that line; "c" (the debug bar's Continue) finishes the run.
	 */
	@Test(timeout = 180000)
	public void flowRunStopsAtBreakpoint() throws Exception {
		start(true);
		FreeNodeModel script = new FreeNodeModel("x <- 1\ny <- x + 1");
		script.getBreakpoints().add(2);
		FlowNode node = (FlowNode) new ViewLayout(new NodeModel[] { script }).getGraph().getVertices().iterator().next();
		Command command = Executor.getScriptExecutor().buildCommand(new NodeTaskEntry(node), null,
				FlowRunOption.createRunSelectedNodeOption(false));
		R.receiver().passCommand(command);
		// Waits up to 300 x 100 ms = 30 s for R's browser to ask for input.
		for (int i = 0; i < 300 && !R.console().isDebugWaitingForInput(); i++) {
			Thread.sleep(100);
		}
		assertTrue(R.console().isDebugWaitingForInput());
		// "1 FALSE": x is already 1 and y does not exist yet.
		assertEquals("1 FALSE", R.client().evalGet("paste(x, exists('y'))").asString());
		run("c");
		command.waitForCommand();
		assertEquals(2, R.client().evalGet("y").asInteger());
	}

	/** The program's console view; width() is the output width it asks of R. */
	static class WidthConsole extends RConsoleView {
		WidthConsole() {
			super(FileEditManager.getInstance());
		}

		int width() {
			return output.getConsoleWidth();
		}

		void fill() {
			for (int i = 0; i < 100; i++) {
				// Each line is 30 copies of "value" joined by spaces, 179 characters, so it wraps
				// at both console widths.
				output.append(String.join(" ", Collections.nCopies(30, "value")) + "\n", ElementType.OUTPUT);
			}
		}

		void scrollToBottom() {
			output.scrollToBottom();
		}
	}

	/** Waits up to 10 s for R's getOption("width") to be the console's, and gives it. */
	static int checkWidth(WidthConsole console) throws Exception {
		int[] expected = new int[1];
		int actual = 0;
		// Up to 100 x 100 ms = 10 s, because R takes up the new width only after the console
		// reports it.
		for (int i = 0; i < 100; i++) {
			// The width is read on the event thread, where the view is laid out.
			SwingUtilities.invokeAndWait(() -> expected[0] = console.width());
			actual = R.client().evalGet("getOption('width')").asInteger();
			if (actual == expected[0]) {
				break;
			}
			Thread.sleep(100);
		}
		// Above 10 rules out a console that was not laid out yet and reports no width.
		assertTrue(expected[0] > 10);
		assertEquals(expected[0], actual);
		return actual;
	}

	/** R's output width follows the console: after its layout, a resize and a restart of R. */
	@Test(timeout = 180000)
	public void consoleWidth() throws Exception {
		// Set here rather than through start(), because this test builds its own console view
		// before R starts.
		Rflow.develSettings().putValue(DevelSettings.KEY_R_PROCESS, true);
		WidthConsole[] console = new WidthConsole[1];
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			console[0] = new WidthConsole();
			R.initClient(console[0]);
			frame.add(console[0].getView());
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
		try {
			R.sessionManager().restart(true);
			R.sessionManager().waitFor();
			int narrow = checkWidth(console[0]);
			// Long wrapped lines, scrolled to the end: widening the console re-wraps them into
			// fewer lines while the view is still scrolled to the old end.
			SwingUtilities.invokeAndWait(() -> console[0].fill());
			SwingUtilities.invokeAndWait(() -> console[0].scrollToBottom());
			SwingUtilities.invokeAndWait(() -> frame.setSize(900, 300));
			int wide = checkWidth(console[0]);
			assertTrue(wide > narrow);
			R.sessionManager().restart(true);
			R.sessionManager().waitFor();
			// The restarted R gets the current console width, not a default one.
			assertEquals(wide, checkWidth(console[0]));
		} finally {
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		}
	}

	@AfterClass
	public static void stopR() {
		R.sessionManager().shutdown();
	}
}
