/*
 * Implements the callbacks that R invokes into the Java UI: paging a file, opening a URL, flushing
 * the console, showing a View() object, and reporting or setting frame numbers. State is static
 * and shared by all instances: a list of browsers that RHelpView registers around an evaluation so
 * URL requests land in it, and the current and selected frame numbers. Work that touches Swing is
 * posted to the event thread with invokeLater, and R lookups are queued on R.queryQueue.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RJavaInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.console.RConsole;
import com.cysalix.rflow.ui.app.r.object.RObjectViewer;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class RJavaUI implements RJavaInterface
{
  private static final Logger LOGGER = Logger.getLogger(RJavaUI.class.getName());

  /**
   * Used like a stack: browser() opens URLs in the most recently added entry.
   */
  private static List<RBrowser> browsers = new ArrayList<RBrowser>();
  /**
   * Written by R through setFrame and read by the UI through getFrame.
   */
  private static int frame;
  /**
   * Written by the UI through setSelectedFrame and returned to R by selectFrame.
   */
  private static int selectedFrame;


 /******************************************************************************
  *
  * addBrowser
  *
  ******************************************************************************/

  public static void addBrowser(RBrowser browser)
  {
    browsers.add(browser);
  }


 /******************************************************************************
  *
  * removeBrowser
  *
  ******************************************************************************/

  public static void removeBrowser(RBrowser browser)
  {
    browsers.remove(browser);
  }


 /******************************************************************************
  *
  * setSelectedFrame
  *
  ******************************************************************************/

  public static void setSelectedFrame(int selectedFrame)
  {
    RJavaUI.selectedFrame = selectedFrame;
  }


 /******************************************************************************
  *
  * getFrame
  *
  ******************************************************************************/

  public static int getFrame()
  {
    return RJavaUI.frame;
  }


 /******************************************************************************
  *
  * canBrowse
  *
  ******************************************************************************/

  @Override
  public int canBrowse()
  {
    // Returns 1 or 0 rather than a boolean; 0 also when no console exists.
    return (R.console() != null) ? (R.console().canBrowse() ? 1 : 0) : 0;
  }


 /******************************************************************************
  *
  * setFrame
  *
  ******************************************************************************/

  @Override
  public void setFrame(int frame)
  {
    RJavaUI.frame = frame;
  }


 /******************************************************************************
  *
  * selectFrame
  *
  ******************************************************************************/

  @Override
  public int selectFrame()
  {
    return selectedFrame;
  }


 /******************************************************************************
  *
  * pager
  *
  ******************************************************************************/

  @SuppressWarnings("deprecation")
  @Override
  public void pager(final String filepath, final String header, final String title, final boolean deleteFile)
  {
    // Processing on the Swing thread
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        RPagerView rPagerView = new RPagerView(filepath, header, title, deleteFile);

        Rflow.mainView().openViewAtDefaultObjectPane(rPagerView, ViewOpenType.OPEN_NEW, true);
      }
    });
  }


 /******************************************************************************
  *
  * browser
  *
  ******************************************************************************/

  @SuppressWarnings("deprecation")
  @Override
  public void browser(final String url, final boolean isRHelp)
  {
    // A registered browser, such as RHelpView during a search, has open called directly on the
    // calling thread, without invokeLater.
    if(browsers.size() > 0)
    {
      // If a browser is registered, open in the latest one
      RBrowser browser = browsers.get(browsers.size()-1);
      browser.open(url, isRHelp);
    }
    else
    {
      // Processing on the Swing thread
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          Rflow.mainView().openBrowser(url, isRHelp, true);
        }
      });
    }
  }


 /******************************************************************************
  *
  * flushConsole
  *
  ******************************************************************************/

  @Override
  public void flushConsole()
  {
    // Processing on the Swing thread
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        RConsole console = R.console();
        if(console != null)
        {
          console.flushBuffer();
        }
      }
    });
  }


 /******************************************************************************
  *
  * view
  *
  ******************************************************************************/

  @Override
  public void view(final String title, String suggestedID)
  {
    R.queryQueue().addQuery(new Runnable()
    {
      @Override
      public void run()
      {
        // Builds descriptors for .RflowEnv and for .VIEW_ENV with .RflowEnv as its parent, so
        // suggestedID is looked up in .VIEW_ENV.
        RObject rflowEnv = RObject.environment(".RflowEnv").build();

        // Set parent environment of ".VIEW_ENV"
        RObject viewEnv = RObject
                          .environment(".VIEW_ENV")
                          .setParent(rflowEnv)
                          .build();

        RObject object = R.client().getObject(viewEnv, suggestedID);
        if(object == null)
        {
          // Logs a warning and opens no view.
          LOGGER.log(Level.WARNING, "Failed to get R object information for View()");
          return;
        }

        // The title becomes the display name, and ViewRObject equality compares display names, so
        // a second View() with the same title replaces the open tab.
        object.setDisplayName(title);

        // Processing on the Swing thread
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            View view = new ViewObjectViewer(R.getInterface(), object);
            View v    = Rflow.mainView().getView(view.getKey());
            // A view with an equal key and the same title is already open when v is non-null.
            if(v == null)
            {
              Rflow.mainView().openViewAtDefaultObjectPane(view, ViewOpenType.OPEN_NEW, true);
            }
            else
            {
              ViewTabbedPane pane = v.getParentTabbedPane();
              int index = pane.getIndexOfView(v);
              // The old tab is closed and the new view opened at the same index, so the tab keeps
              // its place.
              pane.closeTabAt(index);
              pane.openView(view, ViewOpenType.OPEN_NEW, true, index);
            }
          }
        });
      }
    });
  }


 /******************************************************************************
  *
  * ViewObjectViewer
  *
  ******************************************************************************/

  private static class ViewObjectViewer extends RObjectViewer
  {
    /**
     * Key wrapper returned by getKey so open views are matched by display name.
     */
    private ViewRObject viewRObject;


   /******************************************************************************
    *
    * Constructor
    *
    ******************************************************************************/

    public ViewObjectViewer(RInterface r, RObject object)
    {
      super(r, object);
      this.viewRObject = new ViewRObject(object);
    }


   /******************************************************************************
    *
    * getKey
    *
    ******************************************************************************/

    @Override
    public Object getKey()
    {
      return viewRObject;
    }


   /******************************************************************************
    *
    * viewDidBecomeUndisplayable
    *
    ******************************************************************************/

    @Override
    protected void viewDidBecomeUndisplayable()
    {
      super.viewDidBecomeUndisplayable();

      // Once the view is no longer displayable, the R object is removed from its parent
      // environment through the query queue.
      R.queryQueue().addQuery(new Runnable()
      {
        @Override
        public void run()
        {
          RObject viewRObject = ViewObjectViewer.this.viewRObject.getViewRObject();

          // Delete R object
          R.client().silentEval("rm(" + viewRObject.getName(true) + ", envir = " + viewRObject.getParent().getFullName() + ")");
        }
      });
    }


   /******************************************************************************
    *
    * ViewRObject
    *
    ******************************************************************************/

    private static class ViewRObject
    {
      private RObject viewRObject;

      public ViewRObject(RObject viewRObject)
      {
        this.viewRObject = viewRObject;
      }

      public RObject getViewRObject()
      {
        return viewRObject;
      }

      @Override
      public boolean equals(Object o)
      {
        if(!(o instanceof ViewRObject))
          return false;

        RObject target = ((ViewRObject)o).viewRObject;
        // Equality depends only on the display name; two different objects with the same title are
        // treated as equal keys.
        return viewRObject.getDisplayName().equals(target.getDisplayName());
      }
    }
  }
}
