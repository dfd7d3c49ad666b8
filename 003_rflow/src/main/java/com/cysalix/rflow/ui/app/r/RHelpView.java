/*
 * Shows R help pages in a JavaFX-based browser view, with a toolbar search field, handling for
 * external links and a Run action for selected R code. A search queues an R call to .rflowHelp
 * and, for the length of that evaluation, registers this view in RJavaUI's browser list, so any
 * page R opens arrives through open, which loads it. Selected text is sent to R as a
 * line-separated command on the task queue, either from the context menu or from the Run shortcut
 * action. When save-position is on, hierarchy changes record the tab pane position of the view in
 * settings and switch to icon-only tabs at position 1.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandUtility;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.task.RCommandTask;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.JTextFieldEx;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.FXBrowserView;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.html.HTMLAnchorElement;

public class RHelpView extends FXBrowserView implements HierarchyListener, ActionListener, RBrowser
{
  /**
   * Browser registered with RJavaUI during a search; the constructor sets it to this view, and
   * null makes a search evaluate without registering any browser.
   */
  private RBrowser rBrowser;
  /**
   * Last tabbed pane seen by hierarchyChanged, so settings are updated only when the parent
   * actually changes.
   */
  private ViewTabbedPane parentPane;


 /******************************************************************************
  *
  * Constructor
  *
  ******************************************************************************/

  public RHelpView()
  {
    super();

    setTitle(Messages.getString("R.Help.title"));
    setIcon(Icons.getIcon("16/help.png"));
    new RHelpActions().installActions(this, false, 1);
    setRBrowser(this);
  }


 /******************************************************************************
  *
  * configureToolBar
  *
  ******************************************************************************/

  @Override
  protected void configureToolBar(JToolBar toolBar)
  {
    JTextFieldEx searchField = new JTextFieldEx();
    // Fixes the width at 200 pixels while keeping the natural height; setting the maximum to the
    // preferred size keeps the toolbar from stretching the field.
    searchField.setPreferredSize(new Dimension(200, searchField.getPreferredSize().height));
    searchField.setMaximumSize(searchField.getPreferredSize());
    // Pressing Enter in the field calls actionPerformed, which runs the search.
    searchField.addActionListener(this);
    searchField.setEmptyMessage(Messages.getString("R.Help.help_search"));
    searchField.setClearButtonEnabled(true);
    // The glue pushes the search field to the right end of the toolbar.
    toolBar.add(Box.createHorizontalGlue());
    toolBar.add(searchField);
  }


 /******************************************************************************
  *
  * handleLinkClick
  *
  ******************************************************************************/

  @Override
  protected boolean handleLinkClick(MouseEvent event)
  {
    // Links that the base view already handled are not processed again here.
    if(super.handleLinkClick(event))
      return true;

    // If specified target is "A" tag,
    if(event.getCurrentTarget() instanceof HTMLAnchorElement)
    {
      HTMLAnchorElement anchor = (HTMLAnchorElement)event.getCurrentTarget();
      // The value from getHref is what R opens, while the raw attribute below only decides whether
      // the link counts as external.
      String url               = anchor.getHref();

      // If "href" attribute exists,
      String href = anchor.getAttribute("href");
      if(href != null)
      {
        // If the address is external,
        if(href.startsWith("http"))
        {
          // Open link to web browser
          R.client().silentIdleEval("browseURL(url=" + RUtility.quote(url) + ")");
          event.preventDefault();

          return true;
        }
      }
    }

    return false;
  }


 /******************************************************************************
  *
  * createContextMenu
  *
  ******************************************************************************/

  @Override
  protected ContextMenu createContextMenu(String selectedText)
  {
    ContextMenu menu = super.createContextMenu(selectedText);

    // The Run item appears only when text is selected, and it shows the same platform shortcut key
    // plus R as the Run action.
    if(selectedText != null)
    {
      MenuItem item = new MenuItem(Messages.getString("Action.run"));
      item.setAccelerator(new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN));
      // The text captured when the menu was built is run, not whatever is selected when the item
      // is clicked.
      item.setOnAction((ActionEvent event) -> runSelectedRScript(selectedText));
      menu.getItems().add(item);
    }

    return menu;
  }


 /******************************************************************************
  *
  * runSelectedRScript
  *
  ******************************************************************************/

  private void runSelectedRScript(String selectedText)
  {
    // The work runs on the JavaFX application thread, where the null case reads the current
    // selection from the browser.
    Platform.runLater(new Runnable()
    {
      @Override public void run()
      {
        String rScript = selectedText;

        // If no text is selected,
        if(rScript == null)
        {
          // Get selected text
          rScript = getSelectedText();
          if(rScript == null)
            return;
        }

        // Converts "\r\n" and lone "\r" to "\n" before the script is split into lines; "\r\n" is
        // replaced first, otherwise it would become two newlines.
        rScript = rScript.replaceAll("\r\n", "\n").replaceAll("\r", "\n");

        // Create R command
        Command command = CommandUtility.getLineSeparatedCommand(R.client(), rScript);
        // A null command means there is nothing to run, so no task is queued.
        if(command == null)
          return;

        // Add an event listener to the command
        command.addCommandListener(CommandUtility.objectUpdateListener(R.client()));

        // Add command to task queue
        RCommandTask task = new RCommandTask(FlowRunOption.createRunImmediatelyOption(), command);
        TaskQueue.getInstance().addTask(task);
      }
    });
  }

 /******************************************************************************
  *
  * setSavePosition
  *
  ******************************************************************************/

  public void setSavePosition(boolean isSavePosition)
  {
    // Removing first keeps the listener from being added twice when this is called repeatedly with
    // true; false leaves it removed.
    removeHierarchyListener(this);

    if(isSavePosition)
    {
      addHierarchyListener(this);
    }
  }


 /******************************************************************************
  *
  * setRBrowser
  *
  ******************************************************************************/

  public void setRBrowser(RBrowser rBrowser)
  {
    this.rBrowser = rBrowser;
  }


 /******************************************************************************
  *
  * createTitle
  *
  ******************************************************************************/

  @Override
  protected String createTitle(String title, String url, boolean isTruncate)
  {
    String prefix_title;

    if(title == null)
    {
      // A null title becomes empty so that the startsWith check below cannot fail.
      title = "";
    }

    String prefix = "";

    if(url != null)
    {
      int start;
      // For example ".../html/paste.html" gives the prefix "paste"; a URL ending in "/" leaves the
      // prefix empty because nothing follows the slash.
      if((start = url.lastIndexOf('/')) >= 0 && start+1 < url.length())
      {
        prefix = FilenameUtils.removeExtension(url.substring(start+1, url.length()));
        if(prefix.equals("00Index"))
        {
          // Index pages get no prefix, so the page title is used instead.
          prefix = "";
        }
      }
    }

    prefix_title = prefix;

    // The page title is used only when the URL yields no file name; for example "R: Concatenate
    // Strings" becomes "Concatenate Strings".
    if(prefix_title.isEmpty())
    {
      // If string header of page ("R: xxx") is given,
      if(title.startsWith("R: "))
        title = title.substring("R: ".length());

      prefix_title = prefix_title + title;
    }

    // Prepend the Help title
    if(!isTruncate)
      prefix_title = Messages.getString("R.Help.title") + ": " + prefix_title;

    return prefix_title;
  }


 /******************************************************************************
  *
  * actionPerformed
  *
  ******************************************************************************/

  @Override
  public void actionPerformed(java.awt.event.ActionEvent e)
  {
    // The source is the search field set up in configureToolBar, the only component registered
    // with this listener here.
    String keyword = ((JTextField)e.getSource()).getText();

    // If keyword is empty, do nothing
    if(keyword.isEmpty())
      return;

    // The search runs through R's query queue rather than on the Swing event thread.
    R.queryQueue().addQuery(new Runnable()
    {
      @Override
      public void run()
      {
        // The keyword passes through RUtility.quote to form the pattern argument of .rflowHelp.
        String command = "print(.rflowHelp(pattern = " + RUtility.quote(keyword) + "))";

        if(rBrowser == null)
        {
          R.client().silentTimeoutEval(command);
        }
        else
        {
          // While registered, RJavaUI.browser sends pages R opens during the evaluation to the
          // most recently added browser; finally removes it even if the evaluation throws.
          RJavaUI.addBrowser(rBrowser);
          try
          {
            R.client().silentTimeoutEval(command);
          }
          finally
          {
            RJavaUI.removeBrowser(rBrowser);
          }
        }
      }
    });
  }


 /******************************************************************************
  *
  * hierarchyChanged
  *
  ******************************************************************************/

  @Override
  public void hierarchyChanged(HierarchyEvent e)
  {
    ViewTabbedPane newParentPane = getParentTabbedPane();

    // If parent pane has not been initialized,
    if(newParentPane == null)
      return;

    // If parent the pane has been changed,
    if(parentPane != newParentPane)
    {
      parentPane = newParentPane;

      int position = Rflow.mainView().getSettingsTabPanePosition(parentPane);

      // Position 1 gives an icon-only tab without a close button; any other position shows the
      // full tab.
      boolean isIconOnly = (position == 1);
      setIconOnly(isIconOnly);
      setCloseButtonHidden(isIconOnly);
      updateTab();

      // The position is stored under POSITION_HELP in settings.
      Rflow.settings().putValue(Settings.POSITION_HELP, position);
    }
  }


 /******************************************************************************
  *
  * open
  *
  ******************************************************************************/

  @Override
  public void open(String path, boolean parseHTML)
  {
    // Only HTML content is loaded; a call with parseHTML false is ignored.
    if(!parseHTML)
      return;

    load(path);
  }


 /******************************************************************************
  *
  * RHelpActions
  *
  ******************************************************************************/

  private class RHelpActions extends Actions
  {
    /******************************************************************************
     *
     * Constructor
     *
     ******************************************************************************/

    public RHelpActions()
    {
      // Add actions to this instance
      put(new Run());
    }

    /**
     * Menu action that uses the same R shortcut as the context menu item, but reads the selection
     * when it fires.
     */
    private class Run extends LoggableAction
    {
      /******************************************************************************
       *
       * Constructor
       *
       ******************************************************************************/

      public Run()
      {
        super();
        putValue(Action.NAME,            Messages.getString("Action.run"));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, UIUtility.MENU_KEY_MASK));
      }


      /******************************************************************************
       *
       * action
       *
       ******************************************************************************/

      @Override
      public void action(java.awt.event.ActionEvent e)
      {
        // Null makes runSelectedRScript read the browser's current selection.
        runSelectedRScript(null);
      }
    }
  }
}
