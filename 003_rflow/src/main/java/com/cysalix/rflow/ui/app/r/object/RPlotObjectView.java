/*
 * Shows an R object as a plot inside this view by running a plotting script on the R side. On each
 * refresh, refreshWork wraps the script from getPlotRScript in a .backgroundPlot call and queues
 * it as a command whose listener is a PlotHandler. While the command runs, the handler is
 * registered with GD, so a graphics device request arrives through openGraphicDevice. That call
 * creates or reloads the embedded GDView. When the command finishes, the handler is deregistered
 * and the view is unloaded on the UI thread. Subclasses change only the R script and the
 * isViewable test.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandListener;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.ui.app.r.RflowGDView;
import com.cysalix.rflow.ui.app.r.gd.GD;
import com.cysalix.rflow.ui.app.r.gd.GDHandler;
import com.cysalix.rflow.ui.app.r.gd.GDView;
import com.cysalix.rflow.ui.common.component.Refreshable;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;

public class RPlotObjectView extends RObjectView {
    /**
     * Owns the embedded graphics view; stays the same for the life of this view and is reused
     * across every refresh.
     */
    private PlotHandler plotHandler;

    public RPlotObjectView(RInterface r, RObjectBrowser objectBrowser) {
        super(r, objectBrowser);
        setTitle("plot");
        this.plotHandler = new PlotHandler();
    }

    public static boolean isViewable(RObject obj) {
        // Only objects inheriting "prcomp" qualify here; the subclasses provide their own tests
        // for other classes.
        return obj.inherits( "prcomp");
    }

    @Override
    protected void loadContent() {

    }

    @Override
    protected Object refreshWork() throws Exception {
        if (getRObject() == null) return null;

        String plotRScript = getPlotRScript();
        ArgsList args1 = new ArgsList();
        // The script is braced so that a multi-line script, such as the rpart one, is passed as a
        // single R expression.
        args1.add("", "{" + plotRScript + "}");
        // Size arguments are added only once a graphics view exists, so the first plot uses
        // whatever size the device is opened with, and later refreshes match the current canvas.
        if (plotHandler.gdView != null) {
            Dimension size = plotHandler.gdView.getCanvasSize();
            args1.add("width", Integer.toString(size.width));
            args1.add("height", Integer.toString(size.height));
        }
        String script1 = RUtility.function(".backgroundPlot", args1);
        String script2 = r.client().noDebug(script1);
        Command command = new BasicCommand(script2);
        command.addCommandListener(plotHandler);
        command.setCheckError(true);
        command.setNoRecover(true);

        // Output is captured unless the app is in devel mode with output preview enabled; only
        // that combination lets the command's output through.
        if (!Rflow.isDevel() || !Rflow.getInstance().getDevelSettings().isOutputPreviewCode()) {
            command.setCaptureOutput(true);
        }

        r.receiver().passCommand(command);

        // The plot command is only queued here, not awaited; the plot appears later through the
        // handler callbacks.
        return super.refreshWork();
    }

    protected String getPlotRScript() {
        String objname = getRObject().getFullName();
        return "plot(" + objname + ")";
    }

    protected void resized() {
        // Redraws by running the plot again, so the next refreshWork passes the new canvas width
        // and height.
        refresh();
    }

    @Override
    protected void viewDidBecomeUndisplayable() {
        super.viewDidBecomeUndisplayable();
        plotHandler.unloadGDView();
    }

    private class PlotHandler implements CommandListener, GDHandler, Refreshable {
        private GDView gdView;

        private PlotHandler() {
        }

        private void unloadGDView() {
            if (this.gdView != null) {
                this.gdView.unloadView();
            }
        }

        /**
         * Called by GD while this handler is registered. The first call builds the view and adds
         * it to this panel's center; later calls reload the existing one. Setting the refreshable
         * to this handler routes canvas refreshes back to resized.
         */
        @Override
        public GDView openGraphicDevice(RInterface r, int width, int height) {
            if (this.gdView == null) {
                this.gdView = new RflowGDView(r, new Dimension(width, height), true);
                this.gdView.setRefreshable(this);
                this.gdView.setCloseParentView(false);
                this.gdView.loadView();
                RPlotObjectView.this.add(gdView, BorderLayout.CENTER);
                RPlotObjectView.this.revalidate();
            } else {
                this.gdView.loadView();
            }

            return gdView;
        }

        @Override
        public void commandStart(Command command) {
            // Registers the handler only while the command runs, so device requests from this plot
            // reach this view.
            GD.addGDHandler(this);
        }

        @Override
        public void commandFinished(Command command) {
            GD.removeGDHandler(this);
            // Unloading is deferred to the UI thread because the finish callback may arrive on
            // another thread.
            UIUtility.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                                unloadGDView();
                        }
                });
        }

        @Override
        public void commandCanceled(Command command) {
        }

        @Override
        public void errorOccurred(Command command) {
        }

        @Override
        public void commandDiscarded(Command command) {
        }

        @Override
        public void refresh() {
            resized();
        }
    }
}
