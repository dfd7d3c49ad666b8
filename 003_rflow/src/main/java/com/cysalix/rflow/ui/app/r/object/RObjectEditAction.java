/*
 * Edits an R vector, matrix or data frame in an external program by passing it through a
 * tab-separated temporary file. The action records each column's class and asks R to write the
 * object to a unique file; when that command finishes, it starts the editor on a daemon thread.
 * While the editor runs, an EditMonitor thread polls the file's modification time. Each change
 * opens a non-modal dialog, and a YES answer makes R read the file back under a name the user
 * types, restoring column classes where the headers match. The temp file is deleted once the
 * editor has exited and no dialog or read still needs it.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RObjectSet;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandAdapter;
import com.cysalix.rflow.core.app.r.console.CommandListener;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.resource.Messages;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Action that edits an R object in an external editor.
 *
 */
public class RObjectEditAction extends RObjectAction {

    /**
     * Label shown for the action. The subclass overwrites it on each use.
     */
    protected String name;
    /**
     * The editor program to launch, not the temp file path. A local variable in action shadows
     * this name.
     */
    protected String path;

    public RObjectEditAction(String name, String path) {
        this.name = name;
        this.path = path;
    }

    @Override
    public void action(RInterface rInterface, RObject[] robjs) {
        RObject obj = robjs[0];

        // Collects column name and class pairs, used when reading the table back.
        RObjectSet objSet = R.client().getObjects(obj, false, 1000);
        Map<String, String> col2Class = new HashMap<String, String>();
        // If the listing is null or over its limit, the map stays empty and every column class in
        // the read-back becomes NA, leaving R to guess the types.
        if(objSet != null && !objSet.isLimitExceeded()) {
            for(RObject col : objSet.getObjects()) {
                col2Class.put(col.getName(), col.getClas());
            }
        }

        // Obtains an unique number file.
        File file = FileUtility.getUniqueNumberFile(Rflow.project().getTempDir(),
                obj.getName(), ".txt", 3, true);

        // If a temp file directory is impossible to create, stops (does
        // nothing).
        if(file.getParentFile().exists()
                || file.getParentFile().mkdirs()) {
            // Bypasses file separator.
            String path = RUtility.path(file.getAbsolutePath());

            BasicCommand bc;

            // Vectors are written one value per line. Tables get a header whose first cell is
            // empty (col.names=NA) above a row-name column, with NA written as an empty field,
            // which matches how readTable reads them back.
            if(isVector(obj)) {
                bc = new BasicCommand("write(x="
                        + obj.getFullName() + ", "
                        + "file=\"" + path + "\", "
                        + "sep=\"\\t\", "
                        + "ncolumns=1)");
            } else {
                bc = new BasicCommand("write.table(x="
                        + obj.getFullName() + ", "
                        + "file=\"" + path + "\", "
                        + "sep=\"\\t\", "
                        + "na=\"\", "
                        + "col.names=NA, "
                        + "row.names=TRUE)");
            }
            // this.path is the editor here; the listener opens it only after R has finished
            // writing the file.
            bc.addCommandListener(new EditAction(this.path, obj, file, col2Class));
            R.receiver().passCommand(bc);
        } else {
            JOptionPane.showMessageDialog(Rflow.getInstance().getMainFrame(),
                    Messages.getString("Error.file.create_folder") + ": "
                    + file.getParentFile().getPath(),
                    Messages.getString("Error.title.error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public String getActionName() {
        return name;
    }

    @Override
    public boolean isActionEnable(RObject[] robjs) {
        if(robjs.length == 1) {
            // Only data frames, matrices and vectors of these five types are enabled, and action
            // relies on that when it chooses between write and write.table.
            return robjs[0].getClas().equals("data.frame")
                    || robjs[0].getClas().equals("matrix")
                    || robjs[0].getType().equals("character")
                    || robjs[0].getType().equals("double")
                    || robjs[0].getType().equals("numeric")
                    || robjs[0].getType().equals("logical")
                    || robjs[0].getType().equals("integer");
        }
        return false;
    }

    /**
     * Anything that is not a data frame or matrix is handled as a plain vector, written with write
     * and read with scan.
     */
    private static boolean isVector(RObject obj) {
        return !obj.getClas().equals("data.frame")
                && !obj.getClas().equals("matrix");
    }

    // ------------------------------ Inner Class ------------------------------

    private static class EditAction implements CommandListener
    {
        private String path;
        private RObject obj;
        private File file;
        private Map<String, String> col2Class;

        public EditAction(String path, RObject obj, File file, Map<String, String> col2Class) {
            this.path = path;
            this.obj = obj;
            this.file = file;
            this.col2Class = col2Class;
        }

        /**
         * The monitor starts before the editor is launched so it polls for the whole session; its
         * baseline time was taken in its constructor.
         */
        private void doEdit() {
            EditMonitor monitor = new EditMonitor(obj, file, col2Class);
            monitor.start();

            try {
                List<String> cmd = new ArrayList<String>();
                // On macOS the editor is an application started through open, and -W makes open
                // wait until the application quits, so waitFor covers the whole edit.
                if(Platform.isMac()) {
                    cmd.addAll(Arrays.asList("open", "-W", "-n", "-a"));
                }
                cmd.add(path);
                cmd.add(file.getAbsolutePath());
                
                // Each argument is passed separately, so paths with spaces need no quoting.
                Process p = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
                try {
                    // Blocks this background thread until the editor exits.
                    p.waitFor();
                } catch (InterruptedException ie) {
                    // Ignore.
                }
            } catch(IOException ex) {
                JOptionPane.showMessageDialog(Rflow.getInstance().getMainFrame(),
                        ex.getMessage(),
                        Messages.getString("Error.title.error"),
                        JOptionPane.ERROR_MESSAGE);
            } finally {
                // Runs even when the launch fails, and its interrupt cuts the monitor's sleep
                // short so the monitor can finish its cleanup.
                monitor.processFinished();
            }
        }

        @Override
        public void commandFinished(Command command) {
            Runnable r = new Runnable() {
                public void run() {
                    doEdit();
                }
            };

            // waitFor blocks until the editor exits, so the launch runs on its own daemon thread
            // instead of the thread that delivers this event.
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        }

        /**
         * The editor opens only after a finished write; start, error, cancel and discard are
         * ignored.
         */
        @Override
        public void commandStart(Command command) {
        }

        @Override
        public void errorOccurred(Command command) {
        }

        @Override
        public void commandCanceled(Command command) {
        }

        @Override
        public void commandDiscarded(Command command) {
        }
    }

    private static class EditMonitor extends Thread
    {
        private RObject obj;
        private File file;
        private Map<String, String> col2Class;
        /**
         * Last modification time seen. Each change past it triggers one dialog.
         */
        private long lastModified;
        /**
         * Set by the launching thread; it ends both polling loops.
         */
        private boolean processFinished = false;
        /**
         * Set by readTable and cleared by its command's listener.
         */
        private volatile boolean readPending = false;
        /**
         * Most recent save dialog, checked to tell whether a question is still showing.
         */
        private JDialog dialog;

        public EditMonitor(RObject obj, File file, Map<String, String> col2Class) {
            this.obj = obj;
            this.file = file;
            this.col2Class = col2Class;
            this.lastModified = file.lastModified();
            setDaemon(true); // Kill the thread when Rflow is closed.
        }

        public void processFinished() {
            this.processFinished = true;
            interrupt();
        }

        @Override
        public void run() {
            // Monitors the temp file.
            while(!processFinished) {
                // Waits until the file is modified.
                while(!processFinished
                        && file.exists()
                        && file.lastModified() == lastModified) {
                    // The inner loop exits when the editor exits, when the file's time changes, or
                    // when the file disappears.
                    try {
                        sleep(2000);
                    } catch(InterruptedException ie) {
                        // Ignores.
                    }
                }

                if(processFinished) {
                    break;
                }

                // The new time becomes the baseline before the dialog is shown, so the same save
                // is not reported twice.
                lastModified = file.lastModified();
                if(file.exists()) {
                    showSaveEditDialog();
                }
            }

            // Cleans the temp object
            if(file.exists()) {
                // A save made just before the editor quit is still offered for reading.
                if(file.lastModified() != lastModified) {
                    // The temp file is modified after finishing the
                    // editor process.
                    showSaveEditDialog();
                } else {
                    // The file is kept while a dialog is open or an accepted read is pending, since
                    // accepting it reads the file later.
                    if(!readPending && (dialog == null
                            || !dialog.isVisible())) {
                        file.delete();
                    }
                }
            }
        }

        private void readTable(String objName) {
            // Bypasses the path separator.
            String path = RUtility.path(file.getAbsolutePath());

            BasicCommand bc;
            if(isVector(obj)) {
                // obj[0] is a zero-length vector of the object's type, so scan parses the values
                // as that type.
                String what = obj.getFullName() + "[0]";
                bc = new BasicCommand(
                        objName + " <- scan("
                        + "file=\"" + path + "\", "
                        + "what=" + what + ","
                        + "quiet=TRUE)");
            } else {
                String colClasses = null;
                String[] header = R.client().readHeader(file, "\t");

                // Example: a header of a, b with col2Class holding only a as numeric yields
                // c("numeric", NA), and NA lets read.table choose the class for b. A null or empty
                // header leaves out colClasses.
                if(header != null && header.length > 0) {
                    colClasses = "c(";
                    for(int i = 0; i < header.length; i++) {
                        String name = col2Class.get(header[i]);
                        if(name != null) {
                            colClasses += "\"" + name + "\"";
                        } else {
                            colClasses += "NA";
                        }
                        if(i != header.length - 1) {
                            colClasses += ", ";
                        } else {
                            colClasses += ")";
                        }
                    }
                }

                // row.names=1 turns the first column back into row names, and na.strings maps
                // empty fields to NA, which undoes the write.table options used for export.
                bc = new BasicCommand(
                        objName + " <- read.table("
                        + "file=\"" + path + "\", "
                        + "header=TRUE, "
                        + (colClasses == null ? "" : "colClasses=" + colClasses + ", ")
                        + "row.names=1, "
                        + "na.strings=\"\", "
                        + "sep=\"\\t\")");
            }
            // Set before the command is passed, so the monitor's final cleanup cannot delete the
            // file before R reads it.
            readPending = true;
            bc.addCommandListener(new CommandAdapter() {
                @Override
                public void commandFinished(Command command) {
                    // Tells listeners that the object tree changed, since objName may be a new or
                    // replaced object.
                    R.client().fireItemStructureChanged();
                    readPending = false;

                    // Removes this temp file when the process is finished.
                    if(processFinished && file.exists()) {
                        // If the editor is still open, deletion is left to the monitor's own
                        // cleanup.
                        file.delete();
                    }
                }
            });
            R.receiver().passCommand(bc);
        }

        void showSaveEditDialog() {
            // Further saves while a dialog is open do not stack new dialogs. The time is still
            // updated, and those saves are in the file when it is read.
            if(dialog != null && dialog.isVisible()) {
                return;
            }

            String msg = obj.getFullName()
                + Messages.getString("Object.confirm_external_change")
                + "\n\n"
                + Messages.getString("Object.external_change_name");

            final JOptionPane optionPane = new JOptionPane(msg, JOptionPane.PLAIN_MESSAGE,
                    JOptionPane.YES_NO_OPTION);
            optionPane.setWantsInput(true);
            // The default name is the original object, so YES overwrites it; typing another name
            // creates a new object.
            optionPane.setInitialSelectionValue(obj.getFullName());
            dialog = optionPane.createDialog(Rflow.getInstance().getMainFrame(),
                    Messages.getString("Object.external_change_title"));
            // Non-modal, so the monitor thread keeps polling while the question is open.
            dialog.setModal(false);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            dialog.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentHidden(ComponentEvent e) {
                    // Read table, if the dialog exits with YES.
                    Object selected = optionPane.getValue();
                    // componentHidden fires on any close, but only the YES button leads to a read;
                    // NO or the window's close box read nothing.
                    if (selected == null) {
                        return;
                    }
                    if(!(selected instanceof Integer)) {
                        return;
                    }
                    if(((Integer) selected).intValue() != JOptionPane.YES_OPTION) {
                        return;
                    }
                     readTable(optionPane.getInputValue().toString());
                }
            });

            dialog.setVisible(true);
        }
    }
}
