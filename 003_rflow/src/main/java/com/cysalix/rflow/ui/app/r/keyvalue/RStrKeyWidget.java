/*
 * A labeled widget that edits an RStrKey string value in an R coding text field. loadContent
 * builds the field, wires focus, document and Enter events to update(), and adds optional parts
 * that the key's flags request: a char-support document filter, a placeholder message, a
 * description, completion support and an auto-value link button. The placeholder and description
 * handlers listen to the value map only while the view is displayable. They are refreshed when
 * they are registered and removed again when the view becomes undisplayable. Auto-value link
 * changes update the button and recolour the text.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.DescriptionLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.ui.app.r.script.RCodingTextField;
import com.cysalix.rflow.ui.app.r.script.RCodingTextFieldWithBorder;
import com.cysalix.rflow.ui.common.keyvalue.KeyWidget;
import com.cysalix.rflow.ui.common.keyvalue.LabeledWidget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetConstants;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class RStrKeyWidget extends LabeledWidget implements WidgetConstants, ActionListener {

  private RCodingTextField input;

  /**
   * Set only when the key has a dynamic default or an empty message; null otherwise, which the
   * display hooks check before registering it.
   */
  private EmptyMessageHandler emptyMessageHandler;

  /**
   * Set only when the key has a description link; null otherwise.
   */
  private DescriptionHandler descriptionHandler;

  /**
   * Set only when the key has an auto-value link; autoValueLinkChanged skips it while it is null.
   */
  private KeyWidget.AutoValueLinkButton linkButton;

  public RStrKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
    super(valueMap, widgetNode);
  }

  @Override
  protected void loadContent() {
    // The field starts with the key's current value from the value map.
    input = new RCodingTextFieldWithBorder((String) getKeyValue());
    input.addFocusListener(createUpdateFocusListener());
    input.getDocument().addDocumentListener(createUpdateDocumentListener());
    input.addActionListener(this);
    if (getKey().isCharSupport()) {
      input.getDocument().setDocumentFilter(new RCharSupportDocumentHandler(input));
    }
    // Either flag creates the handler; refreshEmptyMessage then gives the dynamic default priority
    // over the static empty message.
    if (getKey().isDynamicDefault() || getKey().isEmptyMessage()) {
      emptyMessageHandler = new EmptyMessageHandler();
      refreshEmptyMessage();
    }
    if (getKey().getDescriptionLink() != null) {
      descriptionHandler = new DescriptionHandler();
      // A null key means the description is refreshed unconditionally.
      refreshDescription(null);
    }
    getKey().installCompletionSupport(input, getValueMap());
    setLayout(new BorderLayout());
    add(createLayer(input));
    if (getKey().getAutoValueLink() != null) {
      linkButton = createAutoValueLinkButton();
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(new EmptyBorder(0, 4, 0, 0));
      panel.add(linkButton);
      add(panel, BorderLayout.EAST);
      // This listener updates the link button as the text changes, and the following call sets the
      // initial text colour.
      input.getDocument().addDocumentListener(createAutoValueDocumentListener(linkButton));
      refreshAutoValueLinkColor();
    }
  }

  @Override
  public RStrKey getKey() {
    return (RStrKey) super.getKey();
  }

  @Override
  protected Object getValue() {
    return input.getText();
  }

  @Override
  public void updateWidget() {
    // The field is null until loadContent has run, so earlier calls do nothing.
    if (input != null) {
      input.setText((String) getKeyValue());
    }
  }

  @Override
  public boolean startEditing() {
    // Always reports that editing started, after selecting all text so typing replaces it.
    input.selectAll();
    input.requestFocusInWindow();
    return true;
  }

  @Override
  public void select(SearchResult searchResult) {
    // Only text search results carry offsets that can be selected in the field; other results and
    // an unloaded field are ignored.
    if (!(searchResult instanceof TextSearchResult) || input == null) {
      return;
    }
    TextSearchResult textSearchResult = (TextSearchResult) searchResult;

    // Select the found text and request focus so it becomes visible
    input.select(textSearchResult.getOffset(), textSearchResult.getEnd());
    input.requestFocusInWindow();
  }

  @Override
  public void clearSelection() {
    if (input != null) {
      // Clear a former selection
      input.select(0, 0);
    }
  }

  @Override
  protected boolean supportsAutoValueLink() {
    return true;
  }

  @Override
  protected void viewDidBecomeDisplayable() {
    super.viewDidBecomeDisplayable();
    if (emptyMessageHandler != null) {
      // The message is refreshed before the handler is registered, because the value map may have
      // changed while no handler was listening.
      refreshEmptyMessage();
      getValueMap().addEventHandler(emptyMessageHandler);
    }
    if (descriptionHandler != null) {
      refreshDescription(null);
      getValueMap().addEventHandler(descriptionHandler);
    }
  }

  @Override
  protected void viewDidBecomeUndisplayable() {
    super.viewDidBecomeUndisplayable();
    // Removing the handlers stops the value map from calling back into a widget that is no longer
    // shown.
    if (emptyMessageHandler != null) {
      getValueMap().removeEventHandler(emptyMessageHandler);
    }
    if (descriptionHandler != null) {
      getValueMap().removeEventHandler(descriptionHandler);
    }
  }

  private void refreshEmptyMessage() {
    if (getKey().isDynamicDefault()) {
      // A dynamic default appears in the auto colour; otherwise the static empty message appears
      // in the info colour.
      input.setEmptyMessage(getKey().getDynamicDefaultMessage(getValueMap()));
      input.setEmptyMessageColor(AUTO_FONT_COLOR);
    } else {
      input.setEmptyMessage(getKey().getEmptyMessage(getValueMap()));
      input.setEmptyMessageColor(INFO_FONT_COLOR);
    }
  }

  private void refreshDescription(Key<?> key) {
    DescriptionLink link = getKey().getDescriptionLink();
    if (link == null) {
      return;
    }
    // Example: if the link contains the id "x", a change to key "x" refreshes the description and
    // a change to key "y" is ignored.
    if (key == null || link.contains(key.getId())) {
      input.setDescription(getKey().getDescriptionMessage(getValueMap()));
    }
  }


  private class EmptyMessageHandler implements ValueChangeEventHandler {

    @Override
    public void valueChanged(ValueChangeEvent event) {
      refreshEmptyMessage();
    }
  }

  private class DescriptionHandler implements ValueChangeEventHandler {

    @Override
    public void valueChanged(ValueChangeEvent event) {
      refreshDescription(event.getKey());
    }
  }

  private void refreshAutoValueLinkColor() {
    // A null colour clears the constant colour when the link is disabled; repaint applies the
    // change at once.
    input.setConstantColor(isAutoValueLinkEnabled() ? AUTO_FONT_COLOR : null);
    input.repaint();
  }

  @Override
  protected void autoValueLinkChanged() {
    if (linkButton != null) {
      // The link button is refreshed before the superclass handles the change.
      linkButton.updateWidget();
    }
    super.autoValueLinkChanged();
  }

  @Override
  protected void autoValueLinkStateChanged() {
    // The colour refresh is handed to UIUtility.invokeLater rather than run inline.
    UIUtility.invokeLater(new Runnable() {

      @Override
      public void run() {
        refreshAutoValueLinkColor();
      }
    });
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Pressing Enter in the field commits the text through update().
    update();
  }

}
