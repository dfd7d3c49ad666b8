/*
 * Builds a modal preferences dialog out of option panels that each implement UpdateSetting: they
 * read their starting values from a Setting and later write the edited values back. Pressing OK
 * makes a copy of the caller's setting and runs every registered panel's update on it in order. An
 * InvalidOptionException shows an error box and keeps the dialog open for correction.
 * showSettingDialog blocks until the dialog closes, then returns the edited copy, or null after
 * Cancel. In initOnly mode only the core panel is shown; main uses that mode on its own, loading
 * the setting file and storing the result back to it.
 */
package com.cysalix.rflow;

import static com.cysalix.rflow.FileResource.DESKTOP_16;
import static com.cysalix.rflow.FileResource.SETTING_FILE;
import static com.cysalix.rflow.FileResource.WARNING;

import com.cysalix.rflow.Setting.Key;
import com.cysalix.rflow.WindowsInit.RVersion;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.ButtonPanel;
import com.cysalix.rflow.tool.RflowTextField;
import com.cysalix.rflow.util.FileChooserUtility;
import com.cysalix.rflow.util.PropertiesUtility;
import com.cysalix.rflow.util.RFindUtility;
import com.cysalix.rflow.util.SwingUtils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * JDialog for Setting.
 */
public class SettingDialog {
  /**
   * Modal dialog owned by the Window passed to the constructor; shown and disposed by
   * showSettingDialog.
   */
  private JDialog dialog;
  /**
   * Result handed back by getSetting. It starts as null and only the OK listener makes it
   * non-null, so the caller gets null unless OK was pressed.
   */
  private Setting setting;
  /**
   * Top-level panels in registration order, which is also the order in which update applies them.
   */
  private List<UpdateSetting> updateSettings;

  private SettingDialog(final Window parent, final Setting setting, boolean initOnly) {
    this.setting = null;
    this.updateSettings = new ArrayList<>();

    // JDialog has separate owner constructors for Dialog and Frame, so any owner that is not a
    // Dialog must be a Frame. The true argument makes the dialog modal in both cases.
    if (parent instanceof Dialog) {
      this.dialog = new JDialog((Dialog) parent, true);
    } else {
      this.dialog = new JDialog((Frame) parent, true);
    }

    dialog.setTitle(Messages.getString("Action.preferences"));

    ActionListener ok = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Edits go to the result of setting.copy(), not to the caller's object. Each OK press
        // takes a new copy, so a retry after a validation error starts again from the caller's
        // values.
        SettingDialog.this.setting = setting.copy();

        // When validation fails, update has already shown the message; returning here leaves the
        // dialog open.
        if (!update(SettingDialog.this.setting))
          return;

        dialog.dispose();
      }
    };

    ActionListener cancel = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SettingDialog.this.setting = null;
        dialog.dispose();
      }
    };

    ButtonPanel buttonPanel = new ButtonPanel(ok, cancel);

    // The core panel is built and registered in both modes. It is registered before the analysis
    // panel, so its values are applied first even though its tab comes second.
    InitOptionPanel initOptionPanel = new InitOptionPanel(setting, initOnly);
    this.updateSettings.add(initOptionPanel);

    JComponent main;
    if (initOnly) {
      main = initOptionPanel;
    } else {
      AnalysisOptionPanel analysisOptionPanel = new AnalysisOptionPanel(setting);
      this.updateSettings.add(analysisOptionPanel);

      JTabbedPane tabbedPane = new JTabbedPane();
      tabbedPane.add(analysisOptionPanel, Messages.getString("Setting.sect.general"));
      tabbedPane.add(initOptionPanel, Messages.getString("Setting.sect.core"));

      main = tabbedPane;
    }

    Box mainBox = Box.createVerticalBox();
    mainBox.add(main);
    mainBox.add(Box.createVerticalStrut(10));
    mainBox.add(buttonPanel);
    mainBox.setBorder(new EmptyBorder(10, 10, 10, 10));

    dialog.getContentPane().add(mainBox);
    // pack runs before setLocationRelativeTo, so the centering uses the dialog's final size.
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
  }

  /**
   * Applies each registered panel to the given setting in order. The first InvalidOptionException
   * ends the loop, so later panels are skipped, and its message appears in an error box over the
   * dialog's owner. Returns true only when every panel succeeded.
   */
  private boolean update(Setting setting) {
    try {
      for (UpdateSetting us : this.updateSettings) {
        us.update(setting);
      }

      return true;
    } catch (InvalidOptionException e) {
      JOptionPane.showMessageDialog(dialog.getParent(), e.getMessage(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  public Setting getSetting() {
    return this.setting;
  }

  /**
   * Contract for option components: write their current values into the given setting, or throw
   * InvalidOptionException with a message the user can read.
   */
  private interface UpdateSetting {
    public void update(Setting setting) throws InvalidOptionException;
  }

  private static class InvalidOptionException extends Exception {
    InvalidOptionException(String message) {
      super(message);
    }
  }

  /**
   * Composite panel whose own update forwards to every registered child in the order they were
   * registered.
   */
  private class UpdateSettingContainer extends JPanel implements UpdateSetting {
    private List<UpdateSetting> updateSettings = new ArrayList<>();

    /**
     * Only the one-argument add is overridden, so children added through other add overloads are
     * not registered automatically.
     */
    @Override
    public Component add(Component comp) {
      if (comp instanceof UpdateSetting) {
        UpdateSetting us = (UpdateSetting) comp;
        addUpdateSetting(us);
      }

      return super.add(comp);
    }

    protected void addUpdateSetting(UpdateSetting updateSetting) {
      this.updateSettings.add(updateSetting);
    }

    public void update(Setting setting) throws InvalidOptionException {
      for (UpdateSetting us : this.updateSettings) {
        us.update(setting);
      }
    }
  }

  /**
   * General options tab. Each child is registered explicitly and then registered again by the
   * overridden add, so its update runs twice on each OK.
   */
  private class AnalysisOptionPanel extends UpdateSettingContainer {
    AnalysisOptionPanel(Setting setting) {
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      setBorder(new EmptyBorder(10, 10, 10, 10));

      ExecutionOptionPanel execOptionPanel = new ExecutionOptionPanel(setting);
      NewOptionPanel newOptionPanel = new NewOptionPanel(setting);
      ConsoleOptionPanel consoleOptionPanel = new ConsoleOptionPanel(setting);

      this.addUpdateSetting(execOptionPanel);
      this.addUpdateSetting(consoleOptionPanel);
      this.addUpdateSetting(newOptionPanel);

      this.add(execOptionPanel);
      this.add(consoleOptionPanel);
      this.add(newOptionPanel);
    }

    private class ExecutionOptionPanel extends JPanel implements UpdateSetting {
      private JCheckBox checkError;

      ExecutionOptionPanel(Setting setting) {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(new TitledBorder(Messages.getString("Action.run")));

        // getProperty returns Object; the Boolean cast unboxes to the checkbox's starting state,
        // and a null value would throw NullPointerException.
        checkError = new JCheckBox(Messages.getString("Setting.check_error"), (Boolean) setting.getProperty(Key.CHECK_ERROR));

        this.add(SwingUtils.createGluedHorizontalBox(checkError));
      }

      public void update(Setting setting) throws InvalidOptionException {
        setting.setProperty(Key.CHECK_ERROR, checkError.isSelected());
      }
    }

    private class NewOptionPanel extends JPanel implements UpdateSetting {
      private JCheckBox useGrid;
      private JSpinner gridDistance;

      NewOptionPanel(Setting setting) {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(new TitledBorder(Messages.getString("Setting.new_flow_defaults")));

        useGrid = new JCheckBox(Messages.getString("Setting.use_grid"), (Boolean) setting.getProperty(Key.USE_GRID));

        JLabel gridDistLabel = new JLabel(Messages.getString("Setting.grid_distance"));
        // SpinnerNumberModel throws IllegalArgumentException unless the stored distance lies
        // within 0 to 500.
        int value = (Integer) setting.getProperty(Key.GRID_DISTANCE);
        gridDistance = new JSpinner(new SpinnerNumberModel(value, 0, 500, 1));
        // The later setMaximumSize replaces this one, so the spinner's effective maximum is its
        // 100x20 preferred size.
        gridDistance.setMaximumSize(new Dimension(50, Integer.MAX_VALUE));
        gridDistance.setPreferredSize(new Dimension(100, 20));
        gridDistance.setMaximumSize(gridDistance.getPreferredSize());

        Box gridDistBox = Box.createHorizontalBox();
        gridDistBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        gridDistBox.add(gridDistLabel);
        gridDistBox.add(Box.createHorizontalStrut(10));
        gridDistBox.add(gridDistance);
        gridDistBox.add(Box.createHorizontalGlue());

        Box gridBox = Box.createVerticalBox();
        gridBox.setBorder(new TitledBorder(Messages.getString("Setting.grid")));
        gridBox.add(SwingUtils.createGluedHorizontalBox(useGrid));
        gridBox.add(Box.createVerticalStrut(10));
        gridBox.add(gridDistBox);

        this.add(gridBox);
      }

      public void update(Setting setting) throws InvalidOptionException {
        setting.setProperty(Key.USE_GRID, useGrid.isSelected());
        // The spinner's model was built from int values, so getValue yields an Integer.
        setting.setProperty(Key.GRID_DISTANCE, (Integer) gridDistance.getValue());
      }
    }

    private class ConsoleOptionPanel extends JPanel implements UpdateSetting {
      private JCheckBox useBuffer;

      ConsoleOptionPanel(Setting setting) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(new TitledBorder(Messages.getString("Setting.console")));

        useBuffer = new JCheckBox(Messages.getString("Setting.use_buffer"), (Boolean) setting.getProperty(Key.USE_CONSOLE_BUFFER));

        this.add(SwingUtils.createGluedHorizontalBox(useBuffer));
      }

      public void update(Setting setting) throws InvalidOptionException {
        setting.setProperty(Key.USE_CONSOLE_BUFFER, useBuffer.isSelected());
      }
    }
  }

  /**
   * Core options, presented as taking effect after a restart. The restart notice is added only in
   * tabbed mode, not when this panel is the whole dialog.
   */
  private class InitOptionPanel extends UpdateSettingContainer {
    InitOptionPanel(Setting setting, boolean initOnly) {
      this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      this.setBorder(new EmptyBorder(10, 10, 10, 10));

      NewOptionPanel newOptionPanel = new NewOptionPanel(setting);
      UpdateOptionPanel updateOptionPanel = new UpdateOptionPanel(setting);
      LanguageOptionPanel languageOptionPanel = new LanguageOptionPanel(setting);

      JLabel notice = new JLabel(Messages.getString("Setting.valid_after_restart"));

      Box noticeBox = Box.createHorizontalBox();
      noticeBox.add(Box.createHorizontalGlue());
      noticeBox.add(notice);

      // R home editing is enabled only on the Windows family; elsewhere the controls are greyed
      // out and update leaves R_HOME untouched.
      BaseOptionPanel baseOptionPanel = new BaseOptionPanel(setting, Platform.isWindowsFamily());

      this.add(baseOptionPanel);
      this.add(newOptionPanel);
      this.add(updateOptionPanel);
      this.add(languageOptionPanel);

      if (!initOnly) {
        this.add(Box.createVerticalStrut(10));
        this.add(noticeBox);
      }
    }

    /**
     * Read-only R home field plus a chooser button, with a warning icon whose tooltip explains
     * version mismatches.
     */
    private class BaseOptionPanel extends JPanel implements UpdateSetting {
      private JLabel warningLabel;
      private JTextField dirField;
      private boolean enabled;

      BaseOptionPanel(Setting setting, boolean enabled) {
        this.enabled = enabled;
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(new TitledBorder(Messages.getString("Setting.r_prop")));

        warningLabel = new JLabel(WARNING);

        dirField = new RflowTextField((String) setting.getProperty(Key.R_HOME));
        dirField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        dirField.setPreferredSize(new Dimension(400, 20));
        dirField.setEditable(false);

        // A chosen directory is accepted only if RflowUtil.getRPath of it is an existing directory
        // that contains R.dll. Otherwise a not-found message appears. A choice that is not an
        // existing directory is ignored without any message.
        JButton ref = new JButton(new AbstractAction("...") {
          public void actionPerformed(ActionEvent e) {
            File file = FileChooserUtility.chooseDir(BaseOptionPanel.this, new File(dirField.getText()));

            if (file == null) {
              return;
            }

            if (file.exists() && file.isDirectory()) {
              File rPath = RflowUtil.getRPath(file);

              if (rPath.exists() && rPath.isDirectory()) {
                File rDll = new File(rPath, "R.dll");

                if (rDll.exists()) {
                  dirField.setText(file.getAbsolutePath());
                  // Re-evaluates the warning icon for the newly chosen home.
                  checkLibraryVersion();
                  return;
                }
              }

              JOptionPane.showMessageDialog(BaseOptionPanel.this, Messages.getString("Setting.R_Not_Found"));
            }
          }
        });

        Box vBox = Box.createVerticalBox();
        JLabel labelRhome = new JLabel(Messages.getString("Setting.r_home"));
        vBox.add(SwingUtils.createGluedHorizontalBox(labelRhome));

        Box dirBox = Box.createHorizontalBox();
        dirBox.add(warningLabel);
        dirBox.add(dirField);
        dirBox.add(ref);

        vBox.add(Box.createVerticalStrut(5));
        vBox.add(dirBox);

        this.add(vBox);
        this.add(Box.createVerticalStrut(5));

        // When disabled, checkLibraryVersion never runs, so the warning icon keeps its default
        // visibility and is only greyed out.
        if (!enabled) {
          warningLabel.setEnabled(false);
          dirField.setEnabled(false);
          ref.setEnabled(false);
          labelRhome.setEnabled(false);
        } else {
          checkLibraryVersion();
        }
      }

      /**
       * Asks WindowsInit for the R version reported through Rscript.exe under the current home and
       * looks up a matching library pack in the program directory. The icon is shown with an
       * explanatory tooltip if no pack exists, or if the pack's version does not match R's under
       * minorEquals.
       */
      private void checkLibraryVersion() {
        String message = null;
        boolean visible = false;

        try {
          File rHome = new File(dirField.getText());
          File rScript = new File(RflowUtil.getRPath(rHome), "Rscript.exe");
          File programDir = new File(Constants.PROGRAM_DIR);

          String[] infos = WindowsInit.getRInformation(programDir, rScript);
          // Joins the first two reported fields into a version string; for example, fields 2 and
          // 15 become 2.15.
          RVersion rVersion = RVersion.parse(infos[0] + "." + infos[1]);
          RVersion libPackVersion = WindowsInit.getLibraryPackVersion(programDir, rVersion);
          File libraryPack = libPackVersion == null ? null : WindowsInit.getLibraryPackLocation(programDir, libPackVersion);

          if (libraryPack == null || !libraryPack.exists()) {
            message = Messages.getString("Error.Main.unsupported_r") + WindowsInit.getSupportedRVersions(programDir);
            visible = true;
          } else if (!rVersion.minorEquals(libPackVersion)) {
            message = Messages.getString("Message.newer_r") + WindowsInit.getSupportedRVersions(programDir);
            visible = true;
          }
        } catch (Exception e) {
        }

        // Any exception above leaves visible false, so a failed check hides the icon instead of
        // warning.
        if (visible) {
          if (message != null) {
            warningLabel.setToolTipText(SwingUtils.convertToHTML(message, true));
          }

          warningLabel.setVisible(true);
        } else {
          warningLabel.setToolTipText(null);
          warningLabel.setVisible(false);
        }
      }

      /**
       * When disabled, nothing is validated or written. Otherwise an empty field or a path that is
       * not an existing directory is rejected. Saving a valid home also always sets
       * USE_LIBLARY_PACK to true.
       */
      public void update(Setting setting) throws InvalidOptionException {
        if (!enabled) {
          return;
        }

        File dir = new File(dirField.getText());

        if (dirField.getText().equals("") || !dir.exists() || !dir.isDirectory()) {
          throw new InvalidOptionException(Messages.getString("Error.Setting.r_home"));
        }

        setting.setProperty(Key.R_HOME, dir.getAbsolutePath());
        setting.setProperty(Key.USE_LIBLARY_PACK, true);
      }
    }

    /**
     * Default working directory. The field is read-only, so it changes only through the chooser
     * action.
     */
    private class NewOptionPanel extends JPanel implements UpdateSetting {
      private JTextField dirField;

      NewOptionPanel(Setting setting) {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(new TitledBorder(Messages.getString("Setting.working_directory")));

        dirField = new RflowTextField((String) setting.getProperty(Key.DEFAULT_WORKING_DIRECTORY));
        dirField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        dirField.setPreferredSize(new Dimension(400, 20));
        dirField.setEditable(false);

        JButton ref = new JButton(createDirSelectionAction(this, dirField));

        Box dirBox = Box.createHorizontalBox();
        dirBox.add(dirField);
        dirBox.add(ref);

        Box vBox = Box.createVerticalBox();
        vBox.add(SwingUtils.createGluedHorizontalBox(new JLabel(Messages.getString("Setting.working_directory_message"))));
        vBox.add(Box.createVerticalStrut(5));
        vBox.add(dirBox);

        this.add(vBox);
      }

      public void update(Setting setting) throws InvalidOptionException {
        // An empty field is stored as an empty string instead of a path.
        if (dirField.getText().equals("")) {
          setting.setProperty(Key.DEFAULT_WORKING_DIRECTORY, "");
        } else {
          File dir = new File(dirField.getText());

          // mkdir creates only the last path element. If the parent is missing, the directory is
          // still absent and the check below rejects it.
          if (!dir.exists())
            dir.mkdir();

          if (!dir.exists() || !dir.isDirectory()) {
            throw new InvalidOptionException(Messages.getString("Error.invalid_workingdir"));
          }

          setting.setProperty(Key.DEFAULT_WORKING_DIRECTORY, dir.getAbsolutePath());
        }
      }
    }

    private class UpdateOptionPanel extends JPanel implements UpdateSetting {
      private JCheckBox checkUpdate;


      UpdateOptionPanel(Setting setting) {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(new TitledBorder(Messages.getString("Setting.update")));

        Box vBox = Box.createVerticalBox();

        vBox.add(SwingUtils.createGluedHorizontalBox(new JLabel(Messages.getString("Setting.update_message"))));
        vBox.add(Box.createVerticalStrut(3));

        checkUpdate = new JCheckBox(Messages.getString("Setting.check_update"), (Boolean) setting.getProperty(Key.IS_AUTO_UPDATE));
        vBox.add(SwingUtils.createGluedHorizontalBox(checkUpdate));


        this.add(vBox);
      }

      public void update(Setting setting) throws InvalidOptionException {
        setting.setProperty(Key.IS_AUTO_UPDATE, checkUpdate.isSelected());
      }
    }

    private class LanguageOptionPanel extends JPanel implements UpdateSetting {
      /**
       * Entries are Locale objects, with null at index 0 standing for the system language.
       */
      private JComboBox language;

      public LanguageOptionPanel(Setting setting) {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(new TitledBorder(Messages.getString("Setting.language")));

        // Shifts the supported locales up one slot so the system choice comes first.
        Locale[] locales = Messages.getLocales();
        Locale[] allLocales = new Locale[locales.length + 1];
        allLocales[0] = null;
        for (int i = 1; i < allLocales.length; i++) {
          allLocales[i] = locales[i - 1];
        }

        language = new JComboBox(allLocales);

        // Null renders as the system-language label; any other entry renders its language name in
        // the current default locale.
        language.setRenderer(new DefaultListCellRenderer() {
          public Component getListCellRendererComponent(JList list,
              Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            Locale locale = (Locale) value;

            if (locale == null) {
              setText(Messages.getString("Setting.lang_system"));
            } else {
              setText(locale.getDisplayLanguage());
            }

            return this;
          }
        });

        String locale = (String) setting.getProperty(Key.LANGUAGE);
        // The stored code "system" maps to null, and any other code maps to new Locale(code). A
        // non-editable combo box ignores an item that is not in its list, so an unsupported code
        // leaves the first entry, system, selected.
        language.setSelectedItem(locale.equals("system") ? null : new Locale(locale));
        language.setPreferredSize(new Dimension(150, 20));
        language.setMaximumSize(new Dimension(150, 20));

        this.add(SwingUtils.createGluedHorizontalBox(language));
      }

      public void update(Setting setting) throws InvalidOptionException {
        Locale locale = (Locale) language.getSelectedItem();
        // Stores the language code, or "system" for the null entry, in the same form that the
        // constructor reads back.
        setting.setProperty(Key.LANGUAGE, locale == null ? "system" : locale.getLanguage());
      }
    }
  }

  /**
   * Shared chooser action. It starts the chooser from the field's current path and leaves the text
   * unchanged when the chooser returns null.
   */
  private static Action createDirSelectionAction(final Component parent, final JTextComponent textComp) {
    return new AbstractAction("...") {
      public void actionPerformed(ActionEvent e) {
        File file = FileChooserUtility.chooseDir(parent, new File(textComp.getText()));

        if (file == null) {
          return;
        }

        textComp.setText(file.getAbsolutePath());
      }
    };
  }

  /**
   * setVisible blocks until the modal dialog is disposed by OK or Cancel or is closed by the user.
   * The dispose that follows releases the dialog's resources in every case.
   */
  public static Setting showSettingDialog(Window parent, Setting orginal, boolean initOnly) {
    SettingDialog sd = new SettingDialog(parent, orginal, initOnly);
    sd.dialog.setVisible(true);
    sd.dialog.dispose();

    return sd.getSetting();
  }

  /**
   * Shows the core settings on their own and stores the result in the setting file.
   */
  public static void main(String[] args) {
    new JPanel();

    try {
      // If the system look and feel cannot be set, the default one stays in use.
      javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
    }

    // Runs before the setting file is checked or loaded.
    FileResource.prepareFiles();

    Setting setting = new Setting();

    // An existing setting file is loaded and then passed through setting.update(). A read failure
    // shows an error and continues with the defaults.
    if (SETTING_FILE.exists()) {
      try {
        PropertiesUtility.load(setting, SETTING_FILE);
        setting.update();
      } catch (IOException e) {
        JOptionPane.showMessageDialog(
            null,
            Messages.getString("Error.read_option"),
            Messages.getString("Error.title.error"),
            JOptionPane.ERROR_MESSAGE
            );
      }
    } else {
      // Without a setting file, R_HOME comes from RFindUtility when it finds a directory, and the
      // working directory from Platform.
      String temp = RFindUtility.getRDirecotry();

      if (temp != null)
        setting.setProperty(Key.R_HOME, temp);

      setting.setProperty(Key.DEFAULT_WORKING_DIRECTORY, Platform.getUserWorkingDir());
    }

    // Set before any components are built, so locale-dependent text such as language display names
    // follows the saved choice.
    Locale.setDefault(setting.getLocale());

    // An undecorated frame that carries the application icon and sits at the screen center serves
    // as the owner Frame for the dialog.
    final JFrame dummy = new JFrame(Messages.getString("Action.preferences"));
    dummy.setIconImage(DESKTOP_16.getImage());
    dummy.setUndecorated(true);
    dummy.setLocationRelativeTo(null);
    dummy.setVisible(true);

    Setting newSetting = showSettingDialog(dummy, setting, true);

    dummy.dispose();

    // The file is written only after OK. A write failure shows an error box and ends main.
    if (newSetting != null) {
      try {
        PropertiesUtility.store(newSetting, SETTING_FILE);
      } catch (Exception e) {
        JOptionPane.showMessageDialog(
            null,
            Messages.getString("Error.write_option"),
            Messages.getString("Error.title.error"),
            JOptionPane.ERROR_MESSAGE
            );

        return;
      }
    }
  }
}
