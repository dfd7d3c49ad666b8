/*
 * Shows one string key of a value map as a text field. A fixed key gets a read-only, borderless
 * field whose tooltip shows the full text only when it overflows. An editable key gets a
 * monospaced field that feeds changes through the base class's update listeners, and it can fill
 * in the dynamic default on focus and show an auto-value link button. Empty-message and
 * description handlers are created in loadContent, attached to the value map when the view becomes
 * displayable and detached when it becomes undisplayable.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.DescriptionLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.ui.common.component.JTextFieldEx;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.function.Supplier;

import javax.swing.BoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class StrKeyWidget extends LabeledWidget implements ActionListener, DocumentListener {
	private JTextFieldEx input;
	private EmptyMessageHandler emptyMessageHandler; 
	private DescriptionHandler descriptionHandler;
	private AutoValueLinkButton linkButton;
	
	public StrKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
		super(valueMap, widgetNode);
	}

	public StrKey getKey() {
		return (StrKey) super.getKey();
	}

	/**
	 * Falls back to an empty string until loadContent has created the field.
	 */
	protected Object getValue() {
		if (input != null)
			return input.getText();
		else
			return "";
	}
	
	protected void loadContent() {
		this.setLayout(new BorderLayout());
		if (getKey().isFixed()) {
			input = new JTextFieldEx((String) getKeyValue()) {
				public String getToolTipText() {
					Supplier<String> toolTipSupplier = StrKeyWidget.this.getKey().getToolTipSupplier();
					if (toolTipSupplier == null) {
						// Show the full text only when it does not fit into the field
						BoundedRangeModel model = getHorizontalVisibility();
						// Extent is the visible width and maximum is the text width. For example,
						// an extent of 100 and a maximum of 150 returns the text, while 149
						// against 150 counts as fitting.
						if (model.getExtent() < model.getMaximum() - 1)
							return getText();
						else
							return null;
					} else
						return toolTipSupplier.get();
				}
			};
			input.setOpaque(false);
			input.setBorder(null);
			input.setEditable(false);
			// Scroll offset and caret at 0 make the start of a long value visible rather than its
			// end.
			input.setScrollOffset(0);
			input.setCaretPosition(0);
			this.add(input);
		} else {
			input = new JTextFieldEx((String) getKeyValue());
			// Only the family changes; the size of the default field font is kept.
			input.setFont(new Font("Monospaced", Font.PLAIN, input.getFont().getSize()));
			input.addFocusListener(createUpdateFocusListener());
			input.addActionListener(this);
			input.getDocument().addDocumentListener(createUpdateDocumentListener());
			// Two listeners run on each edit: the base class's update listener and this widget's
			// own listener, which re-lays out the parent.
			input.getDocument().addDocumentListener(this);
			
			if (getKey().isFillDefaultOnFocus()) {
				input.addFocusListener(new FillDefaultFocusListener());
			}
			
			this.add(createLayer(input));
			if (getKey().getAutoValueLink() != null) {
				linkButton = createAutoValueLinkButton();
				JPanel buttonPanel = new JPanel(new BorderLayout());
				buttonPanel.setBorder(new EmptyBorder(0, 4, 0, 0));
				buttonPanel.add(linkButton);
				this.add(buttonPanel, BorderLayout.EAST);
				// Document changes go to the link button's listener, so the button can react as
				// the text is edited.
				input.getDocument().addDocumentListener(createAutoValueDocumentListener(linkButton));
				refreshAutoValueLinkColor();
			}
		}
		
		// Runs after the field exists on both branches, because refreshEmptyMessage and
		// refreshDescription write into input.
		if (getKey().isDynamicDefault() || getKey().isEmptyMessage()) {
			emptyMessageHandler = new EmptyMessageHandler();
			refreshEmptyMessage();
		}
		
		if (getKey().getDescriptionLink() != null) {
			descriptionHandler = new DescriptionHandler();
			refreshDescription(null);
		}
	}

	public JTextFieldEx getInput() {
		return input;
	}

	private class FillDefaultFocusListener implements FocusListener {
		@Override
		public void focusLost(FocusEvent e) {
		}

		@Override
		public void focusGained(FocusEvent e) {
			// Only an empty stored value is replaced. Selecting the filled default lets the first
			// keystroke overwrite it.
			if (getValueMap().isStringEmpty(getKey())) {
				String dynValue = (String) getValueMap().getDynamicDefaultValue(getKey());
				if (dynValue != null) {
					input.setText(dynValue);
					input.selectAll();
				}
			}
		}
	}
	
	/**
	 * Expects loadContent to have run, since input is used without a null check.
	 */
	public boolean startEditing() {
		input.selectAll();
		input.requestFocusInWindow();
		return true;
	}

	public void select(SearchResult result) {
		if (!(result instanceof TextSearchResult))
			return;
		if (input != null) {
			TextSearchResult textSearchResult = (TextSearchResult) result;
			// Highlights the match from its start offset to its end offset in the field.
			input.select(textSearchResult.getOffset(), textSearchResult.getEnd());
			input.requestFocusInWindow();
		}
	}

	public void clearSelection() {
		if (input != null)
			input.select(0, 0);
	}

	public void updateWidget() {
		if (input != null) {
			input.setText((String)getKeyValue());
			// Fixed fields go back to the start after each reload so the beginning of the text
			// stays in view.
			if (getKey().isFixed())
				input.setCaretPosition(0);
		}
	}

	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		// Registration pairs with the unregistration in viewDidBecomeUndisplayable, so the tooltip
		// manager holds the field only while it is displayable.
		if (getKey().isFixed() && input != null)
			javax.swing.ToolTipManager.sharedInstance().registerComponent(input);
		
		if (emptyMessageHandler != null) {
			// Refreshes before subscribing, because changes made while the handler was detached
			// were missed.
			refreshEmptyMessage();
			getValueMap().addEventHandler(emptyMessageHandler);
		}
		
		if (descriptionHandler != null) {
			refreshDescription(null);
			getValueMap().addEventHandler(descriptionHandler);
		}
	}

	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		if (getKey().isFixed() && input != null)
			javax.swing.ToolTipManager.sharedInstance().unregisterComponent(input);
		if (emptyMessageHandler != null) {
			getValueMap().removeEventHandler(emptyMessageHandler);
		}
		if (descriptionHandler != null) {
			getValueMap().removeEventHandler(descriptionHandler);
		}
	}
	
	private class EmptyMessageHandler implements ValueChangeEventHandler {
		@Override
		public void valueChanged(ValueChangeEvent event) {
			refreshEmptyMessage();
		}
	}

	private void refreshEmptyMessage() {
		// A dynamic default takes precedence over a plain empty message when a key has both, and
		// each is drawn in its own color.
		if (getKey().isDynamicDefault()) {
			input.setEmptyMessage(getKey().getDynamicDefaultMessage(getValueMap()));
			input.setEmptyMessageColor(WidgetConstants.AUTO_FONT_COLOR);
		} else {
			input.setEmptyMessage(getKey().getEmptyMessage(getValueMap()));
			input.setEmptyMessageColor(WidgetConstants.INFO_FONT_COLOR);
		}
	}
	
	private class DescriptionHandler implements ValueChangeEventHandler {
		@Override
		public void valueChanged(ValueChangeEvent event) {
			refreshDescription(event.getKey());
		}
	}

	private void refreshDescription(Key<?> key) {
		DescriptionLink link = getKey().getDescriptionLink();
		// A null key, as on the first load, always refreshes. Otherwise only a change to a key
		// whose id the link lists updates the description.
		if (link != null && (key == null || link.contains(key.getId()))) {
			input.setDescription(getKey().getDescriptionMessage(getValueMap()));
		}
	}

	private void refreshAutoValueLinkColor() {
		// A null foreground makes the field take its parent's color again once the link is off.
		input.setForeground(isAutoValueLinkEnabled() ? WidgetConstants.AUTO_FONT_COLOR : null);
	}

	@Override
	protected void autoValueLinkChanged() {
		if (linkButton != null)
			linkButton.updateWidget();
		super.autoValueLinkChanged();
	}

	@Override
	protected void autoValueLinkStateChanged() {
		// The color change is queued through UIUtility.invokeLater instead of being made inside
		// the state-change callback.
		UIUtility.invokeLater(() -> {
			refreshAutoValueLinkColor();
		});
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Pressing Enter in the field commits it through update().
		update();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		// Every kind of document change revalidates and repaints the parent so its layout follows
		// the edited text.
		input.getParent().revalidate();
		input.getParent().repaint();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		input.getParent().revalidate();
		input.getParent().repaint();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		input.getParent().revalidate();
		input.getParent().repaint();
	}

}
