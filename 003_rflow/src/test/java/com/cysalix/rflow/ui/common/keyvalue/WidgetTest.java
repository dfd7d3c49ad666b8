package com.cysalix.rflow.ui.common.keyvalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cysalix.rflow.core.app.r.RScript;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.NodePropertyView;
import com.cysalix.rflow.ui.app.r.RScriptDialogView;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * Dialog widgets built headless, as their views build them.
 */
public class WidgetTest {

	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A widget's parts exist, with the values, as soon as its creator has it. */
	@Test
	public void partsExistWhenCreated() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			RScript script = new RScript();
			script.putValue(RScript.KEY_SCRIPT, "zz <- 1");
			RScriptDialogView dialog = new RScriptDialogView(script, new ViewWidgetNode(RScriptDialogView.class));
			assertEquals("zz <- 1", find(dialog, JTextComponent.class).getText());

			NodeProperty property = new NodeProperty();
			property.setTitle("My node");
			NodePropertyView.TitleView title = new NodePropertyView.TitleView(property,
					new ViewWidgetNode(NodePropertyView.TitleView.class));
			assertEquals("My node", find(title, JTextComponent.class).getText());
		});
	}

	/** Typing into a choice box or a choice table cell, which refilters the list, keeps the text. */
	@Test
	public void typingIntoChoiceBoxesKeepsTheText() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			RChoiceKey column = RChoiceKey.builder("x", "X").setValues("Sepal.Length", "Species").build();
			ValueMap map = new ValueMap();
			map.putValueQuietly(column, "");
			JComboBox<?> box = find((Container) WidgetFactory.getInstance().create(map, new KeyWidgetNode(column)),
					JComboBox.class);
			assertNotNull(box);

			ChoiceKey packages = ChoiceKey.builder("package", "Package").setValues("MASS", "Matrix", "stats")
					.setChoiceEditable(true).build();
			TableChoiceComboBox cell = new TableChoiceComboBox(null, packages, new ValueMap(), false);

			for (JComboBox<?> combo : new JComboBox<?>[] { box, cell }) {
				String word = combo == box ? "Species" : "MASS";
				JTextComponent field = (JTextComponent) combo.getEditor().getEditorComponent();
				for (char c : word.toCharArray()) {
					field.replaceSelection(String.valueOf(c));
				}
				assertEquals(word, field.getText());
			}
		});
	}
}
