/*
 * Shows the text R prints for an object, in a read-only, non-wrapping code-font text area. A
 * refresh creates an RPrintWorker, which queues a capture of getScript's output on the R query
 * queue and waits for it off the UI thread. The worker then puts the text into the area in done.
 * Subclasses reuse all of this and override only getScript.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.ui.base.UIColor;
import com.cysalix.rflow.ui.util.FontSupport;

import java.awt.BorderLayout;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class RPrintObjectView extends RObjectView {
    private JTextArea textPane;

    public static boolean isViewable(RObject obj) {
        String name=obj.getName(false);
        // Entries whose name ends with "more objects" are never shown by this view.
        if (name.endsWith("more objects")) return false;

        // Objects that the function view or the print-to-plot view can show are left to those
        // views.
        if (RFunctionObjectView.isViewable(obj) || RPrintToPlotObjectView.isViewable(obj)) return false;
        else return true;
    }

    public RPrintObjectView(RInterface r, RObjectBrowser objectBrowser) {
        super(r, objectBrowser);
        setTitle("print");
    }

    @Override
    protected void loadContent() {
        textPane = new JTextArea();
        textPane.setFont(FontSupport.getCodeFont());
        textPane.setEditable(false);
        textPane.setLineWrap(false);
        textPane.setBackground(UIColor.UNEDITABLE_BACKGROUND);

        JScrollPane scrollPane = new JScrollPane(textPane);
        setLayout(new BorderLayout());
        add(scrollPane);
    }

    @Override
    protected SwingWorker<?, String> createRefreshWorker() {
        return new RPrintWorker();
    }

    protected String getScript() {
        ScriptBuilder sb = new ScriptBuilder("\n");
        // Runs print inside an anonymous function so that on.exit restores the previous max.print
        // even if print fails. Printing is capped at 1000 entries, and invisible() stops the
        // function's value from being printed a second time.
        sb.appendLn("(function(x){");
        sb.appendLn("old <- getOption(\"max.print\")");
        sb.appendLn("on.exit(options(max.print = old))");
        sb.appendLn("options(max.print=1000)");
        sb.appendLn("print(x)");
        sb.appendLn("invisible()");
        sb.appendLn("})(" + getRObject().getFullName() + ")");
        return sb.toString();
    }

    private class RPrintWorker extends SwingWorker<String, String> {

        @Override
        protected String doInBackground() throws Exception {
            // Create query
            Callable<String> callable=new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return r.client().captureOutput(getScript());
                }
            };
            // The FutureTask lets the R call run on the query queue while this background thread
            // blocks on get until it completes.
            FutureTask<String> ftask=new FutureTask<String>(callable);

            r.queryQueue().addQuery(ftask);
            String html = ftask.get();
            return html;
        }

        @Override
        protected void done() {
            try {
                String html = get();
                if (html != null) {
                    textPane.setText(html);
                    // Moves the caret to the start so long output opens scrolled to the top.
                    textPane.setCaretPosition(0);
                } else {
                    textPane.setText("");
                }
            } catch (Exception e) {
                // Any failure, including cancellation, leaves the area empty and shows no error.
                textPane.setText("");
                return;
            }
        }
    }
}
