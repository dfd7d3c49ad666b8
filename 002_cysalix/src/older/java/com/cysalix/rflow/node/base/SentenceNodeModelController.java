/*
 * Provides the controller for SentenceNodeModel, which builds a model from a single command string
 * and supplies an option dialog for editing it. The dialog handler creates a sentence panel with a
 * code editor, an assignment choice and a function-with-arguments editor, and keeps them in step
 * both ways. Editing the code parses it into a SentenceInfo that fills the option controls, and
 * editing the options rebuilds the command text. Two lock flags stop each direction from
 * re-triggering the other. When TEST is true, the handler also adds a UI tab built from a UIPack
 * looked up by function name, and a tab listener copies the model between the tabs on each switch.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.RflowUtil;
import com.cysalix.rflow.console.BusyListener;
import com.cysalix.rflow.exception.BuildFailedException;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.exception.InvalidOptionException;
import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.node.AbstractNodeOptionPanelHandler;
import com.cysalix.rflow.node.DefaultNodeModelController;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeOptionPanel;
import com.cysalix.rflow.node.NodeOptionPanelHandler;
import com.cysalix.rflow.node.SentenceInfo;
import com.cysalix.rflow.node.pack.UIPack;
import com.cysalix.rflow.node.pack.UIPackManager;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.CodingTextPane;
import com.cysalix.rflow.tool.ItemAcceptListener;
import com.cysalix.rflow.tool.RflowTextField;
import com.cysalix.rflow.tool.SupportControl;
import com.cysalix.rflow.tool.SupportedInputFactory;
import com.cysalix.rflow.util.BackgroundLayout;
import com.cysalix.rflow.util.DocumentAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * SentenceNodeModel controller.
 */
public class SentenceNodeModelController extends DefaultNodeModelController {
	@Override
	public String getModelName() {
		return Messages.getString("SentenceNodeModelController.model_name"); //$NON-NLS-1$
	}

	@Override
	public Class<? extends NodeModel> getModelClass() {
		return SentenceNodeModel.class;
	}

	/**
	 * No option properties are produced for this model type, so callers get null.
	 */
	@Override
	public Properties getOptionProperties(NodeModel model) {
		return null;
	}

	/**
	 * Ignores props and subflows, so the model is defined by the command alone. An
	 * IncompatibleCommandException from setCommand becomes a ModelCreationFailedException that
	 * does not carry the original exception.
	 */
	@Override
	public NodeModel createModel(Properties props, String command,
			ViewLayout[] subflows) throws ModelCreationFailedException {
		SentenceNodeModel model = new SentenceNodeModel();
		try {
			model.setCommand(command);
			return model;
		} catch (IncompatibleCommandException e) {
			throw new ModelCreationFailedException();
		}
	}

	/**
	 * Returns null because the option panels for this model are built by the handler from
	 * createNodeOptionPanelHandler.
	 */
	@Override
	protected NodeOptionPanel createNodeOptionPanel(NodeModel model) {
		return null;
	}

	@Override
	protected NodeOptionPanelHandler createNodeOptionPanelHandler() {
		return new SentenceNodeOptionPanelHandler();
	}

	/**
	 * Builds the dialog's tabs and decides which panel supplies the resulting model. The
	 * tab-related methods act only when TEST is true.
	 */
	private class SentenceNodeOptionPanelHandler extends
			AbstractNodeOptionPanelHandler {
		/**
		 * With false, only the sentence panel is created, and initTabbedPane, updateUITab and
		 * updateUIPanel do nothing.
		 */
		private boolean TEST = false;

		/**
		 * These indexes match the order that createNodeOptionPanels returns panels in the TEST
		 * case: UI first, basic second.
		 */
		private static final int TAB_UI = 0;
		private static final int TAB_BASIC = 1;

		/**
		 * Working model, taken from the dialog input and replaced by a panel's parsed model
		 * whenever the tabs switch.
		 */
		private SentenceNodeModel model;

		/**
		 * Function name last passed to updateUITab; updateUIPanel uses it to look up the UIPack.
		 */
		private String function = ""; //$NON-NLS-1$

		@Override
		protected NodeOptionPanel[] createNodeOptionPanels(
				NodeModel orginalModel) {
			// The cast requires a SentenceNodeModel. The model is kept so that initTabbedPane and
			// the tab listener can read it.
			model = (SentenceNodeModel) orginalModel;
			if (TEST)
				return new NodeOptionPanel[] {
						new UINodeOptionPanel(orginalModel),
						new SentenceNodeOptionPanel(orginalModel) };
			else
				return new NodeOptionPanel[] { new SentenceNodeOptionPanel(
						orginalModel) };
		}

		@Override
		protected void initTabbedPane() {
			// Enables the UI tab only if a UIPack exists for the model's function, then builds the
			// UI panel or falls back to selecting the basic tab.
			if (TEST) {
				tabPane.addChangeListener(new TabChangedListener());
				updateUITab(model.getFunction());
				if (tabPane.isEnabledAt(TAB_UI))
					updateUIPanel();
				else
					tabPane.setSelectedIndex(TAB_BASIC);
			}
		}

		@Override
		public void initFocus() {
			// Focus is passed on only to NodeOptionPanel tabs; the sentence panel puts it in the
			// code editor.
			if (tabPane.getSelectedComponent() instanceof NodeOptionPanel) {
				NodeOptionPanel panel = (NodeOptionPanel)tabPane.getSelectedComponent();
				panel.initFocus();
			}
		}

		/**
		 * Carries the current model from the tab being left to the tab being entered, so both
		 * views show the same command.
		 */
		private class TabChangedListener implements ChangeListener {
			/**
			 * Index selected before the current change. It is recorded in the finally block, so it
			 * stays current even when reading a panel fails.
			 */
			private int lastTab;

			private TabChangedListener() {
				lastTab = tabPane.getSelectedIndex();
			}

			@Override
			public void stateChanged(ChangeEvent e) {
				JTabbedPane tab = (JTabbedPane) e.getSource();
				UINodeOptionPanel uiPanel = (UINodeOptionPanel) tab
						.getComponentAt(TAB_UI);
				SentenceNodeOptionPanel basicPanel = (SentenceNodeOptionPanel) tab
						.getComponentAt(TAB_BASIC);
				try {
					int tabIndex = tab.getSelectedIndex();
					// Indexes past the basic tab are mapped using the previous tab. For example,
					// lastTab 1 with a new selection of 2 is handled as TAB_UI, and lastTab 0 is
					// handled as TAB_BASIC.
					if (tabIndex > TAB_BASIC) {
						tabIndex = (lastTab > TAB_UI) ? TAB_UI : TAB_BASIC;
					}
					switch (tabIndex) {
					case TAB_UI:
						// Entering the UI tab: the basic panel's text is parsed into model, which
						// then seeds the rebuilt UI panel.
						model = (SentenceNodeModel) basicPanel.getModel();
						updateUIPanel();
						break;
					case TAB_BASIC:
						// Entering the basic tab: the UI panel's model is used only when a built
						// panel exists, and its command is written into the code editor.
						if (!uiPanel.isEmpty())
							model = (SentenceNodeModel) uiPanel.getModel();
						basicPanel.setCommand(model.getCommand());
						break;
					}
				} catch (InvalidOptionException e1) {
					JOptionPane.showMessageDialog(getParentWindow(),
							e1.getMessage(), Messages
									.getString("Error.title.error"), //$NON-NLS-1$
							JOptionPane.ERROR_MESSAGE);

				} finally {
					lastTab = tab.getSelectedIndex();
				}
			}
		}

		@Override
		public NodeModel getModel() throws InvalidOptionException {
			// The result comes from whichever tab is selected. An empty UI tab returns the working
			// model unchanged.
			if (TEST) {
				switch (tabPane.getSelectedIndex()) {
				case TAB_UI:
					UINodeOptionPanel uiPanel = (UINodeOptionPanel) tabPane
							.getSelectedComponent();
					if (!uiPanel.isEmpty())
						return uiPanel.getModel();
					else
						return model;
				case TAB_BASIC:
					SentenceNodeOptionPanel basicPanel = (SentenceNodeOptionPanel) tabPane
							.getSelectedComponent();
					return basicPanel.getModel();
				default:
					return model;
				}
			} else {
				// With a single panel, it sits at index 0.
				SentenceNodeOptionPanel basicPanel = (SentenceNodeOptionPanel) tabPane
						.getComponentAt(0);
				return basicPanel.getModel();
			}
		}

		/**
		 * Called after every sync from code2Options and option2Code. The tab-count check avoids
		 * enabling a tab before any tabs exist.
		 */
		void updateUITab(String function) {
			if (TEST) {
				this.function = function;
				UIPack pack = UIPackManager.getUIPack(function);
				if (tabPane.getTabCount() > 0)
					tabPane.setEnabledAt(TAB_UI, pack != null);
			}
		}

		/**
		 * Does nothing when no pack matches the function. A build failure is printed, and the UI
		 * tab keeps its previous panel.
		 */
		private void updateUIPanel() {
			if (TEST) {
				UIPack pack = UIPackManager.getUIPack(this.function);
				if (pack != null) {
					UINodeOptionPanel uiPanel = (UINodeOptionPanel) tabPane
							.getComponentAt(TAB_UI);
					NodeOptionPanel panel;
					try {
						panel = pack.getBuilder().build(model);
					} catch (BuildFailedException e) {
						e.printStackTrace();
						return;
					}
					uiPanel.setPanel(panel);
				}
			}
		}

		private class UINodeOptionPanel extends NodeOptionPanel {
			NodeOptionPanel panel;

			UINodeOptionPanel(NodeModel orginalModel) {
				this.setLayout(new BorderLayout());
			}

			void setPanel(NodeOptionPanel panel) {
				this.panel = panel;
				// Clearing first keeps only the newest built panel in the tab; validate lays out
				// the new child.
				this.removeAll();
				this.add(panel);
				this.validate();
			}

			boolean isEmpty() {
				if (panel == null)
					return true;
				return false;
			}

			@Override
			public NodeModel getModel() throws InvalidOptionException {
				// Needs setPanel to have run first; both callers check isEmpty before using this.
				return panel.getModel();
			}
		}

		@SuppressWarnings("serial")
		private class SentenceNodeOptionPanel extends NodeOptionPanel {
			private FunctionCodePanel functionCodePanel;
			private AssignOptionPanel assignOption;
			private FunctionOptionPanel functionOption;

			/**
			 * lockCode2Options is raised while option2Code writes the code, so the resulting
			 * document events do not parse it back into the options. lockOption2Code is raised
			 * while code2Options or argsComplete fill the controls, so their listeners do not
			 * rebuild the code.
			 */
			private boolean lockCode2Options = false;
			private boolean lockOption2Code = false;

			public SentenceNodeOptionPanel(NodeModel model) {
				SentenceNodeModel mdl = (SentenceNodeModel) model;
				functionCodePanel = new FunctionCodePanel(mdl);
				assignOption = new AssignOptionPanel(mdl);
				functionOption = new FunctionOptionPanel(mdl);

				// The box and a glass pane share one area through BackgroundLayout. While Rflow
				// reports busy, the glass pane replaces the box; it paints a print of the box and
				// shows a wait cursor.
				final Box box = Box.createVerticalBox();
				box.setBorder(DEFAULT_BORDER);
				box.add(functionCodePanel);
				box.add(assignOption);
				box.add(functionOption);
				// Pressing the mouse on the box asks for focus on this panel, so a field being
				// edited loses focus and its focus-lost handler runs.
				box.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						SentenceNodeOptionPanel.this.requestFocus();
					}
				});
				setLayout(new BorderLayout());

				JPanel panel = new JPanel();
				JPanel glassPane = new JPanel() {
					@Override
					protected void paintComponent(Graphics g) {
						super.paintComponent(g);
						box.print(g);
					}
				};
				glassPane.setBackground(box.getBackground());
				panel.setLayout(new BackgroundLayout(new Component[] { box,
						glassPane }));
				glassPane.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
				glassPane.setFocusable(true);
				// Index 0 puts the glass pane first in the container order, which Swing paints on
				// top of the box.
				panel.add(box, -1);
				panel.add(glassPane, 0);
				boolean busy = Rflow.isBusy();
				box.setVisible(!busy);
				glassPane.setVisible(busy);
				add(panel, BorderLayout.CENTER);
				final BusyListener listener = new BusyListener() {
					@Override
					public void busyStateChanged(int which) {
						// Only state 1 counts as busy; any other value shows the editor again.
						boolean busy = (which == 1);
						box.setVisible(!busy);
						glassPane.setVisible(busy);
					}
				};
				rflow.console.addBusyListener(listener);
				// The busy listener is dropped when the panel leaves its ancestor hierarchy, so
				// the console stops updating a dialog that is closed.
				addAncestorListener(new AncestorListener() {
					@Override
					public void ancestorAdded(AncestorEvent event) {
					}

					@Override
					public void ancestorMoved(AncestorEvent event) {
					}

					@Override
					public void ancestorRemoved(AncestorEvent event) {
						rflow.console.removeBusyListener(listener);
					}
				});

				// A model that already has a command is parsed at once, so the option controls
				// open already filled in.
				if (functionCodePanel.textPane.getText().length() > 0) {
					functionCodePanel.editFinished();
				}
			}

			@Override
			public void initFocus() {
				functionCodePanel.textPane.requestFocus();
			}

			public void setCommand(String command) {
				functionCodePanel.setCommand(command);
			}

			private void setFunctionOptionEnable(boolean b) {
				setEnable(functionOption, b);
			}

			/**
			 * Recurses through nested containers so every descendant is switched, not just direct
			 * children. Containers are switched themselves and then recursed into.
			 */
			private void setEnable(Container c, boolean b) {
				for (Component child : c.getComponents()) {
					if (child instanceof Container) {
						child.setEnabled(b);
						setEnable((Container) child, b);
					} else {
						child.setEnabled(b);
					}
				}
			}

			@Override
			public NodeModel getModel() throws InvalidOptionException {
				// Builds a new model from the editor text rather than returning the working model.
				// A parse failure becomes an InvalidOptionException whose message depends on
				// whether Rflow is busy at that moment.
				SentenceNodeModel model = new SentenceNodeModel();
				try {
					model.setCommand(functionCodePanel.getCommand());
					return model;
				} catch (IncompatibleCommandException e) {
					if (Rflow.isBusy())
						throw new InvalidOptionException(
								Messages.getString("Error.rbusy_extract_command")); //$NON-NLS-1$
					else
						throw new InvalidOptionException(
								Messages
										.getString("SentenceNodeModelController.extract_command_failed")); //$NON-NLS-1$
				}
			}

			/**
			 * Always sets the assignment controls. The function field and argument table are set
			 * only when the sentence is a function call. The lock keeps the listeners fired by
			 * these updates from rewriting the code.
			 */
			private void code2Options(SentenceInfo info) {
				if (lockCode2Options)
					return;
				lockOption2Code = true;
				assignOption.assignButton.setSelected(info.isAssign());
				assignOption.assignTarget.setText(info.getSymbol());
				if (info.isFunction()) {
					functionOption.control.setAutoSupport(false);
					functionOption.functionText.setText(info.getFunction());
					functionOption.control.setAutoSupport(true);
					functionOption.table.setArgsList(info.getArgList());
					functionOption.argsComplete(info.getFunction());
				}
				lockOption2Code = false;
				updateUITab(info.getFunction());
			}

			/**
			 * For a function call, the command is SentenceInfo.getLine(), and an empty line leaves
			 * the editor unchanged. Otherwise the current code goes through RflowUtil.getSentence
			 * and is prefixed when assigning; for example, symbol x gives "x <- " followed by that
			 * result.
			 */
			private void option2Code() {
				if (lockOption2Code)
					return;
				lockCode2Options = true;
				SentenceInfo info = getSentenceInfoFromOption();
				if (info.isFunction()) {
					String command = info.getLine();
					if (!command.equals("")) {//$NON-NLS-1$ 
						functionCodePanel.setCommand(command);
					}
				} else {
					String c = ""; //$NON-NLS-1$
					if (info.isAssign())
						c += info.getSymbol() + " <- "; //$NON-NLS-1$
					c += RflowUtil.getSentence(functionCodePanel.getCommand());
					functionCodePanel.setCommand(c);
				}
				lockCode2Options = false;
				updateUITab(info.getFunction());
			}

			/**
			 * The symbol is read only when assign is selected. The function and arguments are read
			 * only while the function field is enabled, so a disabled section yields an empty name
			 * and an empty argument list.
			 */
			private SentenceInfo getSentenceInfoFromOption() {
				String symbol = ""; //$NON-NLS-1$
				String function = ""; //$NON-NLS-1$
				ArgListMod argList = new ArgListMod();
				if (assignOption.assignButton.isSelected()) {
					symbol = assignOption.assignTarget.getText();
				}
				if (functionOption.functionText.isEnabled()) {
					function = functionOption.functionText.getText();
					argList = functionOption.table.getArgsList().list(false,
							false);
				}
				return new SentenceInfo(symbol, function, false, argList);
			}

			/**
			 * Enter moves focus to the next component instead of being handled by the field, which
			 * also fires the assignment field's focus-lost commit.
			 */
			private KeyListener keylistener = new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.isConsumed())
						return;

					Component c = (Component) e.getSource();
					switch (e.getKeyCode()) {

					case KeyEvent.VK_ENTER:
						c.transferFocus();
						e.consume();
						break;
					default:
						break;
					}
				}
			};

			/**
			 * Titled section holding the code editor and a message line that reports why the code
			 * could not be turned into options.
			 */
			private class FunctionCodePanel extends JPanel implements
					FocusListener {

				private JLabel msgLabel;
				private CodingTextPane textPane;

				FunctionCodePanel(SentenceNodeModel model) {
					setLayout(new BorderLayout());
					setBorder(new TitledBorder(
							Messages
									.getString("SentenceNodeModelController.code"))); //$NON-NLS-1$
					msgLabel = new JLabel(" "); //$NON-NLS-1$

					final JPanel borderPanel = new JPanel(new BorderLayout());
					textPane = new CodingTextPane();
					textPane.setText(model.getCommand());
					textPane.setParenthesisSupport(true);
					textPane.addFocusListener(this);
					// Enter moves focus to the OK button. Consuming the event keeps the text pane
					// from inserting a line break.
					textPane.addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							if (e.isConsumed())
								return;
							switch (e.getKeyCode()) {

							case KeyEvent.VK_ENTER:
								requestOkButtonFocus();
								e.consume();
								break;
							default:
								break;
							}
						}
					});
					// Each edit reparses the text. An empty document only clears the UI tab's
					// function and leaves the option controls unchanged.
					textPane.getDocument().addDocumentListener(
							new DocumentAdapter() {
								@Override
								public void documentUpdate(DocumentEvent e) {
									if (e.getDocument().getLength() == 0) {
										updateUITab(""); //$NON-NLS-1$
										return;
									}
									editFinished();
								}
							});
					// A gray line marks the editor while it has focus; white keeps the same border
					// width when it does not.
					final Border focusBorder = new LineBorder(Color.GRAY, 1);
					final Border noFocusBorder = new LineBorder(Color.WHITE, 1);
					borderPanel.setBorder(noFocusBorder);
					textPane.addFocusListener(new FocusListener() {
						public void focusGained(FocusEvent e) {
							borderPanel.setBorder(focusBorder);
						}

						public void focusLost(FocusEvent e) {
							borderPanel.setBorder(noFocusBorder);
						}
					});
					borderPanel.add(textPane);
					add(borderPanel);

					add(msgLabel, BorderLayout.NORTH);
				}

				/**
				 * Setting the text fires the document listener, so the text is reparsed. During
				 * option2Code, the lock stops code2Options from writing back.
				 */
				public void setCommand(String s) {
					textPane.setText(s);
				}

				public String getCommand() {
					return textPane.getRawText();
				}

				/**
				 * Empty text clears the function field and re-enables the function section. A null
				 * parse result or more than one sentence is reported as a syntax error or
				 * multi-line input, and the function section is disabled. A single non-function
				 * sentence still updates the assignment controls but disables the function
				 * section.
				 */
				public void editFinished() {
					String c = getCommand();
					if (c.equals("")) { //$NON-NLS-1$
						functionOption.functionText.setText(""); //$NON-NLS-1$
						setFunctionOptionEnable(true);
						return;
					}
					try {
						SentenceInfo[] infos = RCommand.parseToNodes(c);
						if (infos == null || infos.length > 1)
							throw new IncompatibleCommandException();
						SentenceInfo info = infos[0];
						code2Options(info);
						if (info.isFunction()) {
							msgLabel.setText(" "); //$NON-NLS-1$
							setFunctionOptionEnable(true);
						} else {
							msgLabel
									.setText(Messages
											.getString("SentenceNodeModelController.extract_function_failed")); //$NON-NLS-1$
							setFunctionOptionEnable(false);
						}
					} catch (IncompatibleCommandException e) {
						msgLabel
								.setText((Messages
										.getString("SentenceNodeModelController.syntax_error_or_multiline"))); //$NON-NLS-1$
						setFunctionOptionEnable(false);
					}
				}

				public void focusGained(FocusEvent e) {
				}

				/**
				 * Leaving the editor reparses the text even if it was not edited.
				 */
				public void focusLost(FocusEvent e) {
					editFinished();
				}
			}

			/**
			 * Radio pair that chooses between only evaluating the code and assigning it to a named
			 * symbol. The symbol field is enabled only while assign is selected.
			 */
			private class AssignOptionPanel extends JPanel {

				JRadioButton evalOnlyButton;
				JRadioButton assignButton;
				JTextField assignTarget;

				AssignOptionPanel(SentenceNodeModel model) {
					setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
					setBorder(new TitledBorder(
							Messages
									.getString("SentenceNodeModelController.assign_option"))); //$NON-NLS-1$

					evalOnlyButton = new JRadioButton(
							(Messages
									.getString("SentenceNodeModelController.eval_only")), !model.isAssign()); //$NON-NLS-1$
					assignButton = new JRadioButton(
							(Messages
									.getString("SentenceNodeModelController.assign")), model.isAssign()); //$NON-NLS-1$
					// Runs on both selection and deselection: it toggles the target field and
					// rebuilds the code each time.
					assignButton.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							assignTarget.setEnabled(assignButton.isSelected());
							option2Code();
						}
					});
					assignTarget = new RflowTextField();
					assignTarget.setFont(Prefs.CODE_FONT_12);
					assignTarget.setEnabled(assignButton.isSelected());
					assignTarget.setMaximumSize(HEIGHTLIMIT_LABEL_SIZE);
					assignTarget.addKeyListener(keylistener);
					// The symbol is committed to the code when the field loses focus, not on every
					// keystroke.
					assignTarget.addFocusListener(new FocusAdapter() {
						@Override
						public void focusLost(FocusEvent e) {
							option2Code();
						}
					});

					ButtonGroup group = new ButtonGroup();
					group.add(evalOnlyButton);
					group.add(assignButton);

					Box evalBox = Box.createHorizontalBox();
					evalBox.add(evalOnlyButton);
					evalBox.add(Box.createHorizontalGlue());

					Box symbolBox = Box.createHorizontalBox();
					symbolBox.add(assignButton);
					symbolBox.add(Box.createHorizontalStrut(30));
					symbolBox.add(assignTarget);

					add(evalBox);
					add(symbolBox);
				}
			}

			/**
			 * Titled section with the function name, buttons that send commands for it, and the
			 * argument table that feeds option2Code.
			 */
			private class FunctionOptionPanel extends JPanel {
				JTextField functionText;
				SupportControl control;
				ArgsTable table;

				protected FunctionOptionPanel(SentenceNodeModel model) {
					setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
					setBorder(new TitledBorder(
							(Messages
									.getString("SentenceNodeModelController.function")))); //$NON-NLS-1$

					functionText = new RflowTextField();
					functionText.setFont(Prefs.CODE_FONT_12);
					functionText.setMaximumSize(HEIGHTLIMIT_LABEL_SIZE);
					functionText.addFocusListener(new FocusAdapter() {
						@Override
						public void focusLost(FocusEvent e) {
							option2Code();
						}
					});
					// When control.isSupportPopup() is true, Enter is left to the SupportControl.
					// Otherwise Enter moves focus on and reloads the default argument rows.
					functionText.addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							if (control.isSupportPopup())
								return;
							if (e.isConsumed())
								return;
							Component c = (Component) e.getSource();
							switch (e.getKeyCode()) {
							case KeyEvent.VK_ENTER:
								c.transferFocus();
								argsComplete(functionText.getText());
								e.consume();
								break;
							default:
								break;
							}
						}
					});
					control = SupportedInputFactory
							.setFunctionSupport(functionText);
					control.setAutoSupport(true);
					control.addItemAcceptListener(new ItemAcceptListener() {
						public void itemAccepted(JTextComponent source,
								String accepted) {
							option2Code();
						}
					});
					// Each change to the function name points the table at the new function and
					// reloads its default arguments.
					functionText.getDocument().addDocumentListener(
							new DocumentAdapter() {
								public void documentUpdate(DocumentEvent e) {
									try {
										Document document = e.getDocument();
										String function = document.getText(0,
												document.getLength());
										table.setFunction(function);
										argsComplete(function);
									} catch (BadLocationException e1) {
										e1.printStackTrace();
									}
								}
							});
					// Sends the bare function name to the command receiver. The help button below
					// wraps the name, so "mean" sends "help(mean)".
					JButton sourceButton = new JButton(
							(Messages
									.getString("SentenceNodeModelController.src"))); //$NON-NLS-1$
					sourceButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							RCommand.getReceiver().passCommand(
									functionText.getText());
						}
					});
					JButton helpButton = new JButton(
							(Messages
									.getString("SentenceNodeModelController.help"))); //$NON-NLS-1$
					helpButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							RCommand.getReceiver().passCommand(
									"help(" + functionText.getText() + ")"); //$NON-NLS-1$//$NON-NLS-2$
						}
					});

					Box functionBox = Box.createHorizontalBox();
					functionBox.add(functionText);
					functionBox.add(sourceButton);
					functionBox.add(helpButton);

					table = new ArgsTable();
					// Finishing a cell edit rebuilds the code; cancelling an edit leaves the code
					// as it is.
					table.getTableCellEditor().addCellEditorListener(
							new CellEditorListener() {
								public void editingCanceled(ChangeEvent e) {
								}

								public void editingStopped(ChangeEvent e) {
									option2Code();
								}
							});
					// Only DELETE events from the table model rebuild the code through this
					// listener.
					table.getModel().addTableModelListener(
							new TableModelListener() {
								public void tableChanged(TableModelEvent e) {
									if (e.getType() == TableModelEvent.DELETE) {
										option2Code();
									}
								}
							});
					JScrollPane pane = new JScrollPane(table);
					pane.setPreferredSize(new Dimension(300, 200));
					add(functionBox);
					add(pane);
					// Points the table at the function text present once construction finishes.
					table.setFunction(functionText.getText());
				}

				/**
				 * Replaces the table's default-argument rows with new ArgEntry copies of the
				 * defaults for function. The lock is held so that these row changes do not rebuild
				 * the code.
				 */
				private void argsComplete(String function) {
					lockOption2Code = true;
					table.clearDefaultArgs();
					table.setDefaultList(function);
					for (ArgEntry entry : table.getDefaultList()) {
						table.addRow(new ArgEntry(entry.getParam(), entry
								.getValue()));
					}
					lockOption2Code = false;
				}
			}
		}
	}
}
