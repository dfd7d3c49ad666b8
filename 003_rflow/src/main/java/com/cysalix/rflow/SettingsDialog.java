/*
 * A Swing preferences editor that works on a copy of the caller's Settings and hands the copy back
 * only when the dialog ends with its OK result. Every settings panel implements UpdateSettings and
 * is registered when built, either directly in the dialog's list or inside an
 * UpdateSettingsContainer, which records children as they are added. Closing with option 1 walks
 * that tree and writes each widget's current state into the copy. Some panels instead embed
 * widgets that WidgetFactory builds over the same copy, and their own update does nothing. The
 * static entry points run the dialog on the event dispatch thread, blocking a background caller on
 * a FutureTask, and can mark first run finished and save the result.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.core.app.r.base.RSupport;
import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.base.LocaleSettings;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.packages.RCRANMirrorsView;
import com.cysalix.rflow.ui.base.RflowUI;
import com.cysalix.rflow.ui.common.component.JTextFieldEx;
import com.cysalix.rflow.ui.common.component.RflowTextField;
import com.cysalix.rflow.ui.common.util.VerticalLayout;
import com.cysalix.rflow.ui.common.keyvalue.WidgetConstants;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.Page;
import com.cysalix.rflow.ui.common.view.PagesView;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultListCellRenderer;

/**
 * Tabbed settings page; initOnly limits it to the start-up panel, and the result is read through
 * getSettings after the view closes.
 */
public class SettingsDialog extends PagesView {
	// ----------------------------------------------------
	//                      Static Member
	// ----------------------------------------------------
	private static final Logger LOGGER = Logger.getLogger(SettingsDialog.class.getName());
	
	// ------------------------------------------------------------
	//              Instance Member and Constructor
	// ------------------------------------------------------------
	private boolean initOnly;
	/**
	 * Working copy that every panel reads its initial values from and writes into on update; the
	 * caller's object is not edited through it.
	 */
	private Settings settings = null;
	/**
	 * Top-level updaters in the order SettingsPage registers them, which is also the order their
	 * values are written.
	 */
	private List<UpdateSettings> updateSettings = new ArrayList<>();
	
	/**
	 * The page is built after the copy and the initOnly flag are assigned, because every panel
	 * constructor reads both.
	 */
	private SettingsDialog(final Window owner, Settings settings, boolean initOnly) {
		this.initOnly = initOnly;
		this.settings = (Settings) settings.copy();		
		setPage(new SettingsPage());
	}
	
	@Override
	protected boolean viewWillClose(int option) {
		// Only option 1 pushes panel state into the copy; update currently always returns true, so
		// the superclass then decides the close as it does for other options.
		if (option == 1) {
			if (update(settings)) {
				return super.viewWillClose(option);
			} else {
				return false;
			}							
		} else {
			return super.viewWillClose(option);
		}
	}

	// ------------------------------------------------------------
	//                Page
	// ------------------------------------------------------------
	private class SettingsPage extends Page {
		/**
		 * The start-up panel is always created and registered first; with initOnly it is the whole
		 * page, otherwise it becomes the first of four tabs, registered in the same order as the
		 * tabs.
		 */
		public SettingsPage() {
			StartUpPanel pnl0 = new StartUpPanel();
			updateSettings.add(pnl0);
			if (initOnly) {				
				add(pnl0, BorderLayout.CENTER);
			} else {
				GeneralPanel pnl1 = new GeneralPanel();
				updateSettings.add(pnl1);
				AppearancePanel pnl2 = new AppearancePanel();
				updateSettings.add(pnl2);
				OtherPanel pnl = new OtherPanel();
				updateSettings.add(pnl);
				
				JTabbedPane tabbedPane = new JTabbedPane();			
				tabbedPane.add(pnl0, Messages.getString("Setting.sect.core"));
				tabbedPane.add(pnl1, Messages.getString("Setting.sect.general"));
				tabbedPane.add(pnl2, Messages.getString("Setting.appearance"));
				tabbedPane.add(pnl, Messages.getString("Setting.other"));
				add(tabbedPane, BorderLayout.CENTER);
			}			
		}		
	}
	
	// ----------------------------------------------------
	//                      Update
	// ----------------------------------------------------
	private interface UpdateSettings {
		/**
		 * Implementations copy their widgets' current values into the given settings; they are
		 * called only from a container's or the dialog's update loop.
		 */
		void update(final Settings settings);		
	}
	
	/**
	 * Walks the registered panels in order; containers forward to their own children, so the whole
	 * tree is written. Returns true unconditionally, so viewWillClose never vetoes a close here.
	 */
	private boolean update(final Settings settings) {
		for (UpdateSettings us : updateSettings) {
			us.update(settings);
		}		
		return true;
	}
	
	public Settings getSettings() {
		// Any result other than RESULT_OK yields null, even though the copy may already have been
		// modified by the widgets.
		return getResult() == RESULT_OK ? settings : null;
	}
	
	// ------------------------------------------------------------
	//                   Panel : Update Container
	// ------------------------------------------------------------
	private class UpdateSettingsContainer extends JPanel implements UpdateSettings {
		/**
		 * Filled through add below, so only children added with the one-argument add are
		 * collected.
		 */
		private List<UpdateSettings> updateSettings = new ArrayList<>();
		
		@Override
		public Component add(Component comp) {
			// Only the single-argument add is intercepted; a component added with layout
			// constraints is not registered. Struts and boxes pass through because they do not
			// implement UpdateSettings.
			if (comp instanceof UpdateSettings) {
				addUpdateSetting((UpdateSettings) comp);
			}
			return super.add(comp);
		}
		
		protected void addUpdateSetting(UpdateSettings us) {
			updateSettings.add(us);
		}

		/**
		 * Forwards to children in the order they were added to this panel.
		 */
		@Override
		public void update(final Settings settings) {
			for (UpdateSettings us : updateSettings) {
				us.update(settings);
			}			
		}		
	}
	
	// ------------------------------------------------------------
	//                      Panel
	// ------------------------------------------------------------
	private class StartUpPanel extends UpdateSettingsContainer {
		/**
		 * The R, language and update sections register themselves through the overridden add; the
		 * restart notice and its strut are plain components and are not registered.
		 */
		StartUpPanel() {
			setLayout(new VerticalLayout());
			add(new ROptionPanel());
			add(new LanguageOptionPanel());
			add(new UpdateOptionPanel());
			if (!initOnly) {
				JLabel message = new JLabel(Messages.getString("Setting.valid_after_restart"));
				Box horizontalBox = Box.createHorizontalBox();
				horizontalBox.add(Box.createHorizontalGlue());
				horizontalBox.add(message);
				add(Box.createVerticalStrut(10));
				add(horizontalBox);
			}					
		}
		
		/**
		 * Groups the R home chooser (Windows only), the CRAN mirror field and a button that opens
		 * the R start-up arguments in a separate dialog.
		 */
		private class ROptionPanel extends JPanel implements UpdateSettings {
			private RHomeOptionPanel baseOptionPanel;
			private ArgOptionPanel argOptionPanel;
			private JTextFieldEx cranMirror;
			/**
			 * Placeholder text that the field shows while it is empty.
			 */
			private String cran_mirror_unselected = Messages.getString("Setting.cran_mirror_unselected");
			
			public ROptionPanel() {
				setBorder(new TitledBorder(Messages.getString("Setting.r_prop")));
				setLayout(new MigLayout(new LC().fillX()));
				
				// The R home chooser exists only on Windows; elsewhere baseOptionPanel stays null
				// and the mirror dialog falls back to the R_HOME environment variable.
				if (Platform.isWindowsFamily()) {
					baseOptionPanel = new RHomeOptionPanel();
					add(baseOptionPanel, "wrap, growx");
				}
				
				// ---------------- CRAN Mirror -------------------
				String raw = settings.getValue(Settings.CRAN_MIRROR);
				// Starts with the stored mirror URL; an empty value shows the placeholder instead.
				cranMirror = new JTextFieldEx(raw);
				cranMirror.setEmptyMessage(cran_mirror_unselected);
				cranMirror.setEmptyMessageColor(WidgetConstants.AUTO_FONT_COLOR);
				
				JButton btnSelect = new JButton("...");
				btnSelect.addActionListener(new ActionListener() {				
					@Override
					public void actionPerformed(ActionEvent e) {
						// The mirror list view is given the R home currently shown in the chooser,
						// including an auto-detected one, or the environment value when no chooser
						// exists.
						String home;
						
						if (baseOptionPanel != null) {
							home = baseOptionPanel.getRHome();
						} else {
							home = System.getenv("R_HOME");
						}
						
						RCRANMirrorsView centerPane = new RCRANMirrorsView(cranMirror.getText(), home);
						centerPane.setPreferredSize(new Dimension(600, 600));
						// The view is shown as the message of a confirm dialog sized 600 by 600.
						int option = JOptionPane.showConfirmDialog(ROptionPanel.this, centerPane, centerPane.getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
						
						if (option == JOptionPane.CANCEL_OPTION) {
							return;
						}
						
						// A null selection leaves the field as it was.
						String selectedUrl = centerPane.getSelectedUrl();
						if (selectedUrl != null) {
							cranMirror.setText(selectedUrl);
						}						
					}
				});
				
				add(new JLabel(Messages.getString("Setting.cran_mirror_description")), "wrap");
				add(cranMirror, "growx, split 2");
				// Caps the "..." button at 30 pixels so the text field takes the rest of the row.
				add(btnSelect, new CC().maxWidth("30").wrap());
			
				// --------------- R StartUp Options ---------------
				JPanel panel = new JPanel(new MigLayout(new LC().insetsAll("0")));
				// This panel never sits in the visible tab; it lives only inside the
				// DialogButton's popup, so ROptionPanel.update calls it directly instead of
				// relying on a container.
				argOptionPanel = new ArgOptionPanel();
				panel.add(argOptionPanel, "wrap");
				DialogButton autoArgBtn = new DialogButton(Messages.getString("Setting.r_startup_options"), panel);
				add(autoArgBtn);
			}

			/**
			 * Off Windows baseOptionPanel is null and R_HOME is left as it was in the copy.
			 */
			@Override
			public void update(Settings settings) {
				if (baseOptionPanel != null) {
					baseOptionPanel.update(settings);
				}
				argOptionPanel.update(settings);
				
				// CRAN Mirror
				if (cranMirror != null) {
					String raw = cranMirror.getText();
					settings.putValue(Settings.CRAN_MIRROR, raw);
				}
			}			
		}
		
		/**
		 * Listens to its own auto-detect checkbox to switch between detected and chosen R home.
		 */
		private class RHomeOptionPanel extends JPanel implements UpdateSettings, ItemListener {
			private JCheckBox autoRHome;
			private JLabel warningLabel;			
			private JTextField dirField;
			private JButton refButton;
			
			RHomeOptionPanel() {
				warningLabel = new JLabel(FileResource.getIcon("img/warning_16.png"));
				

				String raw = settings.getValue(Settings.R_HOME);
				// An empty stored R_HOME is the auto-detect marker, so the checkbox starts checked
				// in that case; update writes the empty string back for the same meaning.
				autoRHome = new JCheckBox(Messages.getString("Setting.auto_detect"), raw.isEmpty());				
				autoRHome.addItemListener(this);
				
				// Not editable: the text changes only through the directory chooser or
				// auto-detection.
				dirField = new RflowTextField(raw);
				dirField.setEditable(false);
						
				refButton = new JButton(new AbstractAction("...") {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The chooser opens at the current field path.
						File dir = UIUtility.chooseDirFx(SwingUtilities.windowForComponent(RHomeOptionPanel.this), new File(dirField.getText()));
						if (dir == null) {
							return;
						}
						
						// A folder without R shows a message and reopens the chooser by calling
						// this method again; the loop ends only when the user cancels or picks a
						// folder where R is found.
						if (!rExists(dir.getAbsolutePath())) {
							JOptionPane.showMessageDialog(RHomeOptionPanel.this, Messages.getString("Setting.R_Not_Found"));
							actionPerformed(e);
							return;
						} else {
							dirField.setText(dir.getAbsolutePath());
							checkR();
						}
					}
				});
				
				JLabel label = new JLabel(Messages.getString("Setting.r_home"));
				setLayout(new MigLayout("fillx, insets 0"));
				add(label, "wrap");
				add(autoRHome, "wrap");
				// hidemode 1 lets the warning icon shrink to zero size while hidden; split 3 keeps
				// icon, field and button in one cell.
				add(warningLabel, "split 3, hidemode 1");
				add(dirField, "growx");
				add(refButton, new CC().maxWidth("30"));
				
				// Refresh runs first so that in auto mode the detected path is in the field before
				// it is checked.
				refreshRHomeComponents();
				checkR();
			}
			
			private boolean rExists(String filePath) {
				File file = new File(filePath);
				// Delegates to the Windows-specific R check for the given folder.
				return RSupport.checkRExistsForWindows(file);
			}
			
			/**
			 * Sets the warning icon and its tooltip from the field path. A missing R gives the
			 * not-found tip. When R is found, its version is read and matched against the library
			 * packs under the program directory: no matching pack, or a pack whose directory is
			 * missing, gives the unsupported tip; a pack whose minor version differs gives the
			 * newer-R tip. Both tips append the supported version list.
			 */
			private void checkR() {
				String tip = null;
				boolean hasError = false;;
				if (!rExists(dirField.getText())) {
					hasError = true;
					tip = Messages.getString("Setting.R_Not_Found");
				}
				
				if (rExists(dirField.getText())) {
					try {
						File rBin = RSupport.getRBinForWindows(new File(dirField.getText()));
						String rVersionString = RSupport.getRVersion(rBin.getAbsolutePath() + File.separator + "R");
						RSupport.Rversion rExist = RSupport.Rversion.parse(rVersionString);
						RSupport.Rversion rSupported = RSupport.getLibraryPackVersion(Utility.programDir(), rExist, null);
						File libdir = rSupported == null ? null : RSupport.getLibraryPackLocation(Utility.programDir(), rSupported);
						if (libdir == null || !libdir.exists()) {
							hasError = true;
							tip = Messages.getString("Error.Main.unsupported_r") + RSupport.getSupportedRVersions(Utility.programDir());
						} else if (!rExist.minorEquals(rSupported)) {
							hasError = true;
							tip = Messages.getString("Message.newer_r") + RSupport.getSupportedRVersions(Utility.programDir());
						}
					} catch (Exception e) {
						// ignore
					}
				}
				
				if (hasError) {
					if (tip != null) {
						// The tip is converted to HTML before being set as the tooltip.
						warningLabel.setToolTipText(UIUtility.convertToHTML(tip));
					}
					warningLabel.setVisible(true);
					
				} else {
					warningLabel.setToolTipText(null);
					warningLabel.setVisible(false);
				}
			}

			@Override
			public void update(Settings settings) {
				// Auto mode stores the empty marker. Otherwise the field text is made absolute, so
				// an empty field with auto-detect off becomes the process's current directory.
				if (autoRHome.isSelected()) {
					settings.putValue(Settings.R_HOME, "");
				} else {
					File rDir = new File(dirField.getText());
					settings.putValue(Settings.R_HOME, rDir.getAbsolutePath());
				}				
			}
			
			/**
			 * Returns the field text: the detected path in auto mode (or empty if detection
			 * failed), otherwise the chosen folder.
			 */
			public String getRHome() {
				return dirField.getText();
			}
			
			/**
			 * Field and button are enabled only in manual mode. Switching to auto re-detects R and
			 * overwrites the field; switching back to manual keeps the detected path as the
			 * starting value.
			 */
			private void refreshRHomeComponents() {
				boolean isAutoDetect = autoRHome.isSelected();
				
				dirField.setEnabled(!isAutoDetect);
				refButton.setEnabled(!isAutoDetect);
				
				if (isAutoDetect) {
					File rDir = RSupport.findRForWindows();
					dirField.setText(rDir == null ? "" : rDir.getAbsolutePath());
					checkR();
				}
			}

			@Override
			public void itemStateChanged(ItemEvent e) {
				refreshRHomeComponents();
			}
		}
		
		private class ArgOptionPanel extends JPanel implements UpdateSettings {
			private JTextField args;
			
			ArgOptionPanel() {
				setBorder(new TitledBorder(Messages.getString("Setting.r_startup_options")));
				String raw = settings.getValue(Settings.R_OPTIONS);
				args = new RflowTextField(raw);
				
				JButton defBtn = new JButton(Messages.getString("Button.restore_default"));
				defBtn.addActionListener(new ActionListener() {					
					@Override
					public void actionPerformed(ActionEvent e) {
						// Restores only the text field; the default reaches settings when update
						// runs.
						args.setText(Settings.R_OPTIONS.getDefaultValue());						
					}
				});
				
				setLayout(new MigLayout());
				add(args, "w 400");
				add(defBtn);
			}
			
			@Override
			public void update(Settings settings) {
				// Stored trimmed, so leading or trailing spaces are dropped.
				settings.putValue(Settings.R_OPTIONS, args.getText().trim());				
			}			
		}
		
		private class UpdateOptionPanel extends JPanel implements UpdateSettings {
			private JCheckBox checkUpdate;
			
			UpdateOptionPanel() {
				setBorder(new TitledBorder(Messages.getString("Setting.communication")));
				
				// The checkbox starts from the stored auto-update flag.
				checkUpdate = new JCheckBox(Messages.getString("Setting.check_update"), settings.getValue(Settings.IS_AUTO_UPDATE));
				
				setLayout(new MigLayout());
				add(checkUpdate);
			}

			@Override
			public void update(Settings settings) {
				settings.putValue(Settings.IS_AUTO_UPDATE, checkUpdate.isSelected());				
			}			
		}
		
		private class LanguageOptionPanel extends JPanel implements UpdateSettings {
			private JComboBox<Object> language;
			
			/**
			 * Builds a combo whose entry 0 is null, meaning the system language, followed by the
			 * available locales shifted by one; for example locales [en, ja] give [null, en, ja].
			 */
			public LanguageOptionPanel() {
				setBorder(new TitledBorder(Messages.getString("Setting.language")));
				
				Locale[] locales = Messages.getLocales();
				Locale[] languages = new Locale[locales.length + 1];
				languages[0] = null;
				for (int i = 1; i < languages.length; i++) {
					languages[i] = locales[i - 1];
				}				
				language = new JComboBox<>(languages);
				language.setRenderer(new DefaultListCellRenderer() {
					
					@Override
					public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
						// The superclass call sets colours and selection state; the text is then
						// replaced with the localized system label for null or the locale's
						// display language.
						super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
						
						if (value == null) {
							setText(Messages.getString("Setting.lang_system"));
						} else {
							Locale locale = (Locale) value;
							setText(locale.getDisplayLanguage());
						}
						
						return this;
					}
				});
				
				// language option
				String option = settings.getValue(Settings.LANGUAGE);
				// "system" selects the null entry; any other code is wrapped in a Locale. A code
				// matching no entry leaves the non-editable combo on its first entry, which is
				// system.
				language.setSelectedItem(option.equals("system") ? null : new Locale(option));
								
				setLayout(new MigLayout());
				add(language, "w pref+30");				
			}

			@Override
			public void update(Settings settings) {
				Locale selected = (Locale) language.getSelectedItem();
				// Only the language code is stored, so a selected ja locale is saved as "ja" and
				// null as "system".
				settings.putValue(Settings.LANGUAGE, selected == null ? "system" : selected.getLanguage());				
			}			
		}
	}
	
	private class GeneralPanel extends UpdateSettingsContainer {
		/**
		 * The four sections register themselves through the overridden add and are written in this
		 * order.
		 */
		GeneralPanel() {
			setLayout(new VerticalLayout());
			add(new WorkDirOptionPanel());
			add(new OpenModePanel());
			add(new TabOptionPanel());
			add(new ConsoleOptionPanel());
		}
		
		private class WorkDirOptionPanel extends JPanel implements UpdateSettings {
			private JTextField dirField;
			
			WorkDirOptionPanel() {
				setBorder(new TitledBorder(Messages.getString("Setting.default_project_location")));
				
				// working directory option
				dirField = new RflowTextField(settings.getValue(Settings.DEFAULT_WORKING_DIRECTORY));
				dirField.setEditable(false);
				
				JButton refButton = new JButton(new AbstractAction("...") {
					@Override
					public void actionPerformed(ActionEvent e) {
						File dir = UIUtility.chooseDirFx(SwingUtilities.windowForComponent(WorkDirOptionPanel.this), new File(dirField.getText()));
						if (dir == null) {
							return;
						} else {
							dirField.setText(dir.getAbsolutePath());
						}
					}
				});
				
				setLayout(new MigLayout("fillx"));
				add(dirField, "growx");
				add(refButton);
			}
			
			@Override
			public void update(Settings settings) {
				// An empty field stays empty instead of being resolved to the current directory as
				// new File("").getAbsolutePath() would.
				if (dirField.getText().equals("")) {
					settings.putValue(Settings.DEFAULT_WORKING_DIRECTORY, "");
				} else  {
					File dir = new File(dirField.getText());
					settings.putValue(Settings.DEFAULT_WORKING_DIRECTORY, dir.getAbsolutePath());				
				}				
			}			
		}

		private class OpenModePanel extends JPanel implements UpdateSettings {
			public OpenModePanel() {
				// Builds its content from the factory over the shared copy; update below does
				// nothing, so this panel adds nothing to the written values itself.
				setBorder(new CompoundBorder(new TitledBorder(Settings.NODE_OPEN_MODE.getTitle()), new EmptyBorder(5, 5, 5, 5)));
				setLayout(new BorderLayout());
				
				JLabel description = new JLabel(Messages.getString("Setting.OpenMode.description"));
				Component widget = WidgetFactory.getInstance().create(settings, PanelWidgetNode.noScroll().addElements(Settings.NODE_OPEN_MODE));
				
				add(description, BorderLayout.NORTH);
				add(widget, BorderLayout.CENTER);
			}
			
			public void update(Settings settings) {
			}
		}
	
		private class ConsoleOptionPanel extends JPanel implements UpdateSettings {
			private JComboBox<String> projectRRestart;
			private ConsoleAdvancedOptionPanel advancedOptionPanel;
			
			public ConsoleOptionPanel() {
				setBorder(new TitledBorder(Messages.getString("Setting.console")));
				// The combo holds the stored codes themselves; RestartRenderer turns them into
				// labels.
				projectRRestart = new JComboBox<>(new String[] {"yes", "no", "ask"});
				// A stored value that is not one of the three codes leaves the first entry
				// selected.
				projectRRestart.setSelectedItem(settings.getValue(Settings.PROJECT_R_RESTART));
				projectRRestart.setRenderer(new RestartRenderer());
				
				// Shown only through the DialogButton popup, so update below calls it directly.
				advancedOptionPanel = new ConsoleAdvancedOptionPanel();
				
				setLayout(new MigLayout());		
				add(new JLabel(Messages.getString("Setting.restart_r")));
				add(projectRRestart, new CC().wrap());
				add(new DialogButton(Messages.getString("Setting.advanced"), advancedOptionPanel), new CC().span(2));
			}

			@Override
			public void update(Settings settings) {
				// The selected code string is stored as is, e.g. "ask".
				settings.putValue(Settings.PROJECT_R_RESTART, projectRRestart.getSelectedItem().toString());
				advancedOptionPanel.update(settings);	
			}
			
			private class RestartRenderer extends SubstanceDefaultListCellRenderer {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					// Codes are mapped to localized labels; any other string is shown unchanged,
					// and a null value keeps the superclass text.
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					String str = (String) value;
					if (str != null) {
						switch (str) {
							case "yes":
								str = Messages.getString("Message.always");
								break;
							case "no":
								str = Messages.getString("Message.never");
								break;
							case "ask":
								str = Messages.getString("Message.ask_every_time");
								break;
							default:
								break;
						}
						setText(str);
					}
					return this;
				}
			}
		}
	
		private class ConsoleAdvancedOptionPanel extends JPanel implements UpdateSettings {
			private JCheckBox useBuffer;
			private JSpinner maxChars;

			ConsoleAdvancedOptionPanel() {
				useBuffer = new JCheckBox(Messages.getString("Setting.use_buffer"), settings.getValue(Settings.USE_CONSOLE_BUFFER));
				// The stored maximum must lie between 1000 and Integer.MAX_VALUE, otherwise
				// SpinnerNumberModel throws IllegalArgumentException while the dialog is being
				// built.
				maxChars = new JSpinner(new SpinnerNumberModel(settings.getValue(Settings.CONSOLE_MAX_CHARS).intValue(), 1000, Integer.MAX_VALUE, 1));
				JPanel maxCharsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				maxCharsPanel.add(new JLabel(Messages.getString("Setting.console_max_chars")));
				maxCharsPanel.add(maxChars);

				setLayout(new MigLayout());
				add(maxCharsPanel, "wrap");
				add(UIUtility.createHorizontalBox(useBuffer, -1));		
			}

			@Override
			public void update(Settings settings) {
				settings.putValue(Settings.USE_CONSOLE_BUFFER, useBuffer.isSelected());
				// The spinner value is an Integer, unboxed before storing.
				settings.putValue(Settings.CONSOLE_MAX_CHARS, (int) maxChars.getValue());
			}			
		}
		
		private class TabOptionPanel extends JPanel implements UpdateSettings {
			private List<JCheckBox> checkBoxes;
			/**
			 * Flat pairs of setting key and display title; checkbox i belongs to key tabs[2 * i].
			 */
			private String[] tabs = {"TAB_BREAKPOINT", Messages.getString("Explorer.breakpoint"), 
					"TAB_TASK", Messages.getString("Explorer.task")};
			
			public TabOptionPanel() {
				// tab visibility settings
				setBorder(new TitledBorder(Messages.getString("Setting.view")));
				JLabel descr = new JLabel(Messages.getString("Setting.view_description"));
				
				JPanel chkPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
				checkBoxes = new ArrayList<>();
				List<String> invisibleTabs = settings.getValue(Settings.INVISIBLE_TABS);
				// Steps two entries at a time; a tab starts checked unless its key is in the
				// stored invisible list.
				for (int i = 0; i < tabs.length; i += 2) {
					String tab = tabs[i];
					String title = tabs[i + 1];
					JCheckBox checkBox = new JCheckBox(title, !invisibleTabs.contains(tab));					
					chkPanel.add(checkBox);					
					checkBoxes.add(checkBox); 
				}
				
				// Both widgets are bound to the shared copy by the factory; update below writes
				// only the tab list.
				Component autoSelectWidget = WidgetFactory.getInstance().create(settings, PanelWidgetNode.noScroll().addElements(Settings.AUTO_SELECT_ITEM));
				Component rflowViewWidget = WidgetFactory.getInstance().create(settings, PanelWidgetNode.noScroll().addElements(Settings.USE_RFLOW_VIEW));
				
				setLayout(new MigLayout());
				add(autoSelectWidget, new CC().wrap());
				add(rflowViewWidget, new CC().wrap());
				add(descr, new CC().wrap());
				add(chkPanel, new CC().gapLeft("20px"));
			}
			
			@Override
			public void update(Settings settings) {
				// Rebuilt from scratch on each update; for example, unchecking only the second box
				// stores just "TAB_TASK".
				List<String> invisibleTabs = new ArrayList<>(4);
				for (int i = 0; i < checkBoxes.size(); i++) {
					if (!checkBoxes.get(i).isSelected()) {
						invisibleTabs.add(tabs[i * 2]);
					}
				}
				settings.putValue(Settings.INVISIBLE_TABS, invisibleTabs);
			}			
		}
	}
	
	private class AppearancePanel extends UpdateSettingsContainer {
		public AppearancePanel() {
			// The four sections register through the overridden add and are written in this order.
			setLayout(new VerticalLayout());
			add(new FileTabOptionPanel());
			add(new FontOptionPanel());
			add(new ToolBarOptionPanel());
			add(new EditorOptionPanel());
		}
		
		private class FileTabOptionPanel extends JPanel implements UpdateSettings {
			private JCheckBox showHiddenFiles;			

			public FileTabOptionPanel() {
				// Starts from the stored flag.
				showHiddenFiles = new JCheckBox(Messages.getString("Setting.show_hidden_files"), settings.getValue(Settings.SHOW_HIDDEN_FILES));
				
				setBorder(new TitledBorder(Messages.getString("Setting.file_tree_view")));
				setLayout(new MigLayout());
				add(showHiddenFiles);
			}

			@Override
			public void update(Settings settings) {
				settings.putValue(Settings.SHOW_HIDDEN_FILES, showHiddenFiles.isSelected());				
			}			
		}

		private class EditorOptionPanel extends JPanel implements UpdateSettings {
			public EditorOptionPanel() {
				setBorder(new CompoundBorder(new TitledBorder(Messages.getString("Setting.r_editor")), new EmptyBorder(5, 5, 5, 5)));
				setLayout(new BorderLayout());
				
				// Both R code options come from the factory over the shared copy; update below
				// does nothing.
				Component widget = WidgetFactory.getInstance().create(settings, 
						PanelWidgetNode.noScroll().addElements(Settings.R_CODE_PARENS_AND_QUOTES, Settings.R_CODE_AUTO_INDENT));			
				add(widget, BorderLayout.CENTER);
			}
			
			public void update(Settings settings) {
			}
		}
		
		private class FontOptionPanel extends JPanel implements UpdateSettings {
			private JSpinner basicFontSize, codeFontSize, dataFontSize, helpFontSize;
			
			public FontOptionPanel() {
				// Sizes are truncated to whole points for the spinners, e.g. a stored 10.5 shows
				// as 10, and are saved back as doubles.
				this.basicFontSize = createFontSizeSpinner(settings.getValue(Settings.BASIC_FONT_SIZE).floatValue());
				this.codeFontSize = createFontSizeSpinner(settings.getValue(Settings.CODE_FONT_SIZE).floatValue());
				this.dataFontSize = createFontSizeSpinner(settings.getValue(Settings.DATA_FONT_SIZE).floatValue());
				this.helpFontSize = createFontScaleSpinner(settings.getValue(Settings.HELP_FONT_SCALE).floatValue());
				
				setBorder(new TitledBorder(Messages.getString("Setting.font")));
				setLayout(new MigLayout());
				
				// One CC is reused for every spinner: split 2 puts the spinner and its unit label
				// in one cell, and the unit label carries the wrap.
				CC spanAndWrap = new CC().split(2);
				CC wrap = new CC().wrap();
				add(new JLabel(Messages.getString("Setting.basic_font_size")));
				add(basicFontSize, spanAndWrap);
				add(new JLabel("pt"), wrap);
				
				add(new JLabel(Messages.getString("Setting.editor_font_size")));
				add(codeFontSize, spanAndWrap);
				add(new JLabel("pt"), wrap);
				
				add(new JLabel(Messages.getString("Setting.data_font_size")));
				add(dataFontSize, spanAndWrap);
				add(new JLabel("pt"), wrap);
				
				add(new JLabel(Messages.getString("Setting.help_font_size")));
				add(helpFontSize, spanAndWrap);
				add(new JLabel("%"));
			}
			
			private JSpinner createFontSizeSpinner(Float value) {
				// Range 8 to 72 points in steps of 1; a stored size outside it makes the model
				// constructor throw.
				SpinnerNumberModel model = new SpinnerNumberModel(value.intValue(), 8, 72, 1);
				return new JSpinner(model);
			}
			
			private JSpinner createFontScaleSpinner(Float value) {
				// Converts the scale factor to a percentage, e.g. 1.5 becomes 150, within 1 to 990
				// in steps of 10.
				int prcValue = (int) (value * 100);
				SpinnerNumberModel model = new SpinnerNumberModel(prcValue, 1, 99 * 10, 10);
				return new JSpinner(model);
			}

			@Override
			public void update(Settings settings) {
				settings.putValue(Settings.BASIC_FONT_SIZE, ((Number) basicFontSize.getValue()).doubleValue());
				settings.putValue(Settings.CODE_FONT_SIZE, ((Number) codeFontSize.getValue()).doubleValue());
				settings.putValue(Settings.DATA_FONT_SIZE, ((Number) dataFontSize.getValue()).doubleValue());
				// Percent is converted back to a factor: 150 is saved as 1.5.
				settings.putValue(Settings.HELP_FONT_SCALE, ((Number) helpFontSize.getValue()).doubleValue() / 100);
				
			}				
		}
		
		private class ToolBarOptionPanel extends JPanel implements UpdateSettings {
			private JComboBox<Integer> location;
			private JCheckBox smallIcon;
			private JCheckBox hideLabel;
			
			public ToolBarOptionPanel() {
				// Only the location codes 0 and 3 are offered; the renderer labels 3 as left and
				// 0, through its default case, as top.
				location = new JComboBox<>(new Integer[] { 0, 3});
				location.setRenderer(new LocationRenderer());
				// A stored code that is not in the list leaves 0 selected.
				location.setSelectedItem(settings.getValue(Settings.TOOLBAR_LOCATION));
				
				smallIcon = new JCheckBox(Messages.getString("Setting.toolbar.small_icon"), settings.getValue(Settings.TOOLBAR_SMALL_ICON));
				hideLabel = new JCheckBox(Messages.getString("Setting.toolbar.hide_label"), settings.getValue(Settings.TOOLBAR_HIDE_LABEL));
				
				setBorder(new TitledBorder(Messages.getString("Setting.toolbar.title")));
				setLayout(new MigLayout());
				add(new JLabel(Messages.getString("Setting.toolbar.location")));
				add(location, new CC().wrap());
				add(smallIcon, new CC().wrap().spanX(2));
				add(hideLabel, new CC().spanX(2));
			}
			
			public void update(Settings settings) {
				// The selected Integer code is stored directly.
				settings.putValue(Settings.TOOLBAR_LOCATION, (Integer) location.getSelectedItem());
				settings.putValue(Settings.TOOLBAR_SMALL_ICON, smallIcon.isSelected());
				settings.putValue(Settings.TOOLBAR_HIDE_LABEL, hideLabel.isSelected());
			}
			
			private class LocationRenderer extends SubstanceDefaultListCellRenderer {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					// value is always one of the combo's Integer items, so the unboxing cast holds
					// for this list.
					int num = (int) value;
					String name;
					String icon = "";
					
					switch (num) {
						case 1:
							name = "Right";
							break;
						case 2:
							name = "Bottom";
							break;
						case 3:
							name = Messages.getString("Setting.toolbar.location.left");
							break;
						default: 
							name = Messages.getString("Setting.toolbar.location.top");
							break;
					}
					
					setText(name);
					return this;
				}			
			}
		}
	}
	
	/**
	 * Holds the external editor table as its only registered section.
	 */
	private class OtherPanel extends UpdateSettingsContainer {
		public OtherPanel() {
			setLayout(new VerticalLayout());
			add(new EditorOptionPanel());
		}
		
		private class EditorOptionPanel extends JPanel implements UpdateSettings {
			// external editor table
			private JTable table;
			/**
			 * Table headers; column COLUMN_NAME holds a display name and COLUMN_PATH a command
			 * path.
			 */
			private final String[] COLUMN_NAMES = { Messages.getString("Message.name"), Messages.getString("Message.path")};
			private static final int COLUMN_NAME = 0;
			private static final int COLUMN_PATH = 1;

			EditorOptionPanel() {
				setBorder(new TitledBorder(Messages.getString("Setting.external_editor") + " (" + Messages.getString("Setting.deprecated") + ")"));
				JLabel label = new JLabel(Messages.getString("Setting.external_editor_description"));
				
				// Every cell is editable, so names and paths can be changed in place before update
				// reads them.
				DefaultTableModel model = new DefaultTableModel(COLUMN_NAMES, 0) {
					@Override
					public boolean isCellEditable(int row, int column) {
						return true;
					}
				};
				// Stored as a flat list of name and path pairs; the i + 1 bound drops an unpaired
				// last entry, so a five-element list gives two rows.
				List<String> editors = settings.getValue(Settings.EDITORS);
				for (int i = 0; i + 1 < editors.size(); i += 2) {
					String name = editors.get(i);
					String path = editors.get(i + 1);
					
					model.addRow(new String[] { name, path});
				}
				table = new JTable(model) {
					@Override
					public String getToolTipText(MouseEvent e) {
						// Only the path column gets a tooltip, showing the full path text; outside
						// a row, or in the name column, there is none.
						int row = rowAtPoint(e.getPoint());
						int col = columnAtPoint(e.getPoint());
						
						if (row < 0 || col != COLUMN_PATH) {
							return null;
						} else {
							DefaultTableModel model = (DefaultTableModel) getModel();
							return (String) model.getValueAt(row, COLUMN_PATH);
						}
					}		
				};
				table.setCellSelectionEnabled(true);
				// Row height follows the font height plus 2 pixels.
				int rowHeight = table.getFontMetrics(table.getFont()).getHeight();
				table.setRowHeight(rowHeight + 2);
				table.getColumnModel().getColumn(0).setPreferredWidth(80);
				table.getColumnModel().getColumn(1).setPreferredWidth(200);
				
				JScrollPane scrollPane = new JScrollPane(table);
				JButton addButton = new JButton(Messages.getString("Button.add"));
				addButton.addActionListener(new ActionListener() {					
					@Override
					public void actionPerformed(ActionEvent e) {
						JFileChooser chooser = new JFileChooser();
						int option = chooser.showOpenDialog(EditorOptionPanel.this);
						if (option != JFileChooser.APPROVE_OPTION) {
							return;
						}
						
						File file = chooser.getSelectedFile();
						// Separators become forward slashes and a path containing a space is
						// wrapped in double quotes; the row name is the file name without its
						// extension.
						String path = FilenameUtils.separatorsToUnix(file.getAbsolutePath());
						if (path.contains(" ")) {
							path = "\"" + path + "\"";
						}
						DefaultTableModel model = (DefaultTableModel) table.getModel();
						model.addRow(new String[] { FilenameUtils.removeExtension(file.getName()), path });						
					}
				});
				
				JButton removeButton = new JButton(Messages.getString("Button.remove"));
				removeButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Removes from the highest index down so earlier removals do not shift
						// rows still to be removed; for selected rows [1, 3], row 3 goes first,
						// then row 1.
						int[] rows = table.getSelectedRows();
						if (rows.length > 0) {
							DefaultTableModel model = (DefaultTableModel) table.getModel();
							for (int i = rows.length - 1; i >= 0; --i) {
								model.removeRow(rows[i]);
							}
						}						
					}
				});
				
				JButton upButton = new JButton(Messages.getString("Button.up"));
				upButton.addActionListener(new ActionListener() {				
					@Override
					public void actionPerformed(ActionEvent e) {
						int[] rows = table.getSelectedRows();
						// 0 は移動できないので除外
						if (rows.length <= 0 || rows[0] == 0) {
							return;
						}
						// Each selected row swaps with the one above, in ascending order, and is
						// reselected at its new index so the selection moves with the block.
						table.clearSelection();
						DefaultTableModel model = (DefaultTableModel) table.getModel();
						for (int i = 0; i < rows.length; ++i) {
							model.moveRow(rows[i], rows[i], rows[i] - 1);
							table.addRowSelectionInterval(rows[i] - 1, rows[i] - 1);
						}
					}
				});
				
				JButton downButton = new JButton(Messages.getString("Button.down"));
				downButton.addActionListener(new ActionListener() {				
					@Override
					public void actionPerformed(ActionEvent e) {
						int[] rows = table.getSelectedRows();
						// 最大行は移動できないので除外
						if (rows.length <= 0 || rows[rows.length - 1] == table.getRowCount() - 1) {
							return;
						}
						// Rows move from the bottom up so a lower move never displaces a row still
						// to be moved; for selection [2, 3] in five rows, row 3 goes to 4, then
						// row 2 to 3.
						table.clearSelection();
						DefaultTableModel model = (DefaultTableModel) table.getModel();
						for (int i = rows.length - 1; i >= 0; --i) {
							model.moveRow(rows[i], rows[i], rows[i] + 1);
							table.addRowSelectionInterval(rows[i] + 1, rows[i] + 1);
						}						
					}
				});
				
				UIUtility.setHeight(25, addButton, removeButton, upButton, downButton);
				UIUtility.setWidth(100, addButton, removeButton, upButton, downButton);
				
				Box btnPanel = UIUtility.createVerticalBox(addButton, removeButton, upButton, downButton, -1);
				
				// Sizes the scroll pane for five rows plus header and 1 pixel, whatever the number
				// of stored editors.
				final int rowCount = 5;
				int tableHeight = 1 + table.getRowHeight() * rowCount + table.getTableHeader().getPreferredSize().height;
				setLayout(new MigLayout());
				add(label, "wrap");
				add(scrollPane, "height " + tableHeight);
				add(btnPanel, "aligny top");
			}
			
			@Override
			public void update(Settings settings) {
				// Rebuilds the flat name, path list in current row order, so reordering in the
				// table changes the saved order.
				List<String> editors = new ArrayList<>();
				for (int i = 0; i < table.getRowCount(); ++i) {
					String name = (String) table.getValueAt(i, COLUMN_NAME);
					String file = (String) table.getValueAt(i, COLUMN_PATH);
					editors.add(name);
					editors.add(file);
				}
				settings.putValue(Settings.EDITORS, editors);				
			}			
		}
	}
	
	// ----------------------------------------------------
	//                  Button
	// ----------------------------------------------------
	private class DialogButton extends JButton implements ActionListener {
		/**
		 * The dialog title is the label without the trailing dots the button text gets.
		 */
		private String title;
		private Component content;
		
		public DialogButton(String label, Component content) {
			super(label + "...");
			this.title = label;
			this.content = content;
			
			addActionListener(this);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Shows the same content component each time, so its widgets keep their values between
			// openings and are read at update time.
			JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(this), content, title, JOptionPane.PLAIN_MESSAGE);		
		}
	}
	
	// ----------------------------------------------------
	//                      Static Method
	// ----------------------------------------------------	
	/**
	 * 設定ダイアログの表示
	 * @param owner
	 * @param initOnly
	 * @return ユーザが OK を選択した場合は更新した設定, そうでない場合は null
	 */
	public static Settings showSettingsDialog(final Window owner, final Settings settings, final boolean initOnly) {
		// getSettings is read after showDialog returns, so it returns the copy or null according
		// to the view's result.
		SettingsDialog dialog = new SettingsDialog(owner, settings, initOnly);
		dialog.showDialog(owner, Messages.getString("Action.preferences"), true, null);
		return dialog.getSettings();
	}
	
	private static Settings configSettings(Settings settings, boolean initOnly) {
		// The undecorated, visible frame serves as the dialog owner and carries the application
		// icon; it is disposed as soon as the dialog returns.
		JFrame frame = new JFrame(Messages.getString("Action.preferences"));
		frame.setIconImage(FileResource.getIcon("img/desktop_16.png").getImage());
		frame.setUndecorated(true);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		
		Settings newSettings = SettingsDialog.showSettingsDialog(frame, settings, true);
		frame.dispose();
		
		if (newSettings != null) {
			try {
				// Only an OK result is marked as no longer first run and saved. A failed save
				// shows an error, but the new settings are still returned; a cancel returns null
				// and saves nothing.
				newSettings.putValue(Settings.IS_FIRST, false);
				newSettings.save();
			} catch (Exception e) {
				UIUtility.showErrorDialog(null, Messages.getString("Error.write_option"), e);
			}
		}
		return newSettings;
	}
	
	public static Settings showSettingsDialog(Settings settings, boolean initOnly) {	
		Settings newSettings = null;
		
		// Swing work must run on the event dispatch thread, so from there the dialog is run
		// directly.
		if (SwingUtilities.isEventDispatchThread()) {
			newSettings = configSettings(settings, initOnly);
		} else {
			// From another thread the dialog is queued on the event dispatch thread and this
			// thread waits on the task's result.
			FutureTask<Settings> task = new FutureTask<>(() -> {
				return configSettings(settings, initOnly);
			});
			
			SwingUtilities.invokeLater(task);
			
			try {
				newSettings = task.get();
			} catch (Exception e) {
				// If waiting or the dialog fails, the original settings are returned instead of
				// null.
				LOGGER.log(Level.SEVERE, "Failed to get settings.", e);
				newSettings = settings;
			}
		}
		
		return newSettings;
	}
	
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			LocaleSettings.initLocale();
			RflowUI.initLookAndFeel();
			
			// Loads the stored settings when the file exists, otherwise fills in defaults; a load
			// failure is reported and the dialog still opens.
			Settings settings = new Settings();
			if (settings.fileExists()) {
				try {
					settings.load();
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Failed to load settings file.", e);
					UIUtility.showErrorDialog(null, Messages.getString("Error.read_option"), e);
				}
			} else {
				settings.setUpDefaults();
			}
			
			// Runs the start-up configuration, which also saves on OK, then shuts the UI down.
			configSettings(settings, true);
			
			RflowUI.exitFx();
		});
	}
}
