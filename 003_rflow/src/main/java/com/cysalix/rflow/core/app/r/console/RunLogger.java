/*
 * Wraps a TaskCommandPack so that a flow run is recorded as a DocBook report and then converted.
 * Before the first real command, it sends R commands that point new graphics devices at numbered
 * PNG files in an image directory. On the next call, it registers as a console listener, starts
 * the log and from then on hands out the wrapped pack's commands. Console text, task and node
 * boundaries and newly appeared plot files all go to a DocbookRunLogWriter. The after-command
 * restores R's device option, ends the log and writes the text, HTML or PDF reports chosen in the
 * flow settings.
 */
package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.base.Resource;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.FlowSetting;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

@Deprecated
public class RunLogger extends CommandPack implements CommandPackListener,
		ConsoleListener, TaskListener {

	private static final Logger LOGGER = Logger.getLogger(RunLogger.class
			.getName());

	private static final String OUTPUT_NAME = "report";

	private TaskCommandPack commandPack;

	private RConsole callBack;

	private FlowSetting flowSetting;

	/**
	 * Counts the newline characters appended so far; logImage records this count as the position
	 * of each image.
	 */
	private long currentLineNum = 0;

	/**
	 * Keys are the image file names already logged; logImage uses the map's size as the count of
	 * logged images.
	 */
	private HashMap<String, Long> imgFilePosMap = new HashMap<String, Long>();

	private RunLogWriter writer;

	private File logDir;

	private File imageDir;

	private File docbookXml;

	public RunLogger(TaskCommandPack taskCommandPack, RConsole callBack,
			File outputDir, FlowSetting flowSetting) {
		super();
		this.commandPack = taskCommandPack;
		this.callBack = callBack;
		this.logDir = outputDir;
		this.flowSetting = flowSetting;
		// flowModel stays null when the active resource is not a FlowModel, and LoggingExecuter
		// then falls back to the script executor.
		Resource resource = Rflow.mainView().getActiveResource();
		FlowModel flowModel = null;
		if (resource instanceof FlowModel) {
			flowModel = (FlowModel) resource;
		}
		// Replacing the wrapped pack's executor is what gets node start and end markers into the
		// log.
		this.commandPack.setExecuter(new LoggingExecuter(flowModel));
		addCommandListener(this);
		// OUTPUT_ITEMS is a comma-separated list; only "script" is checked here, and it is passed
		// to the writer as a flag.
		String[] outputItems = ((String) flowSetting
				.getProperty(FlowSetting.Key.OUTPUT_ITEMS)).split(",");
		HashSet<String> outputItemSet = new HashSet<String>();
		for (String item : outputItems) {
			outputItemSet.add(item);
		}
		// The DocBook file is report.xml, and every converted report shares the base name report
		// in the same directory.
		docbookXml = new File(outputDir, OUTPUT_NAME + ".xml");
		writer = new DocbookRunLogWriter(docbookXml, "UTF-8",
				outputItemSet.contains("script"));
	}

	/**
	 * Builds workspaceDir/yyyyMMdd/base_NNN, using the first sequence number from 001 that does
	 * not exist yet. For example, with analysis.rflow, and analysis_001 already present, the
	 * result is analysis_002. The three-digit padding grows to four digits past 999.
	 */
	public static File getNewRunLogDir(File workspaceDir, File target) {
		if (target == null) {
			// A null target gives the base name new_flow.
			target = new File("new_flow");
		}
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File dir = new File(workspaceDir, date);
		String baseName = FilenameUtils.removeExtension(target.getName());
		File outputDir = new File(dir, baseName);
		int seq = 0;
		DecimalFormat df = new DecimalFormat("000");
		do {
			seq++;
			outputDir = new File(dir, baseName + "_" + df.format(seq));
		} while (outputDir.exists());
		return outputDir;
	}

	/**
	 * Listeners in this list are attached to each command built by getAfterCommand, after its
	 * report-building listener.
	 */
	private List<CommandListener> commandListeners = new ArrayList<>();

	public void addCommandListnerForAfterCommand(CommandListener commandListener) {
		commandListeners.add(commandListener);
	}

	/**
	 * Builds a composite of two R commands: close every device above the null device, then restore
	 * the device option saved by the header. When firstCommand is false, no header was sent, so
	 * each part sends only a newline and leaves R's state untouched.
	 */
	public Command getAfterCommand() {
		Command command = new BasicCommand(
				// dev.off()
				new BasicCommand("while(dev.cur() > 1){dev.off()}") {
					@Override
					public String getCommand() {
						if (!firstCommand) {
							return "\n";
						}
						return super.getCommand();
					}
				},
				// options(device=get(".deviceTemp", envir=???))
				new BasicCommand("options(device=get(\".deviceTemp\", envir="
						+ R.client().getRflowEnvCommand() + "))") {
					@Override
					public String getCommand() {
						if (!firstCommand) {
							return "\n";
						}
						return super.getCommand();
					}
				});
		// On either finish or cancel, the log is ended if it was started, and the reports are
		// built unless this pack was canceled.
		command.addCommandListener(new CommandAdapter() {
			@Override
			public void commandFinished(Command finishedCommand) {
				finished();
			}

			@Override
			public void commandCanceled(Command canceledCommand) {
				finished();
			}

			private void finished() {
				// logImage runs first, so that plots completed by the device close above are
				// written into the log before endLog.
				if (init) {
					logImage();
					try {
						writer.endLog();
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
				}
				// A canceled run keeps its DocBook XML but gets no converted reports.
				if (RunLogger.this.isCanceled()) {
					return;
				}
				callBack.info("Creating report files...");
				callBack.flushBuffer();
				if (docbookXml == null || !docbookXml.exists()) {
					return;
				}
				// REPORT_TYPES is comma separated; for example, "html,pdf" builds report.html and
				// report.pdf but no text file. Each format fails on its own: its error goes to the
				// console and the next format is still tried.
				String[] formats = ((String) flowSetting
						.getProperty(FlowSetting.Key.REPORT_TYPES)).split(",");
				HashSet<String> formatSet = new HashSet<String>();
				for (String format : formats) {
					formatSet.add(format);
				}
				if (formatSet.contains("text")) {
					try {
						RunLogConverter
								.convertDocbookToText(
										docbookXml,
										new File(logDir, OUTPUT_NAME + ".txt"),
										(String) flowSetting
												.getProperty(FlowSetting.Key.TEXT_ENCODING));
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
						callBack.info("Failed to create text report: "
								+ e.getMessage());
					}
				}
				if (formatSet.contains("html")) {
					try {
						RunLogConverter.convertDocbookToHtml(
								docbookXml,
								new File(logDir, OUTPUT_NAME + ".html"));
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
						callBack.info("Failed to create html report: "
								+ e.getMessage());
					}
				}
				if (formatSet.contains("pdf")) {
					// FONT_SCREEN sets the monospace font for script text, and FONT_OTHER sets the
					// font for titles and body.
					String scriptFont = (String) flowSetting
							.getProperty(FlowSetting.Key.FONT_SCREEN);
					String bodyFont = (String) flowSetting
							.getProperty(FlowSetting.Key.FONT_OTHER);
					try {
						File pdfFile = new File(logDir, OUTPUT_NAME + ".pdf");
						RunLogConverter.convertDocbookToPdf(docbookXml, new File(
								logDir, OUTPUT_NAME + ".fo"), pdfFile,
								scriptFont, bodyFont);
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
						callBack.info("Failed to create pdf report: "
								+ e.getMessage());
					}
				}
				callBack.info("Done");
				callBack.flushBuffer();
			}
		});
		for (CommandListener commandListener : commandListeners) {
			command.addCommandListener(commandListener);
		}
		return command;
	}

	/**
	 * Removes any existing output directory with all its contents, then recreates it with an image
	 * subdirectory; a failed creation aborts command building.
	 */
	private void prepare() throws IOException {
		if (logDir.exists()) {
			FileUtils.forceDelete(logDir);
		}
		// create output dir
		if (!logDir.exists() && !logDir.mkdirs()) {
			throw new IOException("Failed to create directory: "
					+ logDir.getPath());
		}
		// create image dir
		imageDir = new File(logDir, "image");
		if (!imageDir.exists() && !imageDir.mkdirs()) {
			throw new IOException("Failed to create directory: "
					+ imageDir.getPath());
		}
	}

	/**
	 * Sets init, which tells close and the after-command that the log was started and the listener
	 * added.
	 */
	private void init() throws IOException {
		callBack.addConsoleListener(this);

		writer.startLog(commandPack);

		init = true;
	}

	/**
	 * The listener is removed only when init is set, since it is added only in init.
	 */
	private void close() {
		if (init) {
			callBack.removeConsoleListener(this);
		}
	}

	@Override
	public void commandPending(CommandPack commandPack) {
	}

	@Override
	public void commandStart(CommandPack commandPack) {
	}

	/**
	 * The after-command is still sent on cancel, so R's devices are closed, the device option is
	 * restored and the log is ended.
	 */
	@Override
	public void commandCanceled(CommandPack commandPack) {
		close();
		R.receiver().passCommand(getAfterCommand());
	}

	@Override
	public void commandFinished(CommandPack commandPack) {
		close();
	}

	@Override
	public void errorOccurred(CommandPack commandPack) {
	}

	@Override
	public void commandDiscarded(CommandPack commandPack) {
		close();
	}

	@Override
	public void taskStarted(NodeTask task) {
		try {
			writer.startTask(task);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override
	public void taskFinished(NodeTask task) {
		try {
			writer.endTask(task);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	private void logImage() {
		String[] files = imageDir.list();
		Arrays.sort(files);
		// Only the count of files not yet logged is taken from the directory, and the sorted
		// listing is walked from its start, so plots are logged in the order they were numbered.
		int diff = files.length - imgFilePosMap.size();
		// For example, with three files on disk and one logged, diff is 2: the walk skips the
		// logged name and logs the next two new ones.
		if (diff > 0) {
			for (int i = 0; i < files.length && diff > 0; i++) {
				if (!imgFilePosMap.containsKey(files[i])) {
					imgFilePosMap.put(files[i], currentLineNum);
					// logging
					try {
						// The path is relative to the log directory, for example
						// image/Rplot001.png, so the report finds its images beside it.
						writer.image(imageDir.getName() + "/" + files[i]);
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
					diff--;
				}
			}
		}
	}

	@Override
	public void append(String string, ElementType et) {
		// Text is dropped until prepare has set imageDir.
		if (writer == null || imageDir == null) {
			return;
		}
		// A prompt means the previous command completed, so the plots it produced are logged
		// before the prompt text.
		if (et == ElementType.PROMPT) {
			logImage();
		}
		try {
			writer.code(string, et);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		// For example, "a\nb\n" adds 2 to the line count.
		int i = -1;
		while ((i = string.indexOf('\n', i + 1)) >= 0) {
			currentLineNum++;
		}
	}

	/** for resolution of image log by the first record. */
	private boolean firstCommand = false;
	/** init flag. */
	private boolean init = false;

	/**
	 * Works as a small state machine. The first call prepares the directories and returns the
	 * device header without consuming a wrapped command. The second call starts the log and writes
	 * a prompt, then delegates. Every later call delegates directly.
	 */
	@Override
	protected Command createNextCommand() throws CommandBuildFailedException {
		if (!firstCommand) {
			try {
				prepare();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				throw new CommandBuildFailedException(e);
			}
			// IMAGE_SIZE is "width,height", for example "800,600". Each part that fails to parse
			// keeps 480, so "800" alone gives 800 by 480.
			int width = 480;
			int height = 480;
			String[] size = ((String) flowSetting.getProperty(FlowSetting.Key.IMAGE_SIZE))
					.split(",");
			try {
				width = Integer.parseInt(size[0]);
				height = Integer.parseInt(size[1]);
			} catch (Exception e) {
				// use default value
			}
			// Set before the header is returned; getAfterCommand reads it to decide whether there
			// is a device setting to undo.
			firstCommand = true;
			// R's png expands %03d to Rplot001.png, Rplot002.png and so on, so the sorted listing
			// in logImage matches creation order.
			String fullPath = RUtility.path(imageDir
					.getAbsolutePath() + "/Rplot%03d.png");
			// Closes open devices, saves the current device option as .deviceTemp in the Rflow
			// environment, then makes every new device a PNG file of the chosen size; the
			// after-command reverses the last two steps.
			Command header = new BasicCommand(
			// dev.off()
					new BasicCommand("while(dev.cur() > 1){dev.off()}"),
					new BasicCommand(
							"assign(\".deviceTemp\", getOption(\"device\"), envir="
									+ R.client().getRflowEnvCommand() + ")"),
					new BasicCommand(
							"options(device=function(){png(file=\"" + fullPath
									+ "\", width=" + width + ", height="
									+ height + ")})"));
			return header;
		} else if (!init) {
			try {
				init();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				throw new CommandBuildFailedException(e);
			}
			// Gives the log an opening prompt like the console's; as a PROMPT, it also checks for
			// images.
			append(">" + " ", ElementType.PROMPT);
		}
		return commandPack.createNextCommand();
	}

	/**
	 * Iteration and lifecycle calls are forwarded to the wrapped pack, so both packs keep the same
	 * state.
	 */
	@Override
	public boolean hasNext() {
		return commandPack.hasNext();
	}

	@Override
	public Command checkNextCommand() throws CommandBuildFailedException {
		return commandPack.checkNextCommand();
	}

	@Override
	public void start() {
		commandPack.start();
		super.start();
	}

	@Override
	public synchronized void cancel() {
		commandPack.cancel();
		super.cancel();
	}

	@Override
	public void error() {
		commandPack.error();
		super.error();
	}

	@Override
	public synchronized void finish() {
		commandPack.finish();
		super.finish();
	}

	/**
	 * Executor for logging.
	 */
	private class LoggingExecuter extends Executor {
		private Executor delegate;

		/**
		 * The flow model's own executor (the script executor when no flow is active) keeps
		 * handling each command; this one only adds the node start and end markers to the log.
		 */
		public LoggingExecuter(FlowModel flowModel) {
			super(flowModel);
			delegate = flowModel != null ? flowModel.getExecutor() : Executor.getScriptExecutor();
		}

		@Override
		protected void addCommandListener(Command command, final FlowNode node, FlowRunOption runOption) {
			delegate.addCommandListener(command, node, runOption);
			command.addCommandListener(new CommandAdapter() {

				@Override
				public void commandStart(Command startedCommand) {
					try {
						writer.startNode(node);
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
				}

				@Override
				public void commandFinished(Command finishedCommand) {
					try {
						writer.endNode(node);
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
				}

				@Override
				public void commandCanceled(Command canceledCommand) {
					try {
						writer.endNode(node);
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
				}
			});
		}

		/**
		 * Task-entry commands are only delegated, with no log markers.
		 */
		@Override
		protected void addCommandListener(Command command,
				NodeTaskEntry nodeTaskEntry, FlowRunOption flowRunOption) {
			delegate.addCommandListener(command, nodeTaskEntry, flowRunOption);
		}

		@Override
		public void processStep(TaskCommandPack taskCommandPack) {
			delegate.processStep(taskCommandPack);
		}
	}
}
