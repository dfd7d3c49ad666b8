/*
 * Builds a lazily loaded, icon-only property view for one flow node. When content loads, the
 * widget factory renders the node's property map as a title section, which embeds TitleView,
 * followed by the node-shape keys. Below that sits a read-only cache section built from the node's
 * cache data. Both sections are stacked in a panel that follows the viewport width and scrolls
 * only vertically. TitleView ties two radio buttons and a title text widget to the DEFAULT_TITLE
 * and TITLE keys. It writes radio changes into the property map and listens for map changes only
 * while it is displayable.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.SeparatorWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.flow.CacheData;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.keyvalue.StrKeyWidget;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.LazyLoadView;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class NodePropertyView extends LazyLoadView {
	/**
	 * Set once in the constructor and read only when the content loads, so the view always shows
	 * this one node.
	 */
	private FlowNode node;
	
	public NodePropertyView(FlowNode node) {
		setIcon(Icons.getIcon("16/cog.png"));
		setIconOnly(true);
		setTitle(Messages.getString("DefaultNodeModelController.property"));
		
		this.node = node;
	}
	
	@Override
	protected void loadContent() {
		// TitleView is named here only by class; its constructor takes the value map it is built
		// with and casts it to NodeProperty.
		Component nodePanel = WidgetFactory.getInstance().create(node.getProperty(),
				new PanelWidgetNode()
					.add(new SeparatorWidgetNode(Messages.getString("NodePropertyPanel.title")))
					.add(new ViewWidgetNode(TitleView.class))
					.add(new SeparatorWidgetNode(Messages.getString("NodePropertyPanel.node_shape")))
					.addKeys(NodeProperty.GROUP));
		// A fresh CacheProperties is built on each load, so the cache values shown are the ones
		// present when the content was loaded.
		Widget cachePanel = (Widget) WidgetFactory.getInstance().create(new CacheProperties(node.getCacheData()));
		// The 4-pixel top inset separates the cache section from the node panel above it.
		cachePanel.setBorder(new EmptyBorder(4,0,0,0));
		JPanel innerPanel = new ScrollablePanel(new BorderLayout());
		// In NORTH the node panel keeps its preferred height, and the cache panel added to CENTER
		// takes whatever space is left.
		innerPanel.add(nodePanel, BorderLayout.NORTH);
		innerPanel.add(cachePanel);
		// Horizontal scrolling is turned off because ScrollablePanel tracks the viewport width, so
		// content is fitted to the width instead of scrolling sideways.
		JScrollPane scrollPane = new JScrollPane(innerPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		add(scrollPane);
	}

	/**
	 * Reports itself to the scroll pane as width-tracking but not height-tracking, so it stretches
	 * horizontally with the viewport while growing vertically to its preferred height.
	 */
	private static class ScrollablePanel extends JPanel implements Scrollable {
		public ScrollablePanel(LayoutManager layout) {
			super(layout);
		}
		
	    @Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
	        // A fixed 50-pixel step per scroll unit, in either orientation and direction.
	        return 50;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
	        // One block scrolls a full visible extent; for example, a viewport 300 pixels high
	        // moves 300 pixels vertically per page.
	        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
            // Returning false lets the panel be taller than the viewport, which is what makes the
            // vertical scrollbar appear.
            return false;
		}
	}
	
	/**
	 * Value map of three fixed string keys describing the node's cache: file name, file path and
	 * timestamp.
	 */
	private static class CacheProperties extends ValueMap {
		private static final StrKey NAME = StrKey.builder("name", Messages.getString("NodePropertyPanel.file")).setFixed(true).build();
		private static final StrKey PATH = StrKey.builder("path", Messages.getString("NodePropertyPanel.address")).setFixed(true).build();
		private static final StrKey CREATED = StrKey.builder("last_modified", Messages.getString("NodePropertyPanel.created_datetime")).setFixed(true).build();

		public CacheProperties(CacheData cd) {
			// Keys are registered before any value is put, so all three are still listed when the
			// cache data is null or not valid; they simply get no values.
			registerKeys(new Key[]{NAME, PATH, CREATED});
			
			if (cd != null && cd.isValid()) {
				putValue(NAME, cd.getFile().getName());
				putValue(PATH, cd.getFile().getPath());
				// Formats the cache date with the default locale's date-time style.
				DateFormat df = DateFormat.getDateTimeInstance();
				putValue(CREATED, df.format(cd.getDate().getTime()));
			}
		}
		
		@Override
		public WidgetNode getWidgetNode(ViewOptions options) {
			// Layout is a separator heading followed by the three keys in a fixed order.
			return new PanelWidgetNode()
				.add(new SeparatorWidgetNode(Messages.getString("NodePropertyPanel.cache")))
				.addKeys(NAME, PATH, CREATED);
		}
	}
	
	/**
	 * Lets the user choose between the default title and a custom title typed into the TITLE
	 * widget, keeping the radio buttons in step with DEFAULT_TITLE in both directions.
	 */
	public static class TitleView extends View implements ItemListener, MouseListener, ValueChangeEventHandler {
		private NodeProperty property;
		private JRadioButton def;
		private JRadioButton custom;
		private StrKeyWidget titleWidget;
		
		public TitleView(ValueMap valueMap, WidgetNode widgetNode) {
			property = (NodeProperty) valueMap;
			Boolean useDefaultTitle = property.getValue(NodeProperty.DEFAULT_TITLE);
			
			def = new JRadioButton(Messages.getString("NodePropertyPanel.default_title"), useDefaultTitle);
			// The custom radio has no label of its own; the title widget placed right beside it
			// serves as its label. Only this button gets the item listener: because both buttons
			// share a ButtonGroup, every switch flips the selected state of this button, so one
			// listener sees each change.
			custom = new JRadioButton("", !useDefaultTitle);
			custom.addItemListener(this);
			
			ButtonGroup bg = new ButtonGroup();
			bg.add(def);
			bg.add(custom);

			titleWidget = (StrKeyWidget)WidgetFactory.getInstance().create(valueMap, new KeyWidgetNode(NodeProperty.TITLE));
			// A press in the title input switches to the custom title and starts editing, so the
			// user does not have to click the radio first.
			titleWidget.getInput().addMouseListener(this);
			
			// Zero insets and zero vertical gap keep the two rows tight.
			setLayout(new MigLayout(new LC().insetsAll("0").fill().gridGapY("0")));
			add(def, new CC().wrap());
			// split(2) puts the custom radio and the title widget into one cell with no gap, so
			// together they read as a single row.
			add(custom, new CC().split(2).gapRight("0"));
			// The minimum width comes from the TITLE key, so the field does not shrink below it.
			add(titleWidget, new CC().minWidth(Integer.toString(NodeProperty.TITLE.getMinWidth())));
		}
		
		@Override
		protected void viewDidBecomeDisplayable() {
			super.viewDidBecomeDisplayable();
			// The handler is added here and removed in viewDidBecomeUndisplayable, so the map only
			// holds this view while it is displayable.
			property.addEventHandler(this);
		}

		@Override
		protected void viewDidBecomeUndisplayable() {
			super.viewDidBecomeUndisplayable();
			property.removeEventHandler(this);
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Runs for both selection and deselection of the custom button. When valueChanged
			// selects a button, the resulting event also arrives here and writes that same value
			// back.
			property.putValue(NodeProperty.DEFAULT_TITLE, !custom.isSelected());
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Acts only while the default title is selected; otherwise the press reaches the input
			// unchanged.
			if (!custom.isSelected()) {
				custom.setSelected(true);
				titleWidget.startEditing();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void valueChanged(ValueChangeEvent event) {
			// The key is compared by reference with the shared NodeProperty constant. This brings
			// the radios in line with DEFAULT_TITLE when another writer changes it.
			if (event.getKey() == NodeProperty.DEFAULT_TITLE) {
				if ((Boolean)event.getValue()) {
					def.setSelected(true);
				} else {
					custom.setSelected(true);
				}
			}
		}
	}
}
