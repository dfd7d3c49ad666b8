/*
 * Builds and runs a modal preferences dialog that edits a copy of a Setting and returns that copy
 * when OK passes validation. Each options panel implements UpdateSetting, reading its widgets'
 * start values from the given setting and writing them back in update. On OK the dialog copies the
 * original and runs the panels in order, stopping at the first InvalidOptionException to show its
 * message while the dialog stays open; Cancel makes the result null. In initOnly mode only the
 * core panel is shown, otherwise general and core panels sit in tabs. main runs the core-only
 * dialog on its own, loading and saving the settings file around it.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.ButtonPanel;
import com.cysalix.rflow.util.FileChooserUtility;
import com.cysalix.rflow.util.PropertiesUtility;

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
 * ユーザーの設定(オプション)変更ダイアログです．
 *
 */
public class SettingDialog {
	/**
	 * Implemented by every options panel; update copies the panel's widget state into the given
	 * setting and throws when a value is rejected, keeping any writes already made.
	 */
	private interface UpdateSetting {
		void update(Setting setting) throws InvalidOptionException;
	}

	/**
	 * Carries the user-facing message that update shows in an error dialog.
	 */
	private static class InvalidOptionException extends Exception {
		InvalidOptionException(String message) {
			super(message);
		}
	}

	private JDialog dialog;
	/**
	 * Set to a fresh copy each time OK is pressed and to null by Cancel; read by showSettingDialog
	 * after the modal dialog closes.
	 */
	private Setting setting = null;
	/**
	 * Top-level panels in the order they are validated: the core panel first, then the general
	 * panel when tabs are shown.
	 */
	private List<UpdateSetting> updateSettings = new ArrayList<UpdateSetting>();

	private SettingDialog(Window parent, final Setting setting,
			boolean initOnly) {
		// The parent must be a Dialog or a Frame, since any other Window fails the Frame cast;
		// both constructors make the dialog modal, which is what lets showSettingDialog block
		// until it closes.
		if (parent instanceof Dialog) {
			dialog = new JDialog((Dialog)parent, true);
		} else {
			dialog = new JDialog((Frame)parent, true);
		}
		dialog.setTitle(Messages.getString("Action.preferences"));

		//決定ボタン
		ActionListener ok = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//新しい値をコピー
				SettingDialog.this.setting = setting.copy();
				// On a validation failure the error has already been shown and the dialog stays
				// open for correction.
				if(!update(SettingDialog.this.setting)) {
					return;
				}
				dialog.dispose();
			}
		};

		//キャンセルボタン
		ActionListener cancel = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//変更しない
				SettingDialog.this.setting = null;
				// With the result dropped, showSettingDialog returns null and every edit is
				// discarded.
				dialog.dispose();
			}
		};

		//ボタンパネル
		ButtonPanel buttonPanel = new ButtonPanel(ok, cancel);

		// Built in both modes; in tabbed mode this same instance becomes the core tab.
		InitOptionPanel initOptionPanel =
			new InitOptionPanel(setting, initOnly);
		updateSettings.add(initOptionPanel);
		JComponent main;
		if (initOnly) {
			main = initOptionPanel;
		} else {
			AnalysisOptionPanel analysisOptionPanel =
				new AnalysisOptionPanel(setting);
			updateSettings.add(analysisOptionPanel);

			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.add(analysisOptionPanel,
					Messages.getString("Setting.sect.general"));
			tabbedPane.add(initOptionPanel,
					Messages.getString("Setting.sect.core"));
			main = tabbedPane;
		}

		//全体
		Box mainBox = Box.createVerticalBox();
		mainBox.add(main);
		mainBox.add(Box.createVerticalStrut(10));
		mainBox.add(buttonPanel);
		mainBox.setBorder(new EmptyBorder(10,10,10,10));

		dialog.getContentPane().add(mainBox);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	/**
	 * Runs the panels in list order against the given copy and returns false after showing the
	 * first exception's message, so later panels are skipped.
	 */
	private boolean update(Setting setting) {
		try {
			for(UpdateSetting us : updateSettings) {
				us.update(setting);
			}
			return true;
		} catch (InvalidOptionException e) {
			// The error appears over the dialog's owner window while the modal dialog stays up.
			JOptionPane.showMessageDialog(dialog.getParent(), e.getMessage(),
					Messages.getString("Error.title.error"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	public Setting getSetting() {
		return setting;
	}

	/**
	 * The chooser starts at the directory currently typed in the field; cancelling returns null
	 * and leaves the text as it was, otherwise the absolute path replaces it.
	 */
	private static Action createDirSelectionAction(
			final Component parent, final JTextComponent textComp) {
		return new AbstractAction("...") {
			public void actionPerformed(ActionEvent e) {
				File file = FileChooserUtility.chooseDir(parent,
						new File(textComp.getText()));
				if (file == null) {
					return;
				}
				textComp.setText(file.getAbsolutePath());
			}
		};
	}

	public static Setting showSettingDialog(Window parent,
			Setting orginal,
			boolean initOnly) {
		// Because the dialog is modal, setVisible blocks here until it is closed or disposed.
		SettingDialog sd = new SettingDialog(parent, orginal, initOnly);
		sd.dialog.setVisible(true);
		// A JDialog closed from its title bar is only hidden by default, so this releases it in
		// that case too.
		sd.dialog.dispose();
		return sd.getSetting();
	}

	/**
	 * Panel that registers each added child implementing UpdateSetting, so its own update forwards
	 * to those children in the order they were added; struts and plain boxes are only laid out.
	 */
	@SuppressWarnings("serial")
	private class UpdateSettingContainer extends JPanel implements UpdateSetting {
		private List<UpdateSetting> updateSettings = new ArrayList<UpdateSetting>();

		@Override
		public Component add(Component comp) {
			if (comp instanceof UpdateSetting) {
				UpdateSetting us = (UpdateSetting)comp;
				addUpdateSetting(us);
			}
			return super.add(comp);
		}
		protected void addUpdateSetting(UpdateSetting updateSetting) {
			updateSettings.add(updateSetting);
		}

		/**
		 * Stops at the first child that throws and lets the exception reach the dialog's update,
		 * which reports it.
		 */
		public void update(Setting setting) throws InvalidOptionException {
			for(UpdateSetting us : updateSettings) {
				us.update(setting);
			}
		}
	}

	/**
	 * Core options: R home, default working directory, update check and language, validated in
	 * that order because add registers the panels as they are added.
	 */
	private class InitOptionPanel extends UpdateSettingContainer {
		InitOptionPanel(Setting setting, boolean initOnly) {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(new EmptyBorder(10,10,10,10));
			BaseOptionPanel baseOptionPanel =
					new BaseOptionPanel(setting);
			NewOptionPanel newOptionPanel = new NewOptionPanel(setting);
			UpdateOptionPanel updateOptionPanel =
					new UpdateOptionPanel(setting);
			LanguageOptionPanel languageOptionPanel = new LanguageOptionPanel(setting);

			JLabel notice =
					new JLabel(Messages.getString("Setting.valid_after_restart"));

			Box noticeBox = Box.createHorizontalBox();
			noticeBox.add(Box.createHorizontalGlue());
			noticeBox.add(notice);

			add(baseOptionPanel);
			add(newOptionPanel);
			add(updateOptionPanel);
			add(languageOptionPanel);
			// The restart notice appears only in the tabbed dialog; in initOnly mode the strut and
			// notice are left out.
			if (!initOnly) {
				add(Box.createVerticalStrut(10));
				add(noticeBox);
			}
		}


		/**
		 * Edits R_HOME and USE_LIBLARY_PACK; the casts require R_HOME to be held as a String and
		 * the pack flag as a Boolean.
		 */
		private class BaseOptionPanel extends JPanel implements UpdateSetting {
			private JTextField dirField;
			private JCheckBox useLibraryPack;
			BaseOptionPanel(Setting setting) {
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				setBorder(new TitledBorder(Messages.getString("Setting.r_prop")));

				dirField = new JTextField((String)setting.getProperty(Setting.Key.R_HOME));
				// An unbounded maximum width lets the field stretch with the dialog while its
				// height stays at 20.
				dirField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
				dirField.setPreferredSize(new Dimension(400, 20));
				JButton ref = new JButton(createDirSelectionAction(this, dirField));
				Box dirBox = Box.createHorizontalBox();
				dirBox.add(new JLabel(Messages.getString("Setting.r_home")));
				dirBox.add(dirField);
				dirBox.add(ref);

				useLibraryPack = new JCheckBox(Messages.getString("Setting.use_libpack"),
						(Boolean)setting.getProperty(Setting.Key.USE_LIBLARY_PACK));
				Box useLPBox = Box.createHorizontalBox();
				useLPBox.add(useLibraryPack);
				useLPBox.add(Box.createHorizontalGlue());

				add(dirBox);
				add(Box.createVerticalStrut(5));
				add(useLPBox);
			}

			/**
			 * The text must name an existing directory, otherwise this panel writes nothing; the
			 * value is stored as an absolute path, so relative text is resolved against the
			 * process's current directory.
			 */
			public void update(Setting setting) throws InvalidOptionException {
				File dir = new File(dirField.getText());
				if (!dir.exists() || !dir.isDirectory()) {
					throw new InvalidOptionException(Messages.getString("Error.Setting.r_home"));
				}
				setting.setProperty(Setting.Key.R_HOME, dir.getAbsolutePath());
				setting.setProperty(Setting.Key.USE_LIBLARY_PACK, useLibraryPack.isSelected());
			}
		}

		private class UpdateOptionPanel extends JPanel implements UpdateSetting {
			/** 起動時のアップデートのチェックボックス */
			private JCheckBox checkUpdate;

			UpdateOptionPanel(Setting setting) {
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				setBorder(new TitledBorder(Messages.getString("Setting.update")));

				checkUpdate = new JCheckBox(Messages.getString("Setting.check_update"),
						(Boolean)(setting.getProperty(Setting.Key.IS_AUTO_UPDATE)));
				Box checkUpdateBox = Box.createHorizontalBox();
				checkUpdateBox.add(checkUpdate);
				checkUpdateBox.add(Box.createHorizontalGlue());
				add(checkUpdateBox);
			}

			public void update(Setting setting) throws InvalidOptionException {
				setting.setProperty(Setting.Key.IS_AUTO_UPDATE, checkUpdate.isSelected());
			}
		}

		/**
		 * Offers the locales from Messages and stores only the language code of the chosen one.
		 */
		private class LanguageOptionPanel extends JPanel implements UpdateSetting {
			private JComboBox language;
			public LanguageOptionPanel(Setting setting) {
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				setBorder(new TitledBorder(Messages.getString("Setting.language")));

				Locale[] langs = Messages.getLocales();
				language = new JComboBox(langs);
				language.setRenderer(new DefaultListCellRenderer() {
					@Override
					public Component getListCellRendererComponent(JList list,
							Object value, int index, boolean isSelected,
							boolean cellHasFocus) {
						super.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
						Locale locale = (Locale)value;
						// Shows each locale's language name in the current default locale, e.g.
						// Locale.JAPANESE appears as Japanese under an English default.
						setText(locale.getDisplayLanguage());
						return this;
					}
				});
				// English is selected first as a fallback, because a non-editable JComboBox
				// ignores setSelectedItem for a value not in its list. Matching uses
				// Locale.equals, so a saved "ja" selects a language-only Japanese locale but not
				// one with a country.
				language.setSelectedItem(Locale.ENGLISH);
				language.setSelectedItem(new Locale((String)setting.getProperty(Setting.Key.LANGUAGE)));
				language.setPreferredSize(new Dimension(100, 20));
				language.setMaximumSize(new Dimension(100, 20));

				Box langBox = Box.createHorizontalBox();
				langBox.add(language);
				langBox.add(Box.createHorizontalGlue());
				add(langBox);
			}

			public void update(Setting setting) throws InvalidOptionException {
				// Only the language code is saved, e.g. "en" for Locale.ENGLISH, dropping any
				// country or variant.
				Locale locale = (Locale)language.getSelectedItem();
				setting.setProperty(Setting.Key.LANGUAGE,
						locale.getLanguage());
			}
		}

		/**
		 * Default working directory for the core panel; a different class from
		 * AnalysisOptionPanel's NewOptionPanel despite the shared name.
		 */
		private class NewOptionPanel extends JPanel implements UpdateSetting {
			private JTextField dirField;

			NewOptionPanel(Setting setting) {
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				setBorder(new TitledBorder(Messages.getString("Setting.working_directory")));
				dirField = new JTextField((String) setting.getProperty(Setting.Key.DEFAULT_WORKING_DIRECTORY));
				dirField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
				dirField.setPreferredSize(new Dimension(400, 20));
				JButton ref = new JButton(SettingDialog.createDirSelectionAction(this, dirField));

				Box dirBox = Box.createHorizontalBox();
				dirBox.add(dirField);
				dirBox.add(ref);

				add(dirBox);
			}

			/**
			 * Empty text is accepted and stored as an empty string; any other text must name an
			 * existing directory, so a path that does not exist throws before this panel writes
			 * anything.
			 */
			public void update(Setting setting) throws InvalidOptionException {
				if (dirField.getText().equals("")) {
					setting.setProperty(Setting.Key.DEFAULT_WORKING_DIRECTORY, "");
				} else {
					File dir = new File(dirField.getText());
					if (!dir.exists() || !dir.isDirectory()) {
						throw new InvalidOptionException(Messages.getString("Error.invalid_workingdir"));
					}
					setting.setProperty(Setting.Key.DEFAULT_WORKING_DIRECTORY,
							dir.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * General options: console buffering and grid defaults for new flows. Inside this class
	 * NewOptionPanel resolves to its own nested grid panel, not the core panel's working-directory
	 * one.
	 */
	private class AnalysisOptionPanel extends UpdateSettingContainer {
		AnalysisOptionPanel(Setting setting) {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(new EmptyBorder(10, 10, 10, 10));
			NewOptionPanel newOptionPanel = new NewOptionPanel(setting);
			ConsoleOptionPanel consoleOptionPanel = new ConsoleOptionPanel(setting);
			addUpdateSetting(consoleOptionPanel);
			addUpdateSetting(newOptionPanel);

			add(consoleOptionPanel);
			add(newOptionPanel);
		}

		private class ConsoleOptionPanel extends JPanel implements UpdateSetting {
			private JCheckBox useBuffer;

			ConsoleOptionPanel(Setting setting) {
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				setBorder(new TitledBorder(Messages.getString("Setting.console")));

				useBuffer = new JCheckBox(Messages.getString("Setting.use_buffer"),
						(Boolean)(setting.getProperty(Setting.Key.USE_CONSOLE_BUFFER)));
				Box checkUpdateBox = Box.createHorizontalBox();
				checkUpdateBox.add(useBuffer);
				checkUpdateBox.add(Box.createHorizontalGlue());
				add(checkUpdateBox);
			}

			public void update(Setting setting) throws InvalidOptionException {
				setting.setProperty(Setting.Key.USE_CONSOLE_BUFFER, useBuffer.isSelected());
			}
		}

		private class NewOptionPanel extends JPanel implements UpdateSetting {
			private JCheckBox useGrid;
			private JSpinner gridDistance;

			NewOptionPanel(Setting setting) {
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				setBorder(new TitledBorder(Messages.getString("Setting.new_flow_defaults")));

				useGrid = new JCheckBox(Messages.getString("Setting.use_grid"),
					((Boolean)setting.getProperty(Setting.Key.USE_GRID)).booleanValue());
				Box useGridBox = Box.createHorizontalBox();
				useGridBox.add(useGrid);
				useGridBox.add(Box.createHorizontalGlue());
				JLabel gridDistLabel = new JLabel(Messages.getString("Setting.grid_distance"));
				// GRID_DISTANCE must be held as an Integer from 0 to 500, because
				// SpinnerNumberModel throws IllegalArgumentException for a start value outside its
				// bounds; the default 10 starts the spinner at 10 with steps of 1.
				int value = ((Integer)setting.getProperty(Setting.Key.GRID_DISTANCE)).intValue();
				gridDistance = new JSpinner(new SpinnerNumberModel(value, 0, 500, 1));
				gridDistance.setMaximumSize(new Dimension(50, Integer.MAX_VALUE));
				gridDistance.setPreferredSize(new Dimension(100, 20));
				// This call replaces the earlier maximum size, so the spinner is capped at its
				// preferred 100 by 20.
				gridDistance.setMaximumSize(gridDistance.getPreferredSize());
				Box gridDistBox = Box.createHorizontalBox();
				gridDistBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
				gridDistBox.add(gridDistLabel);
				gridDistBox.add(Box.createHorizontalStrut(10));
				gridDistBox.add(gridDistance);
				gridDistBox.add(Box.createHorizontalGlue());

				Box gridBox = Box.createVerticalBox();
				gridBox.setBorder(new TitledBorder(Messages.getString("Setting.grid")));
				gridBox.add(useGridBox);
				gridBox.add(Box.createVerticalStrut(10));
				gridBox.add(gridDistBox);

				add(gridBox);
			}

			public void update(Setting setting) throws InvalidOptionException {
				setting.setProperty(Setting.Key.USE_GRID, useGrid.isSelected());
				// The model was built from int arguments, so getValue yields an Integer kept
				// within 0 to 500.
				setting.setProperty(Setting.Key.GRID_DISTANCE, (Integer)gridDistance.getValue());
			}
		}
	}

	/**
	 * Runs on its own, showing only the core options and saving them to the settings file when OK
	 * succeeds.
	 */
	public static void main(String[] args) {
		new JPanel();
		try {
			// If the system look and feel cannot be set, the default one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			//UI変更しない
		}

		FileResource.prepareFiles();

		Setting setting = new Setting();
		// Without a settings file the dialog starts from a freshly constructed Setting; a read
		// failure is reported, but the dialog still opens with whatever was loaded.
		if(FileResource.SETTING_FILE.exists()) {
			try {
						PropertiesUtility.load(setting,
								FileResource.SETTING_FILE);
						setting.update();
			}catch (IOException e) {
				JOptionPane.showMessageDialog(null,
						Messages.getString("Error.read_option"),
						Messages.getString("Error.title.error"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
		
		// Set before any window is built, so the language names in the combo box are rendered in
		// the saved language.
		Locale.setDefault(new Locale((String)setting.getProperty(Setting.Key.LANGUAGE)));

		// An undecorated frame centred on screen serves as the Frame owner and carries the
		// application icon for the modal dialog.
		JFrame dummy2 = new JFrame(Messages.getString("Action.preferences"));
		dummy2.setIconImage(FileResource.DESKTOP_16.getImage());
		dummy2.setUndecorated(true);
		dummy2.setLocationRelativeTo(null);
		dummy2.setVisible(true);

		Setting newSetting = SettingDialog.showSettingDialog(dummy2, setting, true);
		dummy2.dispose();

		// A null result, as after Cancel, leaves the settings file untouched; a write failure is
		// reported and main returns.
		if (newSetting != null) {
			try {
				PropertiesUtility.store(newSetting, FileResource.SETTING_FILE);
			}catch (Exception e) {
				JOptionPane.showMessageDialog(null,
						Messages.getString("Error.write_option"),
						Messages.getString("Error.title.error"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}
}
