/*
 * Builds and maintains a Swing combo box that edits one choice-typed key of a value map, and
 * writes the combo's selection or typed text back through update(). loadContent wires the model,
 * renderer, editor, optional auto-value link button, empty-message and description handlers, and
 * listeners; updateWidget later reloads the key's choices and resyncs the selection. Item and
 * action events call update, while typing in the editable field goes through the delayed updater.
 * Value-map handlers are registered when the view becomes displayable and removed when it becomes
 * undisplayable. Renderer and editor instances are kept in fields so they are reused if
 * loadContent runs again.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.DescriptionLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.ui.common.component.JTextFieldEx;
import com.cysalix.rflow.ui.util.SubstanceUIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultComboBoxRenderer;

/**
 * {@link ChoiceKey}に対応した{@link KeyWidget}実装。
 *
 */
public class ChoiceKeyWidget extends LabeledWidget implements ItemListener, ListDataListener, ActionListener, MouseListener {

	/**
	 * Null until loadContent runs; updateWidget, select and clearSelection return early while it
	 * is null.
	 */
	protected JComboBox<Choice> combobox;
	private KeyWidget.AutoValueLinkButton linkButton;
	/**
	 * The look-and-feel's own renderer and editor, captured from the fresh combo so keys without
	 * labels or editing can switch back to them.
	 */
	private ListCellRenderer<? super Choice> defaultRenderer;
	private ComboBoxEditor defaultEditor;
	/**
	 * Created lazily on the first label key and reused afterwards.
	 */
	private ListCellRenderer<? super Choice> rendererCache;
	private ComboBoxEditor editorCache;
	/**
	 * Non-null only for editable keys with a dynamic default or an empty message; it is registered
	 * in viewDidBecomeDisplayable.
	 */
	private EmptyMessageHandler emptyMessageHandler;
	/**
	 * Created once and removed before any re-add in loadContent, so the combo never holds it
	 * twice.
	 */
	private ComboBoxPopupMenuListener popupMenuListener;
	private DescriptionHandler descriptionHandler;

	/**
	 * コンストラクタ。
	 *
	 * @param valueMap 値モデル
	 * @param node GUI Designerのノード定義
	 */
	public ChoiceKeyWidget(ValueMap valueMap, WidgetNode node) {
		super(valueMap, node);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadContent() {
		setLayout(new BorderLayout());

		// 設定
		combobox = new JComboBox<>(new ChoiceComboboxModel()) {
			// Skips copying the selected item into the editor while the model reports its list is
			// changing, so rebuilding the choices does not overwrite the text being typed.
			@Override
			public void configureEditor(ComboBoxEditor editor, Object item) {
				if (!((ChoiceComboboxModel<?>) getModel()).isListChanging()) {
					super.configureEditor(editor, item);
				}
			}
		};
		combobox.putClientProperty("substancelaf.comboxautoresize", Boolean.TRUE);
		// Monospaced face at the combo's current size, so values in the list line up column by
		// column.
		combobox.setFont(new Font("Monospaced", Font.PLAIN, combobox.getFont().getSize()));
		// Lets contentsChanged clear the popup list's selection when the model's data changes.
		combobox.getModel().addListDataListener(this);
		defaultRenderer = combobox.getRenderer();
		defaultEditor = combobox.getEditor();
		combobox.setEditable(getKey().isChoiceEditable());
		((ChoiceComboboxModel)combobox.getModel()).setData(getInitialChoiceValues());
		// Selects the stored value wrapped as a Choice; a non-editable key that ends up with
		// nothing selected falls back to the first item, so a non-empty list never shows blank.
		combobox.setSelectedItem(new Choice(getKeyValue().toString()));
		if (!getKey().isChoiceEditable() && combobox.getSelectedItem() == null  && combobox.getItemCount() > 0) {
			combobox.setSelectedIndex(0);
		}

		// ラベルレンダラー
		if (getKey().isLabel()) {
			if (rendererCache == null) {
				rendererCache = createRenderer();
			}
			combobox.setRenderer(rendererCache);
		} else {
			combobox.setRenderer(defaultRenderer);
		}

		// コンボボックス編集コンポーネント
		if (getKey().isChoiceEditable()) {
			if (editorCache == null) {
				editorCache = createComboBoxEditor();
			}
			combobox.setEditor(editorCache);
		} else {
			combobox.setEditor(defaultEditor);
		}

		// Empty messages and descriptions are drawn by the editor text field, so they only apply
		// to editable keys.
		if (getKey().isChoiceEditable()) {
			// 空メッセージ
			if (getKey().isDynamicDefault() || getKey().isEmptyMessage()) {
				emptyMessageHandler = new EmptyMessageHandler();
				refreshEmptyMessage();
			}

			// 説明
			if (getKey().getDescriptionLink() != null) {
				descriptionHandler = new DescriptionHandler();
				refreshDescription(null);
			}
		}

		// 自動入力リンク
		if (getKey().getAutoValueLink() != null) {
			if (!getKey().getAutoValueLink().isHidden()) {
				linkButton = createAutoValueLinkButton();
				JPanel linkPanel = new JPanel(new BorderLayout());
				linkPanel.setBorder(new EmptyBorder(0, 4, 0, 0));
				linkPanel.add(linkButton);
				add(linkPanel, BorderLayout.EAST);

				// For an editable combo the link color follows the editor text: a document
				// listener is attached, and the color is set once now.
				if (combobox.isEditable()) {
					Component component = combobox.getEditor().getEditorComponent();
					if (component instanceof JTextComponent) {
						((JTextComponent) component).getDocument().addDocumentListener(createAutoValueDocumentListener(linkButton));
					}
					refreshAutoValueLinkColor();
				}
			} else if (linkButton != null) {
				remove(linkButton);
				linkButton = null;
			}
		} else if (linkButton != null) {
			remove(linkButton);
			linkButton = null;
		}

		// コンボボックスの選択値を値に反映
		if (!getKey().isChoiceEditable() && !ObjectUtils.equals(getKeyValue(), combobox.getSelectedItem())) {
			update();
		}

		// リスナーを設定
		combobox.addItemListener(this);			// アクションを受け取る
		combobox.addActionListener(this);
		// Removed first so repeated loads do not stack listeners; it is re-added only when the key
		// has a choice provider.
		if (popupMenuListener != null) {
			combobox.removePopupMenuListener(popupMenuListener);
		}
		if (getKey().getChoiceProvider() != null) {
			if (popupMenuListener == null) {
				popupMenuListener = new ComboBoxPopupMenuListener();
			}
			combobox.addPopupMenuListener(popupMenuListener);
		}
		if (combobox.isEditable()) {
			// Pressing the arrow button of an editable combo reaches mousePressed, which clears
			// the model's filter.
			JButton button = SubstanceUIUtility.getComboArrowButton(combobox);
			if (button != null) {
				button.addMouseListener(this);
			}
		}

		// コンボボックスの説明を設定
		if (getKey().isDescription()) {
			// The support object registers itself on the combo's popup and list, so no reference
			// is kept here.
			new ComboBoxDescriptionSupport(combobox);
		}

		// つなげる
		add(createLayer(combobox));

		// アンドゥマネージャをクリア
		if (getKey().isChoiceEditable()) {
			// Discards undo history so the text inserted during loading cannot be undone by the
			// user.
			ComboBoxEditor comboBoxEditor = combobox.getEditor();
			if (comboBoxEditor instanceof ChoiceComboBoxEditor) {
				ChoiceComboxTextField textField = (ChoiceComboxTextField) comboBoxEditor.getEditorComponent();
				textField.getUndoManager().discardAllEdits();
			}
		}
	}

	/**
	 * コンボボックスの初期値を取得する。
	 *
	 * @return コンボボックスの初期値
	 */
	protected List<Choice> getInitialChoiceValues() {
		// 編集可能で選択肢プロバイダがある場合は選択リストを取得しない。
		if (getKey().isChoiceEditable() && getKey().getChoiceProvider() != null) {
			// With an editable key and a provider, the list starts empty; the provider's choices
			// are loaded each time the popup opens.
			return new ArrayList<Choice>(0);
		}
		return getKey().getChoices(getValueMap());
	}

	/**
	 * レンダラーを生成する。
	 *
	 * @return レンダラー
	 */
	protected ListCellRenderer<? super Choice> createRenderer() {
		return new SubstanceChoiceRenderer(combobox);
	}

	/**
	 * {@link ChoiceComboBoxEditor}を生成する。
	 *
	 * @return {@link ChoiceComboBoxEditor}
	 */
	protected ComboBoxEditor createComboBoxEditor() {
		return new ChoiceComboBoxEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChoiceKey getKey() {
		return (ChoiceKey)super.getKey();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object getValue() {
		// Editable combos report the editor's current text; otherwise the selected item's string,
		// or "" when nothing is selected.
		if (combobox.isEditable() && combobox.getEditor() != null) {
			return combobox.getEditor().getItem().toString();
		}
		Object obj = combobox.getSelectedItem();
		return (obj == null) ? "" : obj.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateWidget() {
		ChoiceKey key = getKey();

		if (combobox == null) {
			return;
		}

		// コンボボックス更新
		((ChoiceComboboxModel)combobox.getModel()).setData(key.getChoices(getValueMap()));
		if (combobox.isEditable()) {
			combobox.getEditor().setItem(new Choice(getKeyValue().toString()));
		}
		combobox.setSelectedItem(new Choice(getKeyValue().toString()));
		if (!combobox.isEditable() && combobox.getSelectedItem() == null && combobox.getItemCount() > 0) {
			combobox.setSelectedIndex(0);
		}

		// 値が選択肢にない場合、コンボボックスの値で静かに更新する
		if (key.getIndexOf((String) getKeyValue()) < 0) {
			updateQuietly();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean startEditing() {
		combobox.requestFocusInWindow();
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void select(SearchResult searchResult) {
		// Only text search results in an editable combo can be shown, by selecting the range from
		// offset to end in the editor field.
		if (!(searchResult instanceof TextSearchResult) || combobox == null) {
			return;
		}
		if (combobox.isEditable()) {
			Component component = combobox.getEditor().getEditorComponent();
			if (component instanceof JTextComponent) {
				TextSearchResult textResult = (TextSearchResult) searchResult;
				((JTextComponent) component).select(textResult.getOffset(), textResult.getEnd());
				combobox.requestFocusInWindow();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearSelection() {
		if (combobox == null) {
			return;
		}
		// Collapses any text selection to an empty caret at position 0.
		Component component = combobox.getEditor().getEditorComponent();
		if (component instanceof JTextComponent) {
			((JTextComponent) component).select(0, 0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void itemStateChanged(ItemEvent event) {
		// A change of selection fires DESELECTED for the old item and SELECTED for the new one;
		// reacting only to SELECTED gives one update per change.
		if (event.getStateChange() == ItemEvent.SELECTED) {
			update();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean supportsAutoValueLink() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void autoValueLinkChanged() {
		if (linkButton != null) {
			linkButton.updateWidget();
		}
		super.autoValueLinkChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void autoValueLinkStateChanged() {
		super.autoValueLinkStateChanged();
		// The color refresh is posted to the event queue instead of running inside the
		// state-change callback.
		SwingUtilities.invokeLater(()-> refreshAutoValueLinkColor());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void viewDidBecomeDisplayable(){
		super.viewDidBecomeDisplayable();
		// The text is refreshed before re-registering, so values that changed while the widget was
		// hidden are shown.
		if (emptyMessageHandler != null) {
			refreshEmptyMessage();
			getValueMap().addEventHandler(emptyMessageHandler);
		}
		if (descriptionHandler != null) {
			refreshDescription(null);
			getValueMap().addEventHandler(descriptionHandler);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		// Unregisters so the value map stops notifying a widget that is not displayed.
		if (emptyMessageHandler != null) {
			getValueMap().removeEventHandler(emptyMessageHandler);
		}
		if (descriptionHandler != null) {
			getValueMap().removeEventHandler(descriptionHandler);
		}
	}

	/**
	 * コンボボックスの空メッセージを更新する。
	 */
	protected void refreshEmptyMessage() {
		if (!combobox.isEditable()) {
			return;
		}

		// A dynamic default shows the label of the current text; otherwise the key's empty message
		// is set on the field.
		Component component = combobox.getEditor().getEditorComponent();
		if (component instanceof ChoiceComboxTextField) {
			ChoiceComboxTextField field = (ChoiceComboxTextField) component;
			if (getKey().isDynamicDefault()) {
				field.updateDescription();
			} else {
				field.setEmptyMessage(getKey().getEmptyMessage(getValueMap()));
			}
			combobox.repaint();
		}
	}

	/**
	 * コンボボックスの説明を更新する。
	 *
	 * @param key 対象キー,<code>null</code>の場合は常に更新を行う
	 */
	protected void refreshDescription(Key<?> key) {
		// A null key forces a refresh; otherwise the description is recomputed only when the
		// description link contains the changed key's id.
		if (!combobox.isEditable()) {
			return;
		}

		DescriptionLink descriptionLink = getKey().getDescriptionLink();
		if (descriptionLink != null) {
			if (key == null || descriptionLink.contains(key.getId())) {
				Component component = combobox.getEditor().getEditorComponent();
				if (component instanceof ChoiceComboxTextField) {
					((ChoiceComboxTextField) component).setDescription(getKey().getDescriptionMessage(getValueMap()));
				}
			}
		}
	}

	/**
	 * 自動入力リンクの色を更新する。
	 */
	protected void refreshAutoValueLinkColor() {
		if (combobox.isEditable()) {
			// A null foreground makes the editor fall back to its inherited color when the
			// auto-value link is off.
			combobox.getEditor().getEditorComponent().setForeground(isAutoValueLinkEnabled() ? WidgetConstants.AUTO_FONT_COLOR : null);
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

	/**
	 * コンボボックスの描画を行う。
	 */
	private class SubstanceChoiceRenderer extends SubstanceDefaultComboBoxRenderer {

		/**
		 * コンストラクタ。
		 */
		public SubstanceChoiceRenderer(JComboBox<?> combo) {
			super(combo);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The superclass call applies colors and borders; text and icon are then replaced with
			// the choice's representation.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			// An editable combo can hand over a plain String; it is looked up among the key's
			// choices, or wrapped as a new Choice.
			if (value instanceof String) {
				Choice found = getKey().getChoice(((String) value));
				value = (found == null) ? new Choice(value.toString()) : found;
			}
			Choice choice = (Choice) value;
			setText(valueToRepresentation(choice, isSelected));
			setIcon((choice == null) ? null : choice.getIcon());

			return this;
		}

		/**
		 * Example: value "A" with label "Alpha" and showValueAndLabel gives "A (Alpha)" when
		 * selected, or HTML with a grey "(Alpha)" otherwise. Without that option only "Alpha" is
		 * shown, and an empty label shows "A".
		 */
		private String valueToRepresentation(Choice choice, boolean isSelected) {
			String value = (choice == null) ? "" : choice.getValue();
			String label = (choice == null) ? null : choice.getLabel();
			if (StringUtils.isEmpty(label)) {
				return value;
			}
			if (getKey().showValueAndLabel()) {
				if (isSelected) {
					label = value + " (" + label + ")";
				} else {
					label = "<html>" + value + " <font color=\"#" + "808080" + "\">(" + label + ")</font></html>";
				}
			}
			if (StringUtils.isEmpty(label)) {
				label = " ";
			}
			return label;
		}
	}

	/**
	 * コンボボックスの編集コンポーネント。
	 */
	private class ChoiceComboBoxEditor extends BasicComboBoxEditor {

		/**
		 * 編集用テキストフィールドを生成する。
		 */
		@Override
		protected JTextField createEditorComponent() {
			return new ChoiceComboxTextField();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getItem() {
			// Always wraps the raw text in a new Choice, so typed text that matches no list entry
			// is still a valid item.
			String text = editor.getText();
			return new Choice(text);
		}
	}

	/**
	 * コンボボックスの編集用コンポーネント。
	 */
	private class ChoiceComboxTextField extends JTextFieldEx implements DocumentListener {

		public ChoiceComboxTextField() {
			super("");
			// Listens to its own document so the description and delayed update follow every edit;
			// non-opaque so the combo's background shows through.
			getDocument().addDocumentListener(this);
			setOpaque(false);
			updateDescription();
		}
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setText(String text) {
			// Setting identical text is skipped, which avoids document events, description
			// recomputation and a delayed update.
			if (getText().equals(text)) {
				return;
			}
			super.setText(text);
		}

		/**
		 * 説明を更新する。
		 */
		private void updateDescription() {
			// Descriptions are only shown for label keys.
			if (!getKey().isLabel()) {
				return;
			}

			String description = null;
			Color color = getDescriptionColor();
			// Example: empty text, a dynamic default and label "X" give "(X)" in the auto color; a
			// non-empty value with a label uses the info color; no label clears the description
			// and keeps the current color.
			String value = getText();
			String label = getKey().getLabel(value, getValueMap());
			if (!StringUtils.isEmpty(label)) {
				description = "(" + label + ")";
				color = value.isEmpty() && getKey().isDynamicDefault() ? WidgetConstants.AUTO_FONT_COLOR : WidgetConstants.INFO_FONT_COLOR;
			}
			setDescriptionColor(color);
			setDescription(description);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void fireActionPerformed() {
			// Widens the visibility of the text field's action firing to public.
			super.fireActionPerformed();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void insertUpdate(DocumentEvent event) {
			// Inserts and removes refresh the label description and ask the delayed updater to
			// write the value; attribute-only changes are ignored.
			updateDescription();
			getDelayedUpdater().requestAction();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void changedUpdate(DocumentEvent event) {}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void removeUpdate(DocumentEvent event) {
			updateDescription();
			getDelayedUpdater().requestAction();
		}
	}

	/**
	 * コンボボックスのポップアップリスナー。
	 */
	private class ComboBoxPopupMenuListener implements PopupMenuListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
			// The popup is refilled from the choice provider each time it opens; an editable combo
			// also passes its current editor item to the model as a prefix.
			JComboBox<?> combobox = Utility.cast(event.getSource());
			ChoiceComboboxModel model = (ChoiceComboboxModel) combobox.getModel();
			Object prefix = combobox.isEditable() ? ChoiceKeyWidget.this.combobox.getEditor().getItem() : null;
			model.setData(getKey().getChoiceProvider().getChoices(getValueMap()), prefix);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void popupMenuCanceled(PopupMenuEvent event) {}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void intervalAdded(ListDataEvent event) {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void intervalRemoved(ListDataEvent event) {
	}

	/**
	 * データ変更時に選択肢の選択状態を解除する。
	 */
	@Override
	public void contentsChanged(ListDataEvent event) {
		// Only contents events whose first index is -2 clear the popup list's selection.
		if (event.getIndex0() == -2) {
			JList<?> list = SubstanceUIUtility.getComboList(combobox);
			if (list != null) {
				list.clearSelection();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// Fired when an item is chosen or Enter is pressed in the editor; writes the combo's value
		// through update().
		update();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseClicked(MouseEvent event) {}

	/**
	 * Pressing the arrow button of an editable combo clears the model's filter before the list
	 * opens.
	 */
	@Override
	public void mousePressed(MouseEvent event) {
		// コンボボックス展開時にフィルタリングを無効化する
		ChoiceComboboxModel model = (ChoiceComboboxModel) combobox.getModel();
		if (combobox.isEditable()) {
			model.clearFilter();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseReleased(MouseEvent event) {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseEntered(MouseEvent event) {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseExited(MouseEvent event) {}
}
