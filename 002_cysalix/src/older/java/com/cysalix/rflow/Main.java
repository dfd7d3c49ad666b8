/*
 * Starts the application. On first run it shows the settings dialog and offers to copy the sample
 * files. It then loads the settings, applies their locale, and checks that R_HOME holds an R bin
 * directory containing Rscript.exe. Next it asks that Rscript for the R version and library path.
 * If a library pack matching that version is installed, it launches the program as a separate
 * process built by WindowsInit and returns. Any exception thrown by init ends in an error dialog
 * shown on the Swing event thread.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.ErrorDialog;
import com.cysalix.rflow.tool.WorkingDirSetter;
import com.cysalix.rflow.util.FileControl;
import com.cysalix.rflow.util.PropertiesUtility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Rflow initialize class, and main class
 */
public class Main {

    /**
     * Main process for rflow.
     * Checks preferences file and R version, and run Rflow program.
     */
    public static void main(String[] args) {
        try {
            init(args);

        } catch (Exception e) {
            // The dialog is posted with invokeLater, so main returns at once while the error stays
            // on screen.
            showErrorDialog(e);
        }
    }

    static void init(String[] args) throws IOException, InterruptedException, InvocationTargetException {
        new JPanel();
        try {
            // If the system look and feel cannot be set, the exception is ignored and Swing's
            // default look is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
        }

        File settingsFile = FileResource.SETTING_FILE;
        File programDir = new File(".").getAbsoluteFile();
        final Setting setting = Setting.defaultSetting();


        // Show dialog if setting file doesn't exist.
        if (!settingsFile.exists()) {

            // Show setting dialog
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // invokeAndWait blocks until the settings dialog has been handled, so the
                    // following existence check sees its result.
                    SettingDialog.main(new String[0]);
                }
            });

            if (!settingsFile.exists()) {
                // The settings file is still missing, so the user left the dialog without saving,
                // and startup stops quietly.
                return;
            }
            PropertiesUtility.load(setting, settingsFile);
            // Clears the first-run flag and writes it back right away, so later starts skip this
            // block.
            setting.setProperty(Setting.Key.IS_FIRST, false);
            PropertiesUtility.store(setting, settingsFile);

            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    int value = JOptionPane.showConfirmDialog(null, Messages.getString("Main.ask_copy_sample"), Messages.getString("Message.confirm"), JOptionPane.YES_NO_OPTION);
                    // OK_OPTION and YES_OPTION share the same value, so this is the "yes" answer
                    // of the yes/no dialog.
                    if (value == JOptionPane.OK_OPTION) {
                        File workDir = new File(setting.getProperty(Setting.Key.DEFAULT_WORKING_DIRECTORY).toString());
                        int max_path = (Integer) setting.getProperty(Setting.Key.MAX_PATH);
                        try {
                            // Copies the samples into the default working directory chosen in the
                            // settings dialog, using the configured MAX_PATH limit.
                            WorkingDirSetter.copySamples(new FileControl(max_path, null), workDir);
                        } catch (IOException e) {
                            JOptionPane.showMessageDialog(null, Messages.getString("Error.sample_copy"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            });
        }

        // Loads again on every start, so the first-run path and later runs continue from the same
        // stored settings.
        PropertiesUtility.load(setting, settingsFile);
        setting.update();

        String r_home = (String) setting.getProperty(Setting.Key.R_HOME);
        // Applied before any later message lookup, so the dialogs below use the configured
        // language.
        Locale.setDefault(setting.getLocale());

        // Locate Rscript to query the R version and library path.
        File rHome = new File(r_home);
        File rBin = RflowUtil.getRPath(rHome);
        File rScriptExe = new File(rBin, "Rscript.exe");

        // Stops if R_HOME is unset or if any of the R home, its bin directory or Rscript.exe is
        // missing. The user is then offered the settings dialog to correct it.
        if (r_home.equals("")
                || (! rHome.exists())
                || (! rBin.exists())
                || (! rScriptExe.exists())) {
            System.out.println("DEBUG:Directory R_HOME not found." + r_home);
            showSettingDialog(Messages.getString("Error.Main.no_r_installdirectory"));
            return;
        }

        String[] infos = WindowsInit.getRInformation(programDir, rScriptExe);
        final String major, minor, version, libpath;
        major = infos[0];
        minor = infos[1];
        // The minor part is appended after a dot, so major "3" and minor "4.1" give "3.4.1" for
        // RVersion.parse.
        version = major + "." + minor;
        libpath = infos[2];
        WindowsInit.RVersion rVersion;

        try {
            rVersion = WindowsInit.RVersion.parse(version);
        } catch (Exception e) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // An unparsable version only produces a generic initialization error, and then
                    // startup stops.
                    JOptionPane.showMessageDialog(null, Messages.getString("Error.Main.init"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
                }
            });
            return;
        }
        // Null means no installed library pack fits this R version, and the unsupported-version
        // message is shown instead.
        WindowsInit.RVersion libPackVersion = WindowsInit.getLibraryPackVersion(programDir, rVersion);

        // There are library pack which is compatible to the R version.
        if (libPackVersion != null) {
            File libraryPack = WindowsInit.getLibraryPackLocation(programDir, libPackVersion);
            if (libraryPack.exists()) {
                File jriJar = new File(libraryPack, "JRI.jar");
                ProcessBuilder pb = WindowsInit.createRafProcessBuilder(rHome.getAbsolutePath(),
                        rBin.getAbsolutePath(),
                        libraryPack.getAbsolutePath(),
                        jriJar.getAbsolutePath(), libpath, programDir, args, false);

                // The child process is started but not waited on, so this launcher ends while the
                // program runs on in the new process.
                pb.start();
                return;
            }
        }

        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                new JPanel();
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception ex) {
                }
                // Reached when there is no compatible pack or the pack folder is missing, and it
                // lists the R versions the program supports.
                JOptionPane.showMessageDialog(null, Messages.getString("Error.Main.unsupported_r") + WindowsInit.getSupportedRVersions(programDir));
            }
        });
    }

    static void showSettingDialog(final String detail) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                new JPanel();
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception ex) {
                }
                // Uses the default option set of showConfirmDialog, and only the OK/yes answer
                // opens the settings dialog.
                int val = JOptionPane.showConfirmDialog(null, detail + "\n\n" + Messages.getString("Error.Main.error_ask_show_pref"));
                if (val == JOptionPane.OK_OPTION) {
                    SettingDialog.main(new String[0]);
                }
            }
        });
    }

    static void showErrorDialog(final Throwable e) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new JPanel();
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception ex) {
                }
                // Shows the exception with an empty message text.
                ErrorDialog.show(null, "", e);
            }
        });
    }

}
