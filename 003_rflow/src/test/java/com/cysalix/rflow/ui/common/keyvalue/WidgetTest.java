/*
 * Tests of key-value dialog widgets, run on the Swing event thread through invokeAndWait. They
 * check that widgets hold their values as soon as they are built, that typing one character at a
 * time into an editable choice box keeps the text, and that a label a key link hides comes back
 * when the linked value changes. The find helper walks the component tree to reach the inner Swing
 * part each test checks.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cysalix.rflow.core.app.r.RScript;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.NodePropertyView;
import com.cysalix.rflow.ui.app.r.RScriptDialogView;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * Dialog widgets built headless, as their views build them.
 */
public class WidgetTest {

	/**
	 * Searches depth-first in child order and tests each child before its descendants; it returns
	 * the first match, or null when nothing matches or the container is empty. For example, in a
	 * panel holding a label and a subpanel with a text field, a search for JTextComponent checks
	 * the label, then the subpanel, then returns the field.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			// Every Swing component is a Container, so the search also goes into composite widgets
			// such as combo boxes.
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
		// An assertion that fails inside invokeAndWait reaches the test as an
		// InvocationTargetException, so the test still fails.
		SwingUtilities.invokeAndWait(() -> {
			RScript script = new RScript();
			script.putValue(RScript.KEY_SCRIPT, "zz <- 1");
			RScriptDialogView dialog = new RScriptDialogView(script, new ViewWidgetNode(RScriptDialogView.class));
			// The text is read straight after construction, with no pack or show, so the editor
			// must be filled by the constructor itself.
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

			// The same typing loop runs on the form widget and on the table cell, and each types a
			// word from its own choice list.
			for (JComboBox<?> combo : new JComboBox<?>[] { box, cell }) {
				String word = combo == box ? "Species" : "MASS";
				JTextComponent field = (JTextComponent) combo.getEditor().getEditorComponent();
				for (char c : word.toCharArray()) {
					// Each character is a separate insert into the document, so anything that
					// reacts to an edit runs between keystrokes; all seven letters of "Species"
					// and all four of "MASS" must survive.
					field.replaceSelection(String.valueOf(c));
				}
				assertEquals(word, field.getText());
			}
		});
	}

	/** A widget that a key link hides takes its label in the form with it. */
	@Test
	public void labelFollowsItsWidgetsKeyLink() throws Exception {
		BoolKey two = BoolKey.builder("two", "Two").build();
		StrKey y = StrKey.builder("y", "Y").setKeyLink(two, "VISIBLE_ON", true).build();
		ValueMap map = new ValueMap();
		// Both keys get values before the widget is built: two is false, so y starts hidden.
		map.putValueQuietly(two, false);
		map.putValueQuietly(y, "");
		JFrame frame = new JFrame();
		// A one-element array lets the lambda hand the widget out, because a captured local must
		// be effectively final.
		Widget[] widget = new Widget[1];
		SwingUtilities.invokeAndWait(() -> {
			frame.add(WidgetFactory.getInstance().create(map, new PanelWidgetNode().addKeys(two, y)));
			frame.pack();
			widget[0] = find(frame.getContentPane(), StrKeyWidget.class);
		});
		try {
			SwingUtilities.invokeAndWait(() -> assertFalse(widget[0].getLabel().isVisible()));
			// This is called off the event thread; the next invokeAndWait queues behind whatever
			// the change posted, so the check sees its effect.
			map.putValue(two, true);
			SwingUtilities.invokeAndWait(() -> assertTrue(widget[0].getLabel().isVisible()));
		} finally {
			// The frame is disposed in finally so that a failed assertion does not leave it alive.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
