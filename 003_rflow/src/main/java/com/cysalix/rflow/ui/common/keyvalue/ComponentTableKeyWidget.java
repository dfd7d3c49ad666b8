/*
 * Shows a list-valued key as a vertical stack of panels, one per ValueMap entry, each holding a
 * widget built by WidgetFactory, next to a toolbar for adding, removing and moving entries.
 * ComponentTable listens to the key's ListModel and mirrors its adds, removes and moves on the
 * event thread. It keeps a DefaultListSelectionModel whose indices follow the child component
 * indices, and posts an undoable edit for each change, so undo and redo replay changes through the
 * model. Entry content loads lazily: up to ten entries in setModel, the rest as they scroll into
 * view, with unloaded panels sized from the most common loaded height. While the widget is
 * displayable, focus changes reported by the KeyboardFocusManager drive selection and the
 * selection colours.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.ComponentTableKey;
import com.cysalix.rflow.core.common.keyvalue.CompoundValueError;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.list.ListEvent;
import com.cysalix.rflow.core.common.list.ListEventHandler;
import com.cysalix.rflow.core.common.list.ListModel;
import com.cysalix.rflow.core.feature.search.ListSearchResult;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.DisplayableListener;
import com.cysalix.rflow.ui.common.component.SafeUndoManager;
import com.cysalix.rflow.ui.util.PlatformUtility;
import com.cysalix.rflow.ui.util.UIUtility;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.pushingpixels.substance.api.ColorSchemeAssociationKind;
import org.pushingpixels.substance.api.ComponentState;
import org.pushingpixels.substance.internal.utils.SubstanceColorSchemeUtilities;
import org.pushingpixels.substance.internal.utils.SubstanceColorUtilities;

public class ComponentTableKeyWidget extends LabeledWidget
		implements
			PropertyChangeListener
{
	/**
	 * Property name registered with the KeyboardFocusManager; propertyChange tests the same
	 * literal, so both must change together.
	 */
	private static final String FOCUS_OWNER = "focusOwner";
	private static final Logger LOGGER = Logger
			.getLogger(ComponentTableKeyWidget.class.getName());
	/**
	 * Created in loadContent and null before it, which is why updateImmediately, updateWidget,
	 * select, clearSelection and propertyChange all check it first.
	 */
	protected ComponentTable table;
	protected ComponentTableActions actions;
	/**
	 * Set while contentsMoved removes and re-adds a panel, so the focus events this causes do not
	 * change the selection; it is cleared on a later event-queue turn.
	 */
	private boolean lockFocusSelection;
	/**
	 * Receives every AddEdit, RemoveEdit and MoveEdit through undoableEditSupport; both are wired
	 * in loadContent.
	 */
	private UndoManager undoManager;
	private UndoableEditSupport undoableEditSupport;
	/**
	 * Placeholder height for entry panels whose content is not loaded yet, shared by all panels;
	 * starts at 30 and is replaced by the most common loaded height in
	 * loadVisibleEntryPanelContents.
	 */
	private int estimatedHeight = 30;

	public ComponentTableKeyWidget(ValueMap valueMap, WidgetNode widgetNode)
	{
		super(valueMap, widgetNode);
	}

	@Override
	public ComponentTableKey getKey()
	{
		return (ComponentTableKey) super.getKey();
	}

	/**
	 * Unchecked cast: the key's value must be a ListModel of ValueMap entries, or this throws
	 * ClassCastException.
	 */
	protected ListModel<ValueMap> getListModel()
	{
		return (ListModel<ValueMap>) getKeyValue();
	}

	protected UndoableEditSupport getUndoableEditSupport()
	{
		return undoableEditSupport;
	}

	@Override
	protected void loadContent()
	{
		// The undo wiring is created before the table because the table's list event handlers post
		// edits to undoableEditSupport.
		undoManager = new SafeUndoManager();
		undoableEditSupport = new UndoableEditSupport();
		undoableEditSupport.addUndoableEditListener(undoManager);

		setLayout(new BorderLayout());
		table = new ComponentTable();
		JScrollPane sp = new JScrollPane(table);
		sp.setBorder(null);
		// Viewport scrolls and resizes reach table.stateChanged, which loads the content of panels
		// that have just become visible.
		sp.getViewport().addChangeListener(table);
		// Must follow the table's creation, because the ComponentTableActions constructor calls
		// updateState, which reads the table's selection.
		actions = createActions();

		JToolBar toolBar = new JToolBar(SwingConstants.VERTICAL);
		toolBar.setFloatable(false);
		configureToolBar(toolBar);

		add(toolBar, BorderLayout.WEST);
		add(sp, BorderLayout.CENTER);

		actions.installActions((JComponent) this, false,
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		actions.installActions((JComponent) table, false,
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		updateWidgetValue();
	}

	public ComponentTable getTable()
	{
		return table;
	}

	protected ComponentTableActions createActions()
	{
		return new ComponentTableActions();
	}

	/**
	 * Each button looks up its action by class, so any override must only ask for actions that
	 * createActions registered.
	 */
	protected void configureToolBar(JToolBar toolBar)
	{
		toolBar.add(createButton(ComponentTableActions.Add.class));
		toolBar.add(createButton(ComponentTableActions.Remove.class));
		toolBar.add(createButton(ComponentTableActions.Up.class));
		toolBar.add(createButton(ComponentTableActions.Down.class));
	}

	/**
	 * The button shows only the icon and uses the action name as its tooltip; it is not focusable,
	 * so clicking it leaves keyboard focus, and so the table's focus owner, where it was.
	 */
	protected JButton createButton(Object id)
	{
		Action action = actions.get(id);
		JButton button = new JButton(action);
		button.setHideActionText(true);
		button.setToolTipText((String) action.getValue(Action.NAME));
		button.setFocusable(false);
		return button;
	}

	/**
	 * Besides the label, it pushes pending updates into the widget of each entry panel that has
	 * loaded content.
	 */
	@Override
	public void updateImmediately()
	{
		super.updateImmediately();
		if (table != null)
		{
			table.updateImmediately();
		}
	}

	@Override
	public void updateWidget()
	{
		if (table != null)
		{
			// Identity check: all panels are rebuilt only when the key holds a different model
			// object; changes inside the same model arrive as list events instead.
			if (table.getModel() != getKeyValue())
			{
				table.setModel(getListModel());
			}
		}
	}

	@Override
	protected Object getValue()
	{
		// This widget never reads back a single value; edits go straight to the list model.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void viewDidBecomeDisplayable()
	{
		super.viewDidBecomeDisplayable();
		// Registered only while displayable and removed again in viewDidBecomeUndisplayable, so
		// the global focus manager holds no reference to a widget outside the hierarchy.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addPropertyChangeListener(FOCUS_OWNER, this);
		updateWidget();
	}

	@Override
	protected void viewDidBecomeUndisplayable()
	{
		super.viewDidBecomeUndisplayable();
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.removePropertyChangeListener(FOCUS_OWNER, this);
		if (table != null)
		{
			// After unloading, table.getModel() is null, so the updateWidget call in
			// viewDidBecomeDisplayable rebuilds all panels when the widget is shown again.
			table.unloadModel();
		}
	}

	@Override
	public void select(SearchResult result)
	{
		// Only list results carry an entry index; any other result type is ignored.
		if (result instanceof ListSearchResult && table != null)
		{
			table.select((ListSearchResult) result);
		}
	}

	@Override
	public void clearSelection()
	{
		if (table != null)
		{
			// Clears both the table's row selection and any selection inside each entry's content
			// widget.
			table.clearWholeSelection();
		}
	}

	/**
	 * Walks from the new focus owner up through its parents. The first entry panel found becomes
	 * the table's focus owner, and it is selected when focus is inside it rather than on the panel
	 * itself. Reaching the table first makes the table the focus owner. Focus outside the table,
	 * or a null new value, sets the focus owner to null, which switches selected panels to the
	 * no-focus colour.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (lockFocusSelection)
		{
			return;
		}

		if ("focusOwner".equals(evt.getPropertyName()))
		{
			if (table == null)
			{
				return;
			}
			if (evt.getNewValue() instanceof Component)
			{
				Component focusOwner = (Component) evt.getNewValue();
				Component comp = focusOwner;
				while (comp != null)
				{
					if (comp instanceof ComponentEntryPanel)
					{
						// A panel taking focus itself does not reset the selection; mousePressed
						// focuses the panel after a Shift- or menu-key click, and reselecting here
						// would collapse that multi-selection.
						if (comp != focusOwner)
						{
							table.setSelectedComponent(
									(ComponentEntryPanel) comp);
						}
						table.setFocusOwner(comp);
						return;
					}
					else if (comp instanceof ComponentTable)
					{
						table.setFocusOwner(comp);
						return;
					}
					comp = comp.getParent();
				}
			}
			table.setFocusOwner(null);
		}
	}

	/**
	 * One row of the table. It holds the entry, its lazily created content widget, the selected
	 * and preview flags used in painting, and the entry's current validation error.
	 */
	private class ComponentEntryPanel extends JPanel
			implements
				ValueChangeEventHandler
	{
		private ValueMap entry;
		private Component content;
		private boolean selected;
		private boolean preview;
		private ValueError error;

		public ComponentEntryPanel(ValueMap entry)
		{
			this.entry = entry;
			setFocusable(true);
			setLayout(new BorderLayout());
			// The 20-pixel left inset keeps the content clear of the top-left corner, where the
			// 8-pixel error triangle is painted and the 15-by-15 tooltip zone is tested.
			setBorder(new EmptyBorder(4, 20, 4, 10));
			// With traversal keys disabled, Tab and Shift+Tab reach the panel as key events
			// instead of moving focus, so the Tab bindings from createInputMap can act on them.
			setFocusTraversalKeysEnabled(false);
			// Value-change and tooltip registration exist only while the panel is displayable; see
			// DisplayableHandler.
			addHierarchyListener(new DisplayableHandler());
			// The error is computed here once, then recomputed on each value change of the entry.
			refershError();
		}

		public boolean isContentLoaded()
		{
			return content != null;
		}

		/**
		 * Idempotent: the content is created at most once. Making it non-opaque lets the panel's
		 * selection background show through.
		 */
		public void loadContent()
		{
			if (content == null)
			{
				content = WidgetFactory.getInstance().create(entry);
				if (content instanceof JComponent)
				{
					((JComponent) content).setOpaque(false);
				}
				add(content, BorderLayout.CENTER);
			}
		}

		public Component getContent()
		{
			if (!isContentLoaded())
			{
				loadContent();
			}
			return content;
		}

		public void setSelected(boolean selected)
		{
			// Repaints only on a real change, since valueChanged sets the flag on every panel
			// after each selection change.
			if (this.selected != selected)
			{
				this.selected = selected;
				repaint();
			}
		}

		public void setPreview(boolean preview)
		{
			this.preview = preview;
			// Preview panels are not opaque, so the half-alpha paint lets the rows behind them
			// show through.
			setOpaque(!preview);
		}

		public void updateImmediately()
		{
			if (content instanceof Widget)
			{
				((Widget) content).updateImmediately();
			}
		}

		/**
		 * Loads content on demand. A Widget handles editing itself; any other component only gets
		 * focus.
		 */
		private void startEditing()
		{
			if (content == null)
			{
				loadContent();
			}

			if (content instanceof Widget)
			{
				((Widget) content).startEditing();
			}
			else
			{
				content.requestFocusInWindow();
			}
		}

		public void clearSelection()
		{
			if (content == null)
			{
				return;
			}
			// Unloaded content has no inner selection to clear, and non-Widget content is left
			// alone.
			if (content instanceof Widget)
			{
				((Widget) content).clearSelection();
			}
		}

		private void refershError()
		{
			// When convert yields null, no marker is painted and no tooltip is shown.
			error = CompoundValueError
					.convert(entry.getValidationContext().getError(null));
		}

		@Override
		public Dimension getMinimumSize()
		{
			// Before content loads, the panel reports 100 by estimatedHeight, so the scroll extent
			// is roughly right without building every widget.
			if (content == null)
			{
				return new Dimension(100, estimatedHeight);
			}
			return super.getMinimumSize();
		}

		@Override
		public Dimension getPreferredSize()
		{
			if (content == null)
			{
				return new Dimension(100, estimatedHeight);
			}
			return super.getPreferredSize();
		}

		/**
		 * Selected panels use one of three shades: the lighter editing shade when this panel is
		 * the table's focus owner but focus is inside its content, the plain selected shade when
		 * focus is elsewhere in the table, and the grey-tinted shade when no table component has
		 * focus.
		 */
		@Override
		public Color getBackground()
		{
			if (selected)
			{
				if (table.getFocusOwner() != null)
				{
					return table.getFocusOwner() == this && !hasFocus()
							? table.selectedBackgroundEditing
							: table.selectedBackground;
				}
				else
				{
					return table.selectedBackgroundNoFocus;
				}
			}
			else
			{
				return super.getBackground();
			}
		}

		@Override
		public void paint(Graphics g)
		{
			if (preview)
			{
				// Paints through a copy of the Graphics so the half-alpha composite does not leak
				// to the caller; the copy is disposed afterwards.
				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setComposite(
						AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
								0.5f));
				super.paint(g2d);
				g2d.dispose();
			}
			else
			{
				super.paint(g);

				// Preview panels never show an error marker.
				if (error != null)
				{
					// Error marker triangle in the top-left corner
					Graphics2D g2d = (Graphics2D) g.create();
					g2d.setComposite(AlphaComposite
							.getInstance(AlphaComposite.SRC_ATOP, 0.7f));
					int x = 1;
					int y = 1;
					int size = 8;

					g2d.setPaint(WidgetConstants.getErrorColor(error));

					// Vertices (1,1), (9,1) and (1,9): a right triangle filling the corner.
					g2d.fillPolygon(new int[]{x, x + size, x},
							new int[]{y, y, y + size}, 3);
					g2d.dispose();
				}
			}
		}

		@Override
		public String getToolTipText(MouseEvent event)
		{
			if (error != null)
			{
				// The hover zone is 15 by 15 pixels, larger than the triangle; elsewhere no
				// tooltip is returned.
				if (event.getX() < 15 && event.getY() < 15)
				{
					return UIUtility
							.convertToHTML(error.getMessage(false, false));
				}
			}
			return null;
		}

		@Override
		public void valueChanged(ValueChangeEvent event)
		{
			refershError();
		}

		/**
		 * Each add in didBecomeDisplayable is paired with a remove in didBecomeUndisplayable, so
		 * the entry and the ToolTipManager hold no reference to a panel that has left the
		 * hierarchy.
		 */
		private class DisplayableHandler extends DisplayableListener
		{
			@Override
			protected void didBecomeDisplayable(HierarchyEvent event)
			{
				entry.addEventHandler(ComponentEntryPanel.this);
				ToolTipManager.sharedInstance()
						.registerComponent(ComponentEntryPanel.this);
			}

			@Override
			protected void didBecomeUndisplayable(HierarchyEvent event)
			{
				entry.removeEventHandler(ComponentEntryPanel.this);
				ToolTipManager.sharedInstance()
						.unregisterComponent(ComponentEntryPanel.this);
			}
		}
	}

	/**
	 * Panel list kept in step with the ListModel. Apart from a trailing preview panel, child
	 * component i shows model entry i, and selection index i refers to the same child.
	 */
	protected class ComponentTable extends JPanel
			implements
				Scrollable,
				ListEventHandler,
				MouseListener,
				ComponentListener,
				ListSelectionListener,
				ChangeListener
	{
		private ListModel<ValueMap> model;
		private ValueMap previewEntry;
		private ComponentEntryPanel previewPanel;
		private Component focusOwner;
		private DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
		private Color selectedBackground;
		private Color selectedBackgroundEditing;
		private Color selectedBackgroundNoFocus;

		public ComponentTable()
		{
			// Vertical flow with fill width and no gaps or insets: entry panels stack directly
			// under each other at full width.
			super(new MigLayout(new LC().fillX().flowY().gridGap("0", "0")
					.insets("0"), new AC().fill()));

			// Entry panels are left out of focus traversal inside the table; they still get focus
			// through clicks and requestFocusInWindow.
			this.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy()
			{
				@Override
				protected boolean accept(Component aComponent)
				{
					return super.accept(aComponent)
							&& !(aComponent instanceof ComponentEntryPanel);
				}
			});
			this.setFocusTraversalPolicyProvider(true);

			// Colours come from the Substance highlight scheme of a throwaway JList. The editing
			// shade is 0.4 lighter, and the no-focus shade is interpolated from it toward light
			// grey at 0.2.
			selectedBackground = SubstanceColorUtilities
					.getTopShineColor(SubstanceColorSchemeUtilities
							.getColorScheme(new JList(),
									ColorSchemeAssociationKind.HIGHLIGHT,
									ComponentState.SELECTED));
			selectedBackgroundEditing = SubstanceColorUtilities
					.getLighterColor(selectedBackground, 0.4);
			selectedBackgroundNoFocus = SubstanceColorUtilities
					.getInterpolatedColor(selectedBackgroundEditing,
							new Color(230, 230, 230), 0.2);
			selectionModel.addListSelectionListener(this);
			setFocusable(true);
			addMouseListener(this);
		}

		public ListModel<ValueMap> getModel()
		{
			return model;
		}

		/**
		 * Drops the old model's panels and handler, then builds one panel per entry and loads
		 * content only for the first ten. For 25 entries it makes 25 panels, 10 loaded and 15
		 * placeholders. The handler is added after the build, so the initial panels raise no list
		 * events. The model must not be null.
		 */
		public void setModel(ListModel<ValueMap> model)
		{
			unloadModel();

			this.model = model;
			if (model.getSize() > 0)
			{
				int[] range = new int[model.getSize()];
				for (int i = 0; i < range.length; i++)
				{
					range[i] = i;
				}
				addContents(range);

				final int count = Math.min(10, getComponentCount());
				for (int i = 0; i < count; i++)
				{
					getEntryPanel(i).loadContent();
				}
			}
			// From here on, list changes reach contentsAdded, contentsRemoved, contentsChanged and
			// contentsMoved.
			model.addEventHandler(this);
			revalidate();
			repaint();
		}

		public void unloadModel()
		{
			if (model != null)
			{
				model.removeEventHandler(this);
			}
			// removeAll also drops any preview panel, and clearing the selection keeps no index
			// pointing at a removed child.
			removeAll();
			selectionModel.clearSelection();
			model = null;
		}

		/**
		 * Shows a translucent preview of the entry under the pointer in the Add menu, appended
		 * after all real panels. It is never added to the selection model, so the real indices
		 * stay aligned. Passing null or another entry removes the current preview first; passing
		 * the same entry does nothing.
		 */
		public void setPreviewEntry(ValueMap entry)
		{
			if (previewEntry != entry)
			{
				if (previewPanel != null)
				{
					remove(previewPanel);
					previewPanel = null;
				}
				previewEntry = entry;
				if (previewEntry != null)
				{
					previewPanel = addContent(previewEntry,
							getComponentCount(), true);
					previewPanel.setPreview(true);
					previewPanel.loadContent();
				}
				revalidate();
				repaint();
			}
		}

		/**
		 * Linear scan by identity; returns -1 when the panel is no longer a child, for example
		 * after removal.
		 */
		public int getComponentIndex(ComponentEntryPanel panel)
		{
			int index = -1;
			for (int i = 0; i < getComponentCount(); i++)
			{
				if (getComponent(i) == panel)
				{
					index = i;
					break;
				}
			}
			return index;
		}

		public void setSelectedComponent(ComponentEntryPanel panel)
		{
			int index = getComponentIndex(panel);
			if (index >= 0)
			{
				setSelectedIndex(index);
			}
		}

		public void toggleSelectedComponent(ComponentEntryPanel panel)
		{
			int index = getComponentIndex(panel);
			if (index >= 0)
			{
				if (selectionModel.isSelectedIndex(index))
				{
					removeSelectedIndex(index);
				}
				else
				{
					addSelectedIndex(index);
				}
			}
		}

		public void clearSelection()
		{
			selectionModel.clearSelection();
		}

		/**
		 * Also clears selection inside each entry's content; loaded or not, each panel is asked.
		 */
		public void clearWholeSelection()
		{
			selectionModel.clearSelection();
			for (int i = 0; i < getComponentCount(); i++)
			{
				getEntryPanel(i).clearSelection();
			}
		}

		public void selectAll()
		{
			// With no entries the interval is (0, -1), and DefaultListSelectionModel ignores any
			// interval containing -1.
			selectionModel.addSelectionInterval(0, getComponentCount() - 1);
		}

		public void setSelectedIndex(int index)
		{
			selectionModel.setSelectionInterval(index, index);
		}

		public void setSelectedIndices(int[] selections)
		{
			// Marking the change as adjusting means valueChanged skips the intermediate events and
			// updates the panels once, when adjusting ends.
			selectionModel.setValueIsAdjusting(true);
			selectionModel.clearSelection();
			int[][] intervals = ListModel.getIntervals(selections);
			for (int i = 0; i < intervals.length; i++)
			{
				int[] interval = intervals[i];
				selectionModel.addSelectionInterval(interval[0], interval[1]);
			}
			selectionModel.setValueIsAdjusting(false);
		}

		public void addSelectedIndex(int index)
		{
			selectionModel.addSelectionInterval(index, index);
		}

		public void removeSelectedIndex(int index)
		{
			selectionModel.removeSelectionInterval(index, index);
		}

		/**
		 * Scans only between the minimum and maximum selected index and returns the hits in
		 * ascending order, which Up and Down rely on. For a selection of {2, 3, 6}, tmp has 5
		 * slots, n ends at 3, and the result is [2, 3, 6].
		 */
		public int[] getSelections()
		{
			int min = selectionModel.getMinSelectionIndex();
			int max = selectionModel.getMaxSelectionIndex();
			if (min >= 0 && max >= 0)
			{
				int[] tmp = new int[1 + (max - min)];
				int n = 0;
				for (int i = min; i <= max; i++)
				{
					if (selectionModel.isSelectedIndex(i))
					{
						tmp[n++] = i;
					}
				}

				int[] selections = new int[n];
				System.arraycopy(tmp, 0, selections, 0, n);
				return selections;
			}
			else
			{
				return new int[0];
			}
		}

		public boolean isSelectionEmpty()
		{
			return selectionModel.isSelectionEmpty();
		}

		/**
		 * With an empty selection this selects the first entry; otherwise it selects one step from
		 * the lead. With 5 entries and lead 4, moving next clamps 5 back to 4.
		 */
		public void moveSelection(boolean next)
		{
			if (isSelectionEmpty())
			{
				if (getComponentCount() > 0)
				{
					setSelectedIndex(0);
				}
			}
			else
			{
				setSelectedIndex(nextIndex(next));
			}
		}

		/**
		 * Keeps the anchor and moves the lead. With anchor 1 and lead 2, extending next selects 1
		 * to 3.
		 */
		public void extendSelection(boolean next)
		{
			if (isSelectionEmpty())
			{
				if (getComponentCount() > 0)
				{
					setSelectedIndex(0);
				}
			}
			else
			{
				selectionModel.setSelectionInterval(
						selectionModel.getAnchorSelectionIndex(),
						nextIndex(next));
			}
		}

		private int nextIndex(boolean next)
		{
			int index = selectionModel.getLeadSelectionIndex();
			if (next)
			{
				index++;
			}
			else
			{
				index--;
			}
			// Clamps to 0 through count - 1, so stepping past either end stays on the end entry.
			return Math.max(0, Math.min(getComponentCount() - 1, index));
		}

		public void startEditing()
		{
			if (isSelectionEmpty())
			{
				return;
			}
			// Editing always targets the lead, the most recently selected index, even in a
			// multi-selection.
			getEntryPanel(selectionModel.getLeadSelectionIndex())
					.startEditing();
		}

		public void updateImmediately()
		{
			for (int i = 0; i < getComponentCount(); i++)
			{
				getEntryPanel(i).updateImmediately();
			}
		}

		public void setFocusOwner(Component focusOwner)
		{
			if (this.focusOwner != focusOwner)
			{
				// A repaint is needed because the selected background depends on which component
				// owns focus.
				this.focusOwner = focusOwner;
				repaint();
			}
		}

		public Component getFocusOwner()
		{
			return focusOwner;
		}

		public ComponentEntryPanel getEntryPanel(int index)
		{
			return (ComponentEntryPanel) getComponent(index);
		}

		public void scrollTo(int index)
		{
			// Panel bounds are in table coordinates, which is what scrollRectToVisible on the
			// table expects.
			scrollRectToVisible(getEntryPanel(index).getBounds());
		}

		public void select(ListSearchResult result)
		{
			final int index = result.getIndex();
			// Indices outside the current panels are ignored.
			if (index < 0 || index >= getComponentCount())
			{
				return;
			}

			// getContent loads an unloaded entry first, so search results inside unseen entries
			// can still be selected.
			Component entry = getEntryPanel(index).getContent();

			if (!(entry instanceof Widget))
			{
				return;
			}

			((Widget) entry).select(result.getResult());

			scrollTo(index);
		}

		/**
		 * Loads each unloaded panel whose top or bottom edge falls inside the visible range,
		 * skipping zero-height panels that are not laid out yet. It also collects the heights of
		 * panels that were already loaded, for the placeholder estimate. Panels loaded in this
		 * pass are not counted until the next call.
		 */
		public void loadVisibleEntryPanelContents()
		{
			Rectangle visibleRect = getVisibleRect();
			int visibleTop = visibleRect.y;
			int visibleBottom = visibleRect.y + visibleRect.height;
			int count = getComponentCount();

			HashMultiset<Integer> mainHeightSet = HashMultiset.create();
			for (int i = 0; i < count; i++)
			{
				ComponentEntryPanel panel = getEntryPanel(i);
				if (panel.isContentLoaded())
				{
					mainHeightSet.add(panel.getHeight());
				}
				else
				{
					Rectangle compRect = panel.getBounds();
					if (compRect.height == 0)
					{
						continue;
					}
					int compTop = compRect.y;
					int compBottom = compRect.y + compRect.height;
					if ((compTop >= visibleTop && compTop <= visibleBottom)
							|| (compBottom >= visibleTop
									&& compBottom <= visibleBottom))
					{
						panel.loadContent();
					}
				}
			}

			// The estimate changes only while some but not all panels are loaded. Loaded heights
			// 40, 40 and 60 make 40 the new estimatedHeight.
			if (mainHeightSet.size() > 0 && mainHeightSet.size() < count)
			{
				// Use the most common loaded height as the placeholder height
				Multiset<Integer> sortedSet = Multisets
						.copyHighestCountFirst(mainHeightSet);
				int mainHeight = sortedSet.iterator().next();

				estimatedHeight = mainHeight;
			}

		}

		@Override
		public Dimension getPreferredSize()
		{
			// The layout's minimum size sets the scrollable extent.
			return getMinimumSize();
		}

		@Override
		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect,
				int orientation, int direction)
		{
			// Fixed 50-pixel step per scroll unit, in either direction.
			return 50;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect,
				int orientation, int direction)
		{
			// A block scroll moves one full viewport height, or width when horizontal.
			return (orientation == SwingConstants.VERTICAL)
					? visibleRect.height
					: visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth()
		{
			// Stretches to the viewport while the content is narrower, and scrolls once it is
			// wider. The parent, the viewport, must exist.
			return this.getMinimumSize().width < this.getParent().getWidth();
		}

		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			return this.getMinimumSize().height < this.getParent().getHeight();
		}

		/**
		 * The table handles presses on every panel through the shared mouse listener. Only preview
		 * panels get the component listener, which scrolls them into view once they have a size.
		 * An index at or past the end appends.
		 */
		private ComponentEntryPanel addContent(ValueMap entry, int index,
				boolean isPreview)
		{
			final ComponentEntryPanel panel = new ComponentEntryPanel(entry);

			panel.addMouseListener(this);
			if (isPreview)
			{
				panel.addComponentListener(this);
			}

			if (index >= getComponentCount())
			{
				add(panel);
			}
			else
			{
				add(panel, index);
			}
			return panel;
		}

		/**
		 * Inserts a panel at each given model index in array order, so ascending indices land at
		 * their final positions: adding [1, 2] to [A, B] gives A, new1, new2, B. The selection
		 * model then shifts existing selections past the inserted runs, with all events batched as
		 * one adjustment.
		 */
		private void addContents(int[] indics)
		{
			for (int index : indics)
			{
				addContent(model.get(index), index, false);
			}

			selectionModel.setValueIsAdjusting(true);
			for (int[] interval : ListModel.getIntervals(indics))
			{
				selectionModel.insertIndexInterval(interval[0],
						interval[1] - interval[0], true);
			}
			selectionModel.setValueIsAdjusting(false);
		}

		private void removeContents(int[] indices)
		{
			// Removes from the highest index down so the lower indices still point at the intended
			// panels: [1, 3] removes 3, then 1.
			for (int i = indices.length - 1; i >= 0; i--)
			{
				remove(indices[i]);
			}

			selectionModel.setValueIsAdjusting(true);
			for (int[] interval : ListModel.getIntervals(indices))
			{
				selectionModel.removeIndexInterval(interval[0], interval[1]);
			}
			selectionModel.setValueIsAdjusting(false);

			revalidate();
			repaint();
		}

		@Override
		public void contentsAdded(final ListEvent e)
		{
			// Queued through UIUtility.invokeLater, so the panels change on the UI side even if
			// the model fires from elsewhere.
			UIUtility.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					int[] indices = e.getIndices();
					addContents(indices);
					revalidate();
					repaint();
					// Records the indices and the event's getRemoved() items so AddEdit can remove
					// them on undo and add the same items back on redo.
					undoableEditSupport.postEdit(new AddEdit(indices, e
							.getRemoved()));
					// Deferred one more turn so the new panels have bounds before visible content
					// is loaded and the view scrolls to the last added index.
					SwingUtilities.invokeLater(() ->
					{
						loadVisibleEntryPanelContents();
						scrollTo(indices[indices.length - 1]);
					});
				}
			});
		}

		@Override
		public void contentsRemoved(final ListEvent e)
		{
			UIUtility.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					removeContents(e.getIndices());
					undoableEditSupport.postEdit(new RemoveEdit(e.getIndices(),
							e.getRemoved()));

					if (getComponentCount() == 0)
					{
						// With no entries left, the table itself takes focus.
						requestFocusInWindow();
					}
				}
			});
		}

		@Override
		public void contentsChanged(ListEvent e)
		{
			// Panels stay as they are; changed values are shown by their own widgets, so only a
			// repaint is needed.
			repaint();
		}

		@Override
		public void contentsMoved(final ListEvent e)
		{
			UIUtility.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// For a move event, indices[0] is the source and indices[1] the destination.
					int[] indices = e.getIndices();
					int from = indices[0];
					int to = indices[1];
					ComponentTableKeyWidget.this.lockFocusSelection = true;

					// The same panel instance is moved, so its loaded content and widget state
					// survive the move.
					ComponentEntryPanel edittingEntryPanel = getEntryPanel(
							from);
					remove(from);
					add(edittingEntryPanel, to);
					setSelectedComponent(edittingEntryPanel);
					edittingEntryPanel.requestFocusInWindow();

					revalidate();
					repaint();

					undoableEditSupport.postEdit(new MoveEdit(from, to));
					// The focus lock is released on a later event-queue turn, not here.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							ComponentTableKeyWidget.this.lockFocusSelection = false;
						}
					});
				}
			});
		}

		@Override
		public void mouseClicked(MouseEvent event)
		{

		}

		/**
		 * A press on the table's background focuses the table. A press on a panel edits the
		 * selection: with the menu key it toggles the panel, with Shift it selects from the anchor
		 * to the panel (anchor 2, click 5 gives 2 to 5), and with no modifier it selects only that
		 * panel. The panel then takes focus.
		 */
		@Override
		public void mousePressed(MouseEvent event)
		{
			if (event.getSource() == this)
			{
				requestFocusInWindow();
			}
			else
			{
				ComponentEntryPanel panel = (ComponentEntryPanel) event
						.getSource();

				if (UIUtility.isMenuKeyDown(event))
				{
					toggleSelectedComponent(panel);
				}
				else if (event.isShiftDown())
				{
					int index = getComponentIndex(panel);
					if (index >= 0)
					{
						int anchorIndex = selectionModel
								.getAnchorSelectionIndex();
						// Shift-clicking the anchor itself, or with no anchor, leaves the
						// selection unchanged.
						if (index != anchorIndex && anchorIndex >= 0)
						{
							selectionModel.setSelectionInterval(anchorIndex,
									index);
						}
					}
				}
				else
				{
					setSelectedComponent(panel);
				}
				panel.requestFocusInWindow();

			}
		}

		@Override
		public void mouseReleased(MouseEvent event)
		{

		}

		@Override
		public void mouseEntered(MouseEvent e)
		{

		}

		@Override
		public void mouseExited(MouseEvent e)
		{

		}

		@Override
		public void componentResized(ComponentEvent event)
		{
			// Only preview panels carry this listener. The first time one has a height, the table
			// scrolls to its bottom edge and the listener removes itself.
			Component component = (Component) event.getSource();
			// Scroll to the bottom once the preview panel has been laid out
			if (component.getSize().height > 0)
			{
				scrollRectToVisible(new Rectangle(0, getHeight(), 0, 0));
				component.removeComponentListener(this);
			}
		}

		@Override
		public void componentMoved(ComponentEvent e)
		{

		}

		@Override
		public void componentShown(ComponentEvent e)
		{

		}

		@Override
		public void componentHidden(ComponentEvent e)
		{

		}

		/**
		 * Skips adjusting events, then syncs every panel's selected flag and the actions' enabled
		 * state once the change is final.
		 */
		@Override
		public void valueChanged(ListSelectionEvent event)
		{
			if (event.getValueIsAdjusting())
			{
				return;
			}

			for (int i = 0; i < getComponentCount(); i++)
			{
				getEntryPanel(i).setSelected(selectionModel.isSelectedIndex(i));
			}

			actions.updateState();
		}

		/**
		 * Fired by the viewport on scroll and resize.
		 */
		@Override
		public void stateChanged(ChangeEvent event)
		{
			loadVisibleEntryPanelContents();
		}
	}

	/**
	 * Registers every table action; they are looked up by class, as in get(Remove.class) and
	 * createButton. The constructor calls updateState, so the table must already exist.
	 */
	protected class ComponentTableActions extends Actions
	{
		public ComponentTableActions()
		{
			put(new Add());
			put(new Remove());
			put(new Up());
			put(new Down());
			put(new SelectNext());
			put(new SelectPrevious());
			put(new ExtendSelectNext());
			put(new ExtendSelectPrevious());
			put(new StartEditing());
			put(new SelectAll());
			put(new Undo());
			put(new Redo());
			updateState();
		}

		@Override
		public InputMap createInputMap()
		{
			// Adds Tab and Shift+Tab for moving the selection, and Enter for editing, to whatever
			// the base map provides; F2 also starts editing through its accelerator.
			InputMap map = super.createInputMap();
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
					SelectNext.class);
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
					InputEvent.SHIFT_DOWN_MASK), SelectPrevious.class);
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
					StartEditing.class);
			return map;
		}

		protected void updateState()
		{
			// Only Remove depends on the selection; Up and Down check their own limits when run.
			boolean selectionEmpty = table.isSelectionEmpty();
			get(Remove.class).setEnabled(!selectionEmpty);
		}

		/**
		 * Opens a popup listing one operation per entry of the column key's class map. Hovering an
		 * item previews its entry in the table; leaving the item or closing the menu clears the
		 * preview.
		 */
		public class Add extends AbstractAction
				implements
					MouseListener,
					MouseMotionListener,
					PopupMenuListener
		{
			public Add()
			{
				putValue(Action.NAME, Messages.getString("Action.add"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/add.png"));
			}

			public void actionPerformed(ActionEvent e)
			{
				Map<?, ?> classMap = getKey().getColumnKey().getClassMap();

				JPopupMenu menu = new JPopupMenu();
				menu.addPopupMenuListener(this);
				for (Map.Entry<?, ?> entry : classMap.entrySet())
				{
					// Each map value is taken as a qualified operation name.
					String qualifiedName = (String) entry.getValue();
					try
					{
						// Each menu item gets a fresh instance, and the same object is both
						// previewed and added. A name that fails to instantiate is logged and left
						// out of the menu.
						Operation buf = OpManager.getInstance()
								.getInstance(qualifiedName);
						JMenuItem menuItem = menu
								.add(new AddAction(buf));
						menuItem.addMouseListener(this);
						menuItem.addMouseMotionListener(this);
					}
					catch (Exception ex)
					{
						LOGGER.log(Level.SEVERE,
								"Failed to create a instance of "
										+ qualifiedName,
								ex);
					}
				}

				// The menu opens just below the source component; with a non-component source,
				// nothing is shown.
				if (e.getSource() instanceof Component)
				{
					Component comp = (Component) e.getSource();
					menu.show(comp, 0, comp.getHeight());
				}
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				table.setPreviewEntry(null);
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				// Called on every pointer move, but setPreviewEntry ignores the entry already
				// shown, so the preview is not rebuilt each time.
				AddAction action = (AddAction) ((JMenuItem) e.getSource())
						.getAction();
				table.setPreviewEntry(action.valueMap);
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{

			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				table.setPreviewEntry(null);
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{

			}
		}

		public class Remove extends AbstractAction
		{
			public Remove()
			{
				putValue(Action.NAME,
						Messages.getString("Action.delete"));
				putValue(Action.SMALL_ICON, Icons.getIcon("16/delete.png"));
				putValue(Action.ACCELERATOR_KEY,
						PlatformUtility.getDeleteKeyStroke());
			}

			/**
			 * Removes all selected entries, then selects the entry now at the first removed
			 * position, or the last one if that position is past the end.
			 */
			public void actionPerformed(ActionEvent e)
			{
				if (table.isSelectionEmpty())
				{
					return;
				}
				table.requestFocusInWindow();
				int[] selections = table.getSelections();
				getListModel().remove(selections);

				// Select and focus on a new item if any
				int newIndex = selections[0];
				// The clamp uses the table's current panel count. If the table already holds 3
				// panels and the removed selection started at 3, the new index becomes 2.
				if (newIndex >= table.getComponentCount())
				{
					newIndex = table.getComponentCount() - 1;
				}

				if (newIndex >= 0)
				{
					final int targetIndex = newIndex;
					table.setSelectedIndex(targetIndex);
					// The focus request waits for a later event-queue turn.
					SwingUtilities.invokeLater(() ->
					{
						table.getEntryPanel(targetIndex).requestFocusInWindow();
					});
				}
			}
		}

		public class Up extends AbstractAction
		{
			public Up()
			{
				putValue(Action.NAME, Messages.getString("Action.up"));
				putValue(Action.SMALL_ICON,
						Icons.getIcon("16/bullet_arrow_up.png"));
			}

			/**
			 * Moves each selected entry up by one, starting with the lowest index, so a block
			 * keeps its shape: [2, 3] moves 2 to 1, then 3 to 2, and the selection becomes [1, 2].
			 */
			public void actionPerformed(ActionEvent e)
			{
				int[] selections = table.getSelections().clone();
				// Because the selections are ascending, checking the first one covers the whole
				// set.
				if (selections.length == 0 || selections[0] == 0)
				{
					// The 0th item itself can not be moved
					return;
				}

				table.clearSelection();
				for (int i = 0; i < selections.length; i++)
				{
					int selection = selections[i];
					getListModel().move(selection, selection - 1);
				}

				int[] newSelections = new int[selections.length];
				for (int i = 0; i < selections.length; i++)
				{
					newSelections[i] = selections[i] - 1;
				}
				table.setSelectedIndices(newSelections);
			}
		}

		public class Down extends AbstractAction
		{
			public Down()
			{
				putValue(Action.NAME, Messages.getString("Action.down"));
				putValue(Action.SMALL_ICON,
						Icons.getIcon("16/bullet_arrow_down.png"));
			}

			/**
			 * Moves each selected entry down by one, starting with the highest index, so a block
			 * does not overrun itself: [1, 2] moves 2 to 3, then 1 to 2, and the selection becomes
			 * [2, 3].
			 */
			public void actionPerformed(ActionEvent e)
			{
				int[] selections = table.getSelections();
				if (selections.length == 0
						|| selections[selections.length - 1] == getListModel()
								.getSize() - 1)
				{
					// The last item itself can not be moved
					return;
				}

				table.clearSelection();
				for (int i = selections.length - 1; i >= 0; i--)
				{
					int selection = selections[i];
					getListModel().move(selection, selection + 1);
				}

				int[] newSelections = new int[selections.length];
				for (int i = 0; i < selections.length; i++)
				{
					newSelections[i] = selections[i] + 1;
				}
				table.setSelectedIndices(newSelections);
			}
		}

		/**
		 * Menu action that appends its entry to the list; the name and icon come from the entry
		 * only when it is an Operation.
		 */
		private class AddAction extends AbstractAction
		{
			private ValueMap valueMap;

			public AddAction(ValueMap valueMap)
			{
				if (valueMap instanceof Operation)
				{
					Operation operation = (Operation) valueMap;
					putValue(Action.NAME, operation.getTitle());
					putValue(Action.SMALL_ICON, operation.getSmallIcon());
				}
				this.valueMap = valueMap;
			}

			@Override
			public void actionPerformed(ActionEvent event)
			{
				getListModel().add(valueMap);
				// Deferred so the new panel exists before the last row is selected and its editor
				// started.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						table.setSelectedIndex(table.getComponentCount() - 1);
						table.startEditing();
					}
				});
			}
		}

		private class SelectNext extends AbstractAction
		{
			public SelectNext()
			{
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
			}

			public void actionPerformed(ActionEvent e)
			{
				table.moveSelection(true);
			}
		}

		private class SelectPrevious extends AbstractAction
		{
			public SelectPrevious()
			{
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
			}

			public void actionPerformed(ActionEvent e)
			{
				table.moveSelection(false);
			}
		}

		private class ExtendSelectNext extends AbstractAction
		{
			public ExtendSelectNext()
			{
				putValue(Action.ACCELERATOR_KEY, KeyStroke
						.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK));
			}

			public void actionPerformed(ActionEvent e)
			{
				table.extendSelection(true);
			}
		}

		private class ExtendSelectPrevious extends AbstractAction
		{
			public ExtendSelectPrevious()
			{
				putValue(Action.ACCELERATOR_KEY, KeyStroke
						.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK));
			}

			public void actionPerformed(ActionEvent e)
			{
				table.extendSelection(false);
			}
		}

		private class StartEditing extends AbstractAction
		{
			public StartEditing()
			{
				putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
			}

			public void actionPerformed(ActionEvent e)
			{
				table.startEditing();
			}
		}

		private class SelectAll extends AbstractAction
		{
			public SelectAll()
			{
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
						KeyEvent.VK_A, UIUtility.MENU_KEY_MASK));
			}

			public void actionPerformed(ActionEvent e)
			{
				table.selectAll();
			}
		}

		private class Undo extends AbstractAction
		{
			public Undo()
			{
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
						KeyEvent.VK_Z, UIUtility.MENU_KEY_MASK));
			}

			public void actionPerformed(ActionEvent e)
			{
				// Guarded so a key press with nothing to undo does nothing instead of throwing.
				if (undoManager.canUndo())
				{
					undoManager.undo();
				}
			}
		}

		private class Redo extends AbstractAction
		{
			public Redo()
			{
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
						KeyEvent.VK_Y, UIUtility.MENU_KEY_MASK));
			}

			public void actionPerformed(ActionEvent e)
			{
				// Guarded in the same way as Undo.
				if (undoManager.canRedo())
				{
					undoManager.redo();
				}
			}
		}
	}

	/**
	 * Undo record for added entries: undo removes the recorded indices, and redo adds the stored
	 * items back at those indices and reselects them.
	 */
	private class AddEdit extends AbstractUndoableEdit
	{
		private int[] indices;
		private Object[] items;

		public AddEdit(int[] indices, Object[] items)
		{
			this.indices = indices;
			this.items = items;
		}

		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			table.requestFocusInWindow();
			getListModel().remove(indices);
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			getListModel().beginValueChange();
			try
			{
				// With ascending indices, each insert lands at its final position: [1, 3] with X
				// and Y into [A, B, C] gives A X B C, then A X B Y C. beginValueChange and
				// endValueChange bracket the batch, and the finally block runs even if an add
				// fails.
				for (int i = 0; i < indices.length; i++)
				{
					getListModel().add(indices[i], (ValueMap) items[i]);
				}
			}
			finally
			{
				getListModel().endValueChange();
			}
			table.setSelectedIndices(indices);
		}
	}

	/**
	 * Undo record for removed entries: undo adds the stored items back at their old indices and
	 * reselects them, and redo removes them again.
	 */
	private class RemoveEdit extends AbstractUndoableEdit
	{
		private int[] indices;
		private Object[] items;

		public RemoveEdit(int[] indices, Object[] items)
		{
			this.indices = indices;
			this.items = items;
		}

		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			getListModel().beginValueChange();
			try
			{
				// Uses the same ascending-insert order as AddEdit.redo, so each item returns to
				// its old index.
				for (int i = 0; i < indices.length; i++)
				{
					getListModel().add(indices[i], (ValueMap) items[i]);
				}
			}
			finally
			{
				getListModel().endValueChange();
			}
			table.setSelectedIndices(indices);
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			table.requestFocusInWindow();
			getListModel().remove(indices);
		}
	}

	/**
	 * Undo record for a single move; undo moves the entry from to back to from, and redo repeats
	 * the original move.
	 */
	private class MoveEdit extends AbstractUndoableEdit
	{
		private int from;
		private int to;

		public MoveEdit(int from, int to)
		{
			this.from = from;
			this.to = to;
		}

		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			getListModel().move(to, from);
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			getListModel().move(from, to);
		}
	}
}
