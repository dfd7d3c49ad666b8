/*
 * Defines every menu and toolbar command of the flow editor as a Swing action keyed by ActionKey,
 * and builds the menu bar and toolbar from those same action objects, so enabling an action
 * updates every place it appears. Each action reads the frame, viewer, selection state, console, R
 * engine and settings from the shared Rflow instance when it fires. Commands that would replace or
 * leave the current document (new, open, import, exit) first call askSave and stop if it returns
 * false. File I/O goes through open, which reads a flow file and reinitialises Rflow and the
 * viewer, and through save, save_as and save_internal, which write the current layout and file
 * setting and then record the working file and clear the dirty flag. itemStateChanged recomputes
 * which selection-dependent actions are enabled.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.exception.CanceledException;
import com.cysalix.rflow.exception.ReadException;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.io.ElementReader;
import com.cysalix.rflow.io.ElementWriter;
import com.cysalix.rflow.io.ElementWriterFactory;
import com.cysalix.rflow.io.FlowDataReader;
import com.cysalix.rflow.io.FlowDataWriter;
import com.cysalix.rflow.io.GraphReader;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.base.SentenceNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.AboutDialog;
import com.cysalix.rflow.tool.DirectoryChooser;
import com.cysalix.rflow.tool.FileSettingDialog;
import com.cysalix.rflow.tool.RflowFileFilterFactory;
import com.cysalix.rflow.tool.SearchDialog;
import com.cysalix.rflow.util.AbstractActionManager;
import com.cysalix.rflow.util.FileChooserUtility;
import com.cysalix.rflow.util.PropertiesUtility;
import com.cysalix.rflow.xml.XMLException;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

import org.rosuda.JRI.REXP;

/**
 * Its ItemListener method does not look at the event itself; it re-reads the picked vertices from
 * rflow.state each time, so any item event just triggers a refresh of the enabled flags.
 */
public class ActionManager extends AbstractActionManager<ActionManager.ActionKey> implements ItemListener {
	
	public static enum ActionKey{
		NEW,
		OPEN,
		SAVE,
		SAVE_AS,
		FILE_OPTION,
		IMPORT_SOURCE,
		EXIT,
		UNDO,
		REDO,
		CUT,
		COPY,
		PASTE,
		FIND,
		COPY_SCRIPT,
		CONSOLE_WINDOW,
		NEW_NODE,
		NEW_FREE_NODE,
		EDIT_NODE,
		REMOVE_NODE,
		SELECT_ALL,
		RUN,
		RUN_CLEAR,
		STOP,
		CHANGE_DIRECTORY,
		PREFERENCES,
		HELP,
		ABOUT,
		TEST_ACTION;
		
		/**
		 * The console action's property listener reacts only when a property with exactly this
		 * name is put on that action, and it expects the new value to be a Boolean.
		 */
		public final static String SELECTED_KEY = "selected_key";
	}

	/**
	 * Actions read rflow.frame, rflow.viewer and rflow.state when they fire rather than when they
	 * are built, so they see whatever objects Rflow holds at that moment.
	 */
	private final Rflow rflow;

	/**
	 * Every action must be registered with putAction before getAction is used to attach its icon
	 * or accelerator. The constructor ends by disabling the selection-dependent and history
	 * actions, so the UI starts as if nothing is selected.
	 */
	ActionManager(Rflow rFlow){
		this.rflow = rFlow;
		
		// The platform's menu shortcut modifier is used for most accelerators, so for example N
		// combined with it means New on every platform, while keys such as Enter, Delete, Escape
		// and F9 are bound with no modifier.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		
		this.putAction(ActionKey.NEW, new AbstractAction(Messages.getString("Action.new")) {
				public void actionPerformed(ActionEvent e){
					// askSave returns false when the user cancels or a requested save fails;
					// returning here keeps the current document untouched.
					if(!askSave()){
						return;
					}
					rflow.init();
				}
			});
		this.getAction(ActionKey.NEW).putValue(AbstractAction.SMALL_ICON, FileResource.ACTION_NEW);
		this.getAction(ActionKey.NEW).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, mask));
		
		this.putAction(ActionKey.OPEN, new AbstractAction(Messages.getString("Action.open")) {
			public void actionPerformed(ActionEvent e){
				if(!askSave()){
					return;
				}
				// Only the rflow file filter is offered, and the chooser starts in
				// Prefs.WORKING_DIRECTORY; a null result means the chooser was dismissed.
				FileFilter[] filters = new FileFilter[1];
				filters[0] = RflowFileFilterFactory.createRflowFileFilter();
				File file = FileChooserUtility.chooseOpenFile(Messages.getString("Action.open"), Prefs.WORKING_DIRECTORY, filters, rflow.frame);
				if(file==null){
					return;
				}
				
				// Passing true forwards clearObject to rflow.init when the file is opened from the
				// menu.
				open(file, true);
			}
		});
		this.getAction(ActionKey.OPEN).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, mask));
		
		this.putAction(ActionKey.SAVE, new AbstractAction(Messages.getString("Action.save")) {
			public void actionPerformed(ActionEvent e){
				// The boolean result is dropped here because save_internal already shows an error
				// dialog on failure.
				save();
			}
		});
		this.getAction(ActionKey.SAVE).putValue(AbstractAction.SMALL_ICON, FileResource.ACTION_SAVE);
		this.getAction(ActionKey.SAVE).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, mask));
		
		this.putAction(ActionKey.SAVE_AS, new AbstractAction(Messages.getString("Action.save_as")) {
			public void actionPerformed(ActionEvent e){
				save_as();
			}
		});
		
		this.putAction(ActionKey.FILE_OPTION, new AbstractAction(Messages.getString("Action.file_option")) {
			public void actionPerformed(ActionEvent e){
				// A null result from the dialog leaves the current file setting unchanged.
				FlowSetting setting = FileSettingDialog.showSettingDialog(rflow.frame, rflow.getFileSetting());
				if(setting!=null){
					rflow.setFileSetting(setting);
				}
			}
		});
		
		this.putAction(ActionKey.IMPORT_SOURCE, new AbstractAction(Messages.getString("Action.import.source")) {
			public void actionPerformed(ActionEvent e){
				if(!askSave()){
					return;
				}
				// The old document is reset only after importSource has returned a layout, so a
				// failed or cancelled import leaves it intact even though askSave has already run.
				ViewLayout layout = RflowUtil.importSource(rflow.frame);
				if(layout==null){
					return;
				}
				rflow.init();
				rflow.viewer.addSubLayout(layout, null);
			}
		});
		
		this.putAction(ActionKey.EXIT, new AbstractAction(Messages.getString("Action.exit")) {
			public void actionPerformed(ActionEvent e){
				if(!askSave()){
					return;
				}
				// The process exits only after askSave has allowed it, so unsaved changes get the
				// same save prompt as New and Open.
				System.exit(0);
			}
		});
		
		this.putAction(ActionKey.UNDO, new AbstractAction(Messages.getString("Action.undo")) {
			public void actionPerformed(ActionEvent e){
				rflow.viewer.undo();
			}
		});
		this.getAction(ActionKey.UNDO).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask));
		
		this.putAction(ActionKey.REDO, new AbstractAction(Messages.getString("Action.redo")) {
			public void actionPerformed(ActionEvent e){
				rflow.viewer.redo();
			}
		});
		this.getAction(ActionKey.REDO).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Y, mask));
		
		this.putAction(ActionKey.CUT, new AbstractAction(Messages.getString("Action.cut")) {
			public void actionPerformed(ActionEvent e){
				rflow.viewer.cut();
			}
		});
		this.getAction(ActionKey.CUT).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, mask));
		
		this.putAction(ActionKey.COPY, new AbstractAction(Messages.getString("Action.copy")) {
			public void actionPerformed(ActionEvent e){
				rflow.viewer.copy();
			}
		});
		this.getAction(ActionKey.COPY).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, mask));
		
		this.putAction(ActionKey.PASTE, new AbstractAction(Messages.getString("Action.paste")) {
			public void actionPerformed(ActionEvent e){
				rflow.viewer.paste();
			}
		});
		this.getAction(ActionKey.PASTE).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, mask));
		
		this.putAction(ActionKey.FIND, new AbstractAction(Messages.getString("Action.find")) {
			// The dialog is created on first use and then reused, so it keeps its contents between
			// invocations; it is centred on the frame only when it is created.
			private SearchDialog dialog = null;
			public void actionPerformed(ActionEvent e){
				if(dialog==null){
					dialog = new SearchDialog(rflow.frame, rflow);
					dialog.setLocationRelativeTo(rflow.frame);
				}
				dialog.setVisible(true);
			}
		});
		this.getAction(ActionKey.FIND).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, mask));
		
		this.putAction(ActionKey.COPY_SCRIPT, new AbstractAction(Messages.getString("Action.copy_script")) {
			public void actionPerformed(ActionEvent e){
				rflow.viewer.copyScript(rflow.state.getSelectedNode());
			}
		});
		
		this.putAction(ActionKey.CONSOLE_WINDOW, new AbstractAction("コンソール表示"){
			public void actionPerformed(ActionEvent e){
				// Each invocation, F9 included, flips the console window between shown and hidden.
				rflow.console.setVisible(!rflow.console.isVisible());
			}
		});
		this.getAction(ActionKey.CONSOLE_WINDOW).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
		// Shows the record icon on the console action while its selected property is true and
		// removes the icon when it becomes false.
		this.getAction(ActionKey.CONSOLE_WINDOW).addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt){
				if(evt.getPropertyName().equals(ActionKey.SELECTED_KEY)){
					if(((Boolean)evt.getNewValue()).booleanValue()){
						getAction(ActionKey.CONSOLE_WINDOW).putValue(AbstractAction.SMALL_ICON, FileResource.ACTION_REC);
					}else{
						getAction(ActionKey.CONSOLE_WINDOW).putValue(AbstractAction.SMALL_ICON, null);
					}
				}
			}
		});
		
		this.putAction(ActionKey.NEW_NODE, new AbstractAction(Messages.getString("Action.new_sentence_node")) {
			public void actionPerformed(ActionEvent e){
				try{
					// A new sentence node is created through the controller registered for
					// SentenceNodeModel; if creation is cancelled, CanceledException skips
					// addNode, so nothing is added.
					NodeModel model = NodeModelManager.getModelController(SentenceNodeModel.class).createNewModel();
					rflow.viewer.addNode(new FlowNode(model), null, true);
				}catch(CanceledException e2){
					//キャンセル処理は何もしない
				}
			}
		});
		// Enter combined with the shortcut modifier creates a node, while plain Enter (EDIT_NODE
		// below) edits the selected one.
		this.getAction(ActionKey.NEW_NODE).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, mask));
		
		this.putAction(ActionKey.NEW_FREE_NODE, new AbstractAction(Messages.getString("Action.new_free_node")) {
			public void actionPerformed(ActionEvent e){
				try{
					// Same flow as NEW_NODE, but with the controller registered for FreeNodeModel.
					NodeModel model = NodeModelManager.getModelController(FreeNodeModel.class).createNewModel();
					rflow.viewer.addNode(new FlowNode(model), null, true);
				}catch(CanceledException e2){
					//キャンセル処理は何もしない
				}
			}
		});
		
		this.putAction(ActionKey.EDIT_NODE, new AbstractAction(Messages.getString("Action.edit_node")) {
			public void actionPerformed(ActionEvent e){
				// With no selected node the action does nothing.
				FlowNode node = rflow.state.getSelectedNode();
				if(node==null){
					return;
				}
				try{
					// showConfigDialog returns the edited model, which then replaces the node's
					// model; on cancel setModel is never reached, so the old model stays.
					node.setModel(node.getModel().showConfigDialog(rflow.frame));
				}catch(CanceledException e2){
					//キャンセル処理は何もしない
				}
			}
		});
		this.getAction(ActionKey.EDIT_NODE).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		
		this.putAction(ActionKey.REMOVE_NODE, new AbstractAction(Messages.getString("Action.remove_node")) {
			public void actionPerformed(ActionEvent e){
				rflow.viewer.delete();
			}
		});
		this.getAction(ActionKey.REMOVE_NODE).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		
		this.putAction(ActionKey.SELECT_ALL, new AbstractAction(Messages.getString("Action.select_all")) {
			public void actionPerformed(ActionEvent e){
				rflow.viewer.selectAll();
			}
		});
		this.getAction(ActionKey.SELECT_ALL).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, mask));
		
		this.putAction(ActionKey.RUN, new AbstractAction(Messages.getString("Action.run")) {
			public void actionPerformed(ActionEvent e){
				// RUN calls executeRest on the selected node, while RUN_CLEAR calls execute with
				// true; both are enabled only for a single selection.
				rflow.viewer.executeRest(rflow.state.getSelectedNode());
			}
		});
		this.getAction(ActionKey.RUN).putValue(AbstractAction.SMALL_ICON, FileResource.ACTION_RUN);
		this.getAction(ActionKey.RUN).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, mask));
		
		this.putAction(ActionKey.RUN_CLEAR, new AbstractAction(Messages.getString("Action.run_clear")) {
			public void actionPerformed(ActionEvent e){
				rflow.viewer.execute(rflow.state.getSelectedNode(), true);
			}
		});
		this.getAction(ActionKey.RUN_CLEAR).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_MASK));
		
		this.putAction(ActionKey.STOP, new AbstractAction(Messages.getString("Action.stop")) {
			public void actionPerformed(ActionEvent e){
				rflow.R.rniStop(0);	//Rの実行を中断する
				rflow.receiver.passCommand("\n");	//入力待ちの受信側に改行を渡す
			}
		});
		this.getAction(ActionKey.STOP).putValue(AbstractAction.SMALL_ICON, FileResource.ACTION_STOP);
		this.getAction(ActionKey.STOP).putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		
		this.putAction(ActionKey.CHANGE_DIRECTORY, new AbstractAction(Messages.getString("Action.change_directory")) {
			public void actionPerformed(ActionEvent e){
				changeDirectory();
			}
		});
		
		this.putAction(ActionKey.PREFERENCES, new AbstractAction(Messages.getString("Action.preferences")) {
			public void actionPerformed(ActionEvent e){
				// The settings are written to SETTING_FILE before they are applied to
				// Rflow.setting, so if writing fails the running settings are not changed.
				Setting setting = SettingDialog.showSettingDialog(rflow.frame, Rflow.setting, false);
				if(setting!=null){
					try{
						PropertiesUtility.store(setting, FileResource.SETTING_FILE);
					}catch(Exception e2){
						JOptionPane.showMessageDialog(rflow.frame,
								Messages.getString("Error.write_option"),
								Messages.getString("Error.title.error"),
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					Rflow.setting.setPropertyAll(setting);
				}
			}
		});
		
		this.putAction(ActionKey.HELP, new AbstractAction(Messages.getString("Action.help")) {
			public void actionPerformed(ActionEvent e){
				
				// Windows variants open the compiled HTML help with hh.exe; every other platform
				// uses the JavaHelp set.
				switch(Platform.getPlatform()){
				case WINDOWS:
				case WINDOWS_VISTA:
					// Checking for the file first gives a "no help" message instead of a failed
					// launch of hh.exe.
					if(!FileResource.CHTML_HELP_FILE.exists()){
						JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.no_help"));
						return;
					}
					try{
						Runtime.getRuntime().exec("hh.exe "+FileResource.CHTML_HELP_FILE.getAbsolutePath());
					}catch(IOException ex){
						JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.run_help"));
						ex.printStackTrace();
						return;
					}
					break;
					
				case MAC:
				case LINUX:
				case OTHER:
				default:
					// The null check must come before exists(). The help set is loaded from the
					// file's URL with the system class loader, and CSH.DisplayHelpFromSource shows
					// it for the component that fired the event; any failure here is reported as a
					// generic run error.
					if(FileResource.JHELP_FILE!=null && FileResource.JHELP_FILE.exists()){
						try{
							URL url = FileResource.JHELP_FILE.toURL();
							HelpSet helpset = new HelpSet(ClassLoader.getSystemClassLoader(), url);
							HelpBroker broker = helpset.createHelpBroker();
							ActionListener helper = new CSH.DisplayHelpFromSource(broker);
							helper.actionPerformed(e);
						}catch(Exception ex){
							JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.run_help"));
							return;
						}
					}else{
						JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.no_help"));
						return;
					}
					break;
				}
			}
		});
		
		this.putAction(ActionKey.ABOUT, new AbstractAction(Messages.getString("Action.about")) {
			public void actionPerformed(ActionEvent e){
				AboutDialog dialog = new AboutDialog(rflow.frame);
				dialog.setLocationRelativeTo(rflow.frame);
				dialog.setVisible(true);
			}
		});
		
		// Disabled at start: UNDO, REDO and PASTE, plus seven actions that itemStateChanged
		// manages. No method here re-enables UNDO, REDO or PASTE.
		this.getAction(ActionKey.UNDO).setEnabled(false);
		this.getAction(ActionKey.REDO).setEnabled(false);
		this.getAction(ActionKey.CUT).setEnabled(false);
		this.getAction(ActionKey.COPY).setEnabled(false);
		this.getAction(ActionKey.PASTE).setEnabled(false);
		this.getAction(ActionKey.REMOVE_NODE).setEnabled(false);
		this.getAction(ActionKey.COPY_SCRIPT).setEnabled(false);
		this.getAction(ActionKey.EDIT_NODE).setEnabled(false);
		this.getAction(ActionKey.RUN).setEnabled(false);
		this.getAction(ActionKey.RUN_CLEAR).setEnabled(false);
	}
	
	/**
	 * Builds a new menu bar on each call, filled with the shared action instances, so the menu
	 * items and toolbar buttons follow the same enabled state and accelerators.
	 */
	JMenuBar createMenuBar(){
		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu(Messages.getString("Menu.file"));
		file.add(this.getAction(ActionKey.NEW));
		file.add(this.getAction(ActionKey.OPEN));
		file.addSeparator();
		file.add(this.getAction(ActionKey.SAVE));
		file.add(this.getAction(ActionKey.SAVE_AS));
		file.addSeparator();
		file.add(this.getAction(ActionKey.IMPORT_SOURCE));
		file.addSeparator();
		file.add(this.getAction(ActionKey.EXIT));
		JMenu edit = new JMenu(Messages.getString("Menu.edit"));
		edit.add(this.getAction(ActionKey.UNDO));
		edit.add(this.getAction(ActionKey.REDO));
		edit.addSeparator();
		edit.add(this.getAction(ActionKey.CUT));
		edit.add(this.getAction(ActionKey.COPY));
		edit.add(this.getAction(ActionKey.PASTE));
		edit.addSeparator();
		edit.add(this.getAction(ActionKey.REMOVE_NODE));
		edit.add(this.getAction(ActionKey.SELECT_ALL));
		edit.addSeparator();
		edit.add(this.getAction(ActionKey.FIND));
		edit.addSeparator();
		edit.add(this.getAction(ActionKey.COPY_SCRIPT));
		
		JMenu node = new JMenu(Messages.getString("Menu.node"));
		node.add(this.getAction(ActionKey.NEW_NODE));
		node.add(this.getAction(ActionKey.NEW_FREE_NODE));
		node.add(this.getAction(ActionKey.EDIT_NODE));
		
		JMenu exec = new JMenu(Messages.getString("Menu.run"));
		exec.add(this.getAction(ActionKey.RUN));
		exec.add(this.getAction(ActionKey.RUN_CLEAR));
		exec.add(this.getAction(ActionKey.STOP));
		
		JMenu option = new JMenu(Messages.getString("Menu.option"));
		option.add(this.getAction(ActionKey.CHANGE_DIRECTORY));
		option.add(this.getAction(ActionKey.FILE_OPTION));
		option.addSeparator();
		option.add(this.getAction(ActionKey.PREFERENCES));
		
		JMenu help = new JMenu(Messages.getString("Menu.help"));
		help.add(this.getAction(ActionKey.HELP));
		help.add(this.getAction(ActionKey.ABOUT));
		
		menuBar.add(file);
		menuBar.add(edit);
		menuBar.add(node);
		menuBar.add(exec);
		menuBar.add(option);
		menuBar.add(help);
		
		return menuBar;
	}
	
	/**
	 * Holds a subset of the actions; the toolbar buttons show the icons set in the constructor for
	 * NEW, SAVE, RUN and STOP.
	 */
	JToolBar createToolBar(){
		JToolBar toolBar = new JToolBar();
		toolBar.add(this.getAction(ActionKey.NEW));
		toolBar.add(this.getAction(ActionKey.SAVE));
		toolBar.addSeparator();
		toolBar.add(this.getAction(ActionKey.RUN));
		toolBar.add(this.getAction(ActionKey.STOP));
		
		return toolBar;
	}
	
	/**
	 * With 0 picked vertices all seven managed actions are disabled. With 1, all seven are
	 * enabled. With 2, CUT, COPY and REMOVE_NODE are enabled, while COPY_SCRIPT, EDIT_NODE, RUN
	 * and RUN_CLEAR are disabled.
	 */
	public void itemStateChanged(ItemEvent e){
		boolean isSelection = (rflow.state.getPickedVertices().size()>0);
		this.getAction(ActionKey.CUT).setEnabled(isSelection);
		this.getAction(ActionKey.COPY).setEnabled(isSelection);
		this.getAction(ActionKey.REMOVE_NODE).setEnabled(isSelection);
		
		boolean singleSelection = (rflow.state.getPickedVertices().size()==1);
		this.getAction(ActionKey.COPY_SCRIPT).setEnabled(singleSelection);
		this.getAction(ActionKey.EDIT_NODE).setEnabled(singleSelection);
		this.getAction(ActionKey.RUN).setEnabled(singleSelection);
		this.getAction(ActionKey.RUN_CLEAR).setEnabled(singleSelection);
	}
	
	
	/**
	 * A null file is a no-op. The file is read fully before rflow.init and viewer.init run, so a
	 * read error leaves the current document as it was. The file's parent directory becomes the
	 * working directory.
	 */
	public void open(File file, boolean clearObject){
		if(file==null){
			return;
		}
		try{
			FlowDataReader reader = new FlowDataReader();
			// A single GraphReader gathers both the view layout and the file settings that are
			// passed to rflow.init below.
			GraphReader graphReader = new GraphReader(rflow.frame, rflow.viewer.getSize());
			reader.read(file, new ElementReader[]{graphReader} );
			rflow.init(clearObject, file, graphReader.getFileSettings(), file.getParentFile());
			rflow.viewer.init(graphReader.getViewLayout());
		}catch(ReadException e){
			JOptionPane.showMessageDialog(rflow.frame, e.getMessage(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}catch(IOException e){
			JOptionPane.showMessageDialog(rflow.frame, e.getMessage(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}catch(Exception e){
			JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.read"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	/**
	 * Returns true only if the document was written. Without a working file this falls through to
	 * save_as, so the first save of a new document asks for a name.
	 */
	private boolean save(){
		File file = rflow.getWorkingFile();
		if(file==null){
			return save_as();
		}
		
		return save_internal(file);
	}
	
	/**
	 * Always shows the chooser; if it is dismissed, the file is null and save_internal returns
	 * false without writing.
	 */
	private boolean save_as(){
		FileFilter[] filters = new FileFilter[1];
		filters[0] = RflowFileFilterFactory.createRflowFileFilter();
		File file = FileChooserUtility.chooseSaveFile(Messages.getString("Message.save"), Prefs.WORKING_DIRECTORY, filters, rflow.frame);
		
		return save_internal(file);
	}
	
	/**
	 * The working file, working directory and dirty flag are updated only after the write
	 * succeeds, so a failed save leaves the document dirty and bound to its previous file.
	 */
	private boolean save_internal(File file){
		if(file==null){
			return false;
		}
		try{
			ElementWriter[] elementWriters = new ElementWriter[]{ ElementWriterFactory.getGraphWriter(rflow.viewer.getViewLayout(), rflow.getFileSetting()) };
			new FlowDataWriter().write(file, elementWriters);
			rflow.setWorkingFile(file);
			rflow.setWorkingDirectory(file.getParentFile());
			rflow.setDirty(false);
			return true;
		}catch(IOException e){
			JOptionPane.showMessageDialog(rflow.frame, e.getMessage(), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}catch(XMLException e){
			JOptionPane.showMessageDialog(rflow.frame, Messages.getString("Error.save"), Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	
	/**
	 * Returns true when the caller may discard the current document. A clean document returns true
	 * with no dialog. Yes returns the save result, No returns true, and Cancel or closing the
	 * dialog returns false. For example, if the document is dirty, the user picks Yes and then
	 * dismisses the save-as chooser, save returns false and the caller aborts.
	 */
	public boolean askSave(){
		if(!rflow.isDirty()){
			return true;
		}
		int ret = JOptionPane.showConfirmDialog(rflow.frame, Messages.getString("Message.confirm_save"), Messages.getString("Message.confirm"), JOptionPane.YES_NO_CANCEL_OPTION);
		switch(ret){
		case JOptionPane.YES_OPTION:
			return save();
			
		case JOptionPane.NO_OPTION:
			return true;
			
		default:
			return false;
		}
	}
	
	void changeDirectory(){
		// Prefs.WORKING_DIRECTORY is the starting directory unless R reports one.
		File currentDir = Prefs.WORKING_DIRECTORY;
		// Wrapping getwd() in try(..., silent=TRUE) keeps an R error from propagating; a non-null
		// result has its R path separators converted to the system separator before it is used as
		// the chooser's start.
		REXP wdEXP = RCommand.getR().eval("try(getwd(), silent=TRUE)");
		if(wdEXP!=null){
			currentDir = new File(Constants.replaceRSep2SystemSep(wdEXP.asString()));
		}
		File ret = DirectoryChooser.chooseDirectory(rflow.frame,
				Messages.getString("Action.change_directory"),
				currentDir);
		// A cancelled chooser returns null, which leaves the working directory unchanged.
		if(ret!=null){
			rflow.setWorkingDirectory(ret);
		}
	}
}
