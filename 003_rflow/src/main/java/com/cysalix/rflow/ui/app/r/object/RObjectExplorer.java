package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.base.App;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.console.BrowseListener;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.core.task.TaskQueueEvent;
import com.cysalix.rflow.core.task.TaskQueueEventHandler;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.base.HasApp;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.cysalix.rflow.ui.common.item.ItemEventHandler;
import com.cysalix.rflow.ui.common.item.ItemSelectable;
import com.cysalix.rflow.ui.common.item.ItemSelectionEvent;
import com.cysalix.rflow.ui.common.item.ItemSelectionEventHandler;
import com.cysalix.rflow.ui.common.util.SwingXUtility;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.UIUtility;
import com.cysalix.rflow.ui.view.ItemPreviewView;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.jdesktop.swingx.JXMultiSplitPane;

/**
 * Object viewer panel.
 */
public class RObjectExplorer extends View
    implements BrowseListener, ItemSelectable, ItemEventHandler, ChangeEventHandler,
    HasApp, RflowEventHandler {

  /**
   * Custom actions which clear the preview panel when an object is opened.
   */
  private class RObjectBrowserActions extends RflowObjectActions {

    /**
     * Opening an object clears the preview first, so the preview never keeps showing an item the
     * open action has replaced.
     */
    protected RObjectAction createOpenAction() {
      return new RObjectActions.ObjectViewAction() {
        @Override
        public void action(RInterface r, RObject[] objects) {
          // Clear preview panel.
          if (preview != null) {
            preview.clearView();
          }
          super.action(r, objects);
        }
      };
    }
  }

  /**
   * Handles item selection in browser pane.
   */
  private class ObjectTreeSelectionListener implements TreeSelectionListener {
    /**
     * The browser whose selection this listener reports; each browser gets its own listener so the
     * event carries that browser's items.
     */
    private RObjectBrowser browser;

    public ObjectTreeSelectionListener(RObjectBrowser browser) {
      this.browser = browser;
    }

    public void valueChanged(TreeSelectionEvent e) {
      // The item is null when nothing is selected, and that null event is still sent to handlers.
      ItemSelectionEvent event = new ItemSelectionEvent(getSelectedItem(browser));
      // Post event to our event support.
      eventSupport.dispatchEvent(event);
      // Post application-wide event.
      EventManager.getInstance().dispatchEvent(event);
    }
  }

  /** Panel which splits object browser and preview panels. */
  private JXMultiSplitPane splitPane;

  /** Preview panel. */
  private ItemPreviewView preview;

  /** Global browser panel. */
  private RObjectBrowser globalBrowser;

  /** Debug browser panel. */
  private RObjectBrowser debugBrowser;

  /** Object browser panel. */
  private JPanel browserPanel;

  /**
   * Browse state taken from the client; the value 2 means debugging, when the debug browser is
   * shown next to the global one.
   */
  private int browse;

  /** Event support for item selection events. */
  private EventSupport<ItemSelectionEvent, ItemSelectionEventHandler> eventSupport;

  /**
   * Constructor. Initializes window construct.
   */
  public RObjectExplorer() {
    eventSupport = new EventSupport<ItemSelectionEvent, ItemSelectionEventHandler>();

    // Setup window.
    this.setTitle(Messages.getString("Explorer.objects"));
    this.setIcon(Icons.getIcon("16/rflow_16.png"));
    this.setIconOnly(true);

    // Create actions.
    RObjectBrowserActions actions = new RObjectBrowserActions();

    // Create global browser.
    globalBrowser = new RflowRObjectBrowser(R.getInterface(), Messages.getString("Explorer.objects.root"), null, actions);

    // Selections in either browser go to local handlers and to the application-wide event manager.
    globalBrowser.addTreeSelectionListener(new ObjectTreeSelectionListener(globalBrowser));

    // Create debug browser.
    RObject rObject = new RObject(null, "as.environment(\".RflowEnv\")$.rflowDebugEnvironment", "environment", new String[] { "environment" }, 0, null, "", true, false, 0);
    debugBrowser = new RObjectBrowserWithStack(R.getInterface(), Messages.getString("Message.debug"), rObject, actions);
    debugBrowser.addTreeSelectionListener(new ObjectTreeSelectionListener(debugBrowser));

    // Create panel to contain browser panel(s).
    browserPanel = new JPanel(new BorderLayout());
    browserPanel.add(globalBrowser);

    // Setup contents.
    setLayout(new BorderLayout());

    // Get split ratio from settings.
    Double splitRatio = Rflow.settings().getRatio(Settings.SPLIT_ROBJECT);
    // The stored ratio sets the browser pane's share and the preview gets the rest, so 0.3 gives
    // 0.3 and 0.7.
    double ratio = splitRatio.floatValue();

    preview = new ItemPreviewView(this);
    splitPane = SwingXUtility.createHorizontalSplitPane(browserPanel, preview, ratio, 1 - ratio);
    // The weight limits 0.0 to 1.0 keep the divider's resize weight within the valid range.
    SwingXUtility.installWeightChanger(splitPane, 0.0, 1.0);
    add(splitPane);

    // The explorer listens to R and to the application, so the split ratio can be saved before
    // shutdown.
    R.addEventHandler(this);
    // The client is made before the main view, so its ChangeEvent has already gone by.
    R.client().addItemEventHandler(this);
    Rflow.getInstance().addRflowEventHandler(this);

    // Whenever the task queue reports an event, the client's new-item marks are cleared.
    TaskQueue.getInstance().addTaskQueueEventHandler(new TaskQueueEventHandler() {
      public void handleTaskQueueEvent(TaskQueueEvent event) {
        R.client().clearNewItems();
      }
    });
  }

  /**
   * Gets the debug browser.
   * @return the debug browser.
   */
  public RObjectBrowser getDebugBrowser() {
    return this.debugBrowser;
  }

  /**
   * Updates the browsers.
   */
  private void update() {
    // The global browser is refreshed in every state; the debug browser only while debugging.
    globalBrowser.update(false);
    // Browse state 2: debugging.
    if (browse == 2) {
      String top = Messages.getString("Message.debug");
      // The debug root takes the name of the current call when there is one, or the generic debug
      // label otherwise.
      String call = R.client().getCurrentCall();
      if (call != null) {
        top = call;
      }
      getDebugBrowser().setTopName(top);
      getDebugBrowser().update(true);
    }
  }

  /**
   * BrowseListener method.
   * Handles switch between browser and debug browse mode.
   */
  public void browseStateChanged(final int browse, final boolean firstBrowse) {
    // The field is set at once, off the event thread, so update() and itemChanged see the new
    // state even before the layout change runs.
    this.browse = browse;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Deal with new browser panels.
        browserPanel.removeAll();
        // In debug mode both browsers share a vertical split; otherwise the global browser is
        // shown alone.
        if (browse == 2) {
          JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, globalBrowser, getDebugBrowser());
          browserPanel.add(splitPane);
          // Revalidate comes before placing the divider so the panel height in use is current; the
          // divider then sits at half that height.
          browserPanel.revalidate();
          splitPane.setDividerLocation(browserPanel.getHeight()/2);
          toFront();
        } else {
          browserPanel.add(globalBrowser);
          browserPanel.revalidate();
        }
        // Update.
        update();
      }
    });
  }

  /**
   * Gets the selected item, if any.
   * @return the selected item.
   */
  public Item getSelectedItem() {
    // Only the global browser's selection is returned here, even in debug mode.
    return getSelectedItem(globalBrowser);
  }

  /**
   * Gets the selected item for a object browser, if any.
   * @return the selected item.
   */
  private Item getSelectedItem(RObjectBrowser browser) {
    List<RObject> objects = browser.getSelectedObjects(true);
    if (objects.isEmpty()) {
      return null;
    }
    // Several selected objects form one transferable item whose name joins their names with
    // commas.
    return new RObjectTransferable(R.getInterface(), objects);
  }

  /**
   * ItemSelectable method.
   * Adds an item event handler to this selectable.
   * @param handler to handle events.
   */
  public void addItemEventHandler(ItemSelectionEventHandler handler) {
    eventSupport.addEventHandler(handler);
  }

  /**
   * ItemSelectable method.
   * Removes an item event handler from this selectable.
   * @param handler to handle events.
   */
  public void removeItemEventHandler(ItemSelectionEventHandler handler) {
    eventSupport.removeEventHandler(handler);
  }

  /**
   * ItemEventHandler method.
   * Updates object browser.
   */
  public void itemChanged(final ItemEvent e) {
    // Type 0 only repaints; 1 and 2 refresh the browsers, and 2 also marks the view as unread; 3
    // selects the named object.
    switch (e.getType()) {
    case 0:
      repaint();
      break;
    case 1:
      update();
      break;
    case 2:
      update();
      setUnread(true);
      break;
    case 3:
        // Selection runs later on the UI thread, in the debug browser while debugging and in the
        // global browser otherwise.
        UIUtility.invokeLater(new Runnable() {
        public void run() {
          if (browse == 2) {
            getDebugBrowser().select(e.getName());
          } else {
            globalBrowser.select(e.getName());
          }
          toFront();
        }
      });
    }
  }

  /**
   * ChangeEventHandler method.
   * Registers this item handler with the client on it's creation.
   */
  public void handleChanged(ChangeEvent event) {
    // Once an R client is created, the explorer subscribes to that client's item events.
    if (event.getSource() instanceof RClient) {
      ((RClient)event.getSource()).addItemEventHandler(this);
    }
  }

  /**
   * HasApp implementation.
   */
  public App getApp() {
    return Apps.R;
  }

  /**
   * RflowEventHandler.
   * Saves divider position.
   */
  public void rflowWillShutdown() {
    // Store split ratio in program settings.
    Rflow.settings().putValue(Settings.SPLIT_ROBJECT, Double.valueOf(SwingXUtility.getHorizontalRatio(splitPane)));
  }

  @Override
  public void rflowProjectDidStart() {
  }

  @Override
  public void rflowProjectWillEnd() {
  }
}
