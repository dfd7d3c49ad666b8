/*
 * An R script editor that runs scripts through a pluggable task runner, inserts dropped files as R
 * path literals, and paints a placeholder message while the document is empty. runScript turns the
 * text into a Command and attaches listeners that set the client's debug-wait flag when the
 * command starts. The flag is cleared through the query queue when the command finishes or is
 * cancelled. The command is then wrapped in an RCommandTask. The font follows the code-font
 * settings only while the component is displayable, because a hierarchy listener adds the settings
 * handler on display and removes it on undisplay. Breakpoints come from an enclosing
 * RCodingScrollPane, found as the grandparent.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandAdapter;
import com.cysalix.rflow.core.app.r.console.CommandUtility;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.task.RCommandTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.ui.common.util.DisplayableListener;
import com.cysalix.rflow.ui.util.FontSupport;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rtextarea.RTextAreaUI;

/**
 * A {@link RCodingTextArea} working with TaskQueue class.
 */
public class RflowCodingTextArea extends RCodingTextArea {

  private static final Logger LOGGER =
          Logger.getLogger(RflowCodingTextArea.class.getName());

  /**
   * Drawn only while the document length is zero; a null or empty value means nothing is drawn.
   */
  private String emptyMessage;
  private Color emptyMessageColor = Color.GRAY;
  /**
   * When null, runScript adds tasks to the shared TaskQueue instead.
   */
  private Consumer<Task> taskRunner;

  /**
   * Creates a {@link RflowCodingTextArea}.
   */
  public RflowCodingTextArea() {
    this("");
  }

  /**
   * Creates a {@link RflowCodingTextArea}.
   *
   * @param text initial text
   */
  public RflowCodingTextArea(String text) {
    super(text);
    // The font is set here once because the settings handler that refreshes it is registered only
    // after the component becomes displayable.
    refreshFont();
    addHierarchyListener(new DisplayableHandler());
    setLineWrap(Rflow.settings().getValue(Settings.EDITOR_LINE_WRAP));
    setMarkOccurrences(false);
    setMarkOccurrenceAfterFocus(true);
    setHyperlinksEnabled(false);
    setCaretTrace(true);
  }

  /**
   * Set an empty message.
   *
   * @param message message to draw
   */
  public void setEmptyMessage(String message) {
    emptyMessage = message;
    repaint();
  }

  /**
   * Return an empty message.
   *
   * @return message to draw
   */
  public String getEmptyMessage() {
    return emptyMessage;
  }

  /**
   * Set an empty message color.
   *
   * @param color color
   */
  public void setEmptyMessageColor(Color color) {
    // A null color falls back to gray, so paintComponent never sets a null color on the Graphics.
    if (color == null) {
      color = Color.GRAY;
    }
    emptyMessageColor = color;
    repaint();
  }

  /**
   * Return an empty message color.
   *
   * @return color
   */
  public Color getEmptyMessageColor() {
    return emptyMessageColor;
  }

  /**
   * Passing null restores the default of queuing on TaskQueue.
   */
  public void setTaskRunner(Consumer<Task> taskRunner) {
    this.taskRunner = taskRunner;
  }

  public Consumer<Task> getTaskRunner() {
    return taskRunner;
  }

  @Override
  protected RTextAreaUI createRTextAreaUI() {
    return new RflowCodingTextAreaUI(this);
  }

  /**
   * Fired when a file is dropped.
   *
   * @param files dropped files
   */
  @Override
  protected void fileDropped(List<File> files) {
    String insertText;
    // One file becomes a single quoted path; any other count builds an R c(...) call, so dropping
    // a and b gives c(<a>, <b>).
    if (files.size() == 1) {
      File path = files.get(0);
      // The path is rewritten against the working directory. An empty result is replaced by the
      // working directory itself so the literal is never an empty path.
      path = FileUtility.makeAbstractPath(
              Rflow.getInstance().getWorkingDirectory(), path);
      if (path.getPath().isEmpty()) {
        path = Rflow.getInstance().getWorkingDirectory();
      }
      insertText = RUtility.quote(RUtility.path(path.getPath()));
    } else {
      StringBuilder s = new StringBuilder();
      s.append("c(");
      for (int i = 0; i < files.size(); i++) {
        File file = files.get(i);
        File path = FileUtility.makeAbstractPath(
                Rflow.getInstance().getWorkingDirectory(), file);
        if (path.getPath().isEmpty()) {
          path = Rflow.getInstance().getWorkingDirectory();
        }
        s.append(RUtility.quote(RUtility.path(path.getPath())));
        // The separator goes only between items, so there is no trailing comma.
        if (i != files.size() - 1) {
          s.append(", ");
        }
      }
      s.append(")");
      insertText = s.toString();
    }
    try {
      // Text goes in at the caret; a BadLocationException is swallowed, which leaves the document
      // unchanged.
      getDocument().insertString(getCaretPosition(), insertText, null);
    } catch (BadLocationException ignored) {
    }
  }

  @Override
  protected void runScript(String script) {
    Command command = CommandUtility.getLineSeparatedCommand(getR().client(),
            script);
    // No command was built from the script, so nothing is queued.
    if (command == null) {
      return;
    }
    command.addCommandListener(
            CommandUtility.objectUpdateListener(getR().client()));
    command.addCommandListener(new CommandAdapter() {
      @Override
      public void commandStart(Command command) {
        getR().client().setDebugConstant_Wait(true);
      }

      @Override
      public void commandFinished(Command command) {
        // Finish and cancel both clear the flag, so it cannot stay set after the command ends
        // either way.
        debugOff();
      }

      @Override
      public void commandCanceled(Command command) {
        debugOff();
      }

      private void debugOff() {
        // queued so the flag is cleared after the pending queries
        getR().queryQueue().addQuery(new Runnable() {
          @Override
          public void run() {
            getR().client().setDebugConstant_Wait(false);
          }
        });
      }
    });
    // The task is marked to run immediately and to focus its result.
    RCommandTask task = new RCommandTask(FlowRunOption.createRunImmediatelyOption().setFocusResult(true), command);
    if (taskRunner == null) {
      TaskQueue.getInstance().addTask(task);
    } else {
      taskRunner.accept(task);
    }
  }

  @Override
  protected List<Integer> getBreakpoints() {
    // The area is expected to sit in a viewport inside RCodingScrollPane. Outside that layout a
    // fresh empty list is returned, meaning no breakpoints.
    if ((getParent() != null)
            && (getParent().getParent() instanceof RCodingScrollPane)) {
      RCodingScrollPane pane = (RCodingScrollPane) getParent().getParent();
      return pane.getBreakpoints();
    }
    return new ArrayList<>();
  }

  /**
   * Returns null outside an RCodingScrollPane, so callers must check before use.
   */
  protected RCodingScrollPane getCodingScrollPane() {
    if ((getParent() != null)
            && (getParent().getParent() instanceof RCodingScrollPane)) {
      return (RCodingScrollPane) getParent().getParent();
    }
    return null;
  }

  protected void refreshFont() {
    setFont(FontSupport.getCodeFont());
  }

  private class SettingsListener implements ValueChangeEventHandler {
    @Override
    public void valueChanged(ValueChangeEvent evt) {
      Object key = evt.getKey();
      // Only font family or size changes reapply the font; other setting keys are ignored.
      if (Settings.CODE_FONT_FAMILY.equals(key) ||
              Settings.CODE_FONT_SIZE.equals(key)) {
        refreshFont();
      }
    }
  }

  private class DisplayableHandler extends DisplayableListener {

    private SettingsListener settingsListener;

    @Override
    protected void didBecomeDisplayable(HierarchyEvent hierarchyEvent) {
      // The null check stops a second registration when the component becomes displayable again
      // without first becoming undisplayable.
      if (settingsListener == null) {
        settingsListener = new SettingsListener();
        Rflow.settings().addEventHandler(settingsListener);
      }
    }

    @Override
    protected void didBecomeUndisplayable(HierarchyEvent hierarchyEvent) {
      // Removing the handler stops the settings store from holding this component once hidden.
      // Clearing the field lets the next display register again.
      if (settingsListener != null) {
        Rflow.settings().removeEventHandler(settingsListener);
        settingsListener = null;
      }
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    // Any text at all suppresses the placeholder.
    if (getDocument().getLength() > 0) {
      // text exists
      return;
    }
    if (StringUtils.isEmpty(emptyMessage)) {
      return;
    }

    TextUI ui = getUI();
    Rectangle r;
    try {
      // Offset 0 gives where the first character would be drawn, so the message lines up with
      // where typed text would start.
      r = ui.modelToView(this, 0, Position.Bias.Backward);
    } catch (BadLocationException e) {
      LOGGER.log(Level.SEVERE, "", e);
      return;
    }
    FontMetrics metrics = g.getFontMetrics();
    Color tmp = g.getColor();
    g.setColor(emptyMessageColor);
    // The baseline is the row top plus the line height minus the descent, placing the text within
    // the first line's box.
    g.drawString(emptyMessage, r.x,
            r.y + metrics.getHeight() - metrics.getDescent());
    // The original color is restored so later painting on the same Graphics is unaffected.
    g.setColor(tmp);
  }
}
