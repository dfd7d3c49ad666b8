/*
 * Shows and edits the command of the single picked flow node in a one-line code field. Picking
 * exactly one vertex loads that node's model through setModel, and any other pick count empties
 * and locks the field. Edits reach the model only when the field loses focus, and Enter forces
 * this by moving focus to the panel. The two listener fields take effect only once they are
 * registered on a PickedState and as a node-model listener.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.tool.CodingTextPane;

import edu.uci.ics.jung.visualization.PickedState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.text.BadLocationException;

@SuppressWarnings("serial")
public class CodeBar extends JPanel {
	CodingTextPane codeField = new CodingTextPane();
	/**
	 * Captured before any background change, so that editable nodes can get back the field's
	 * original colour after a read-only node has greyed it.
	 */
	final Color editableBackground = codeField.getBackground();
	FlowNode node;
	NodeModel model;
	public CodeBar() {
		setLayout(new BorderLayout());
		final Border focusBorder = new LineBorder(Color.GRAY,1),noFocusBorder = new LineBorder(Color.LIGHT_GRAY,1);
		setBorder(noFocusBorder);
		setMaximumSize(new Dimension(Integer.MAX_VALUE,25));
		setMinimumSize(new Dimension(0,25));
		codeField.setIntend(false);
		codeField.setFont(Prefs.CODE_FONT_12);
		codeField.addFocusListener( new FocusListener() {
			public void focusGained(FocusEvent e) {
				setBorder(focusBorder);
			}
			// Losing focus is the only commit point; both Enter and clicking elsewhere reach the
			// model through here.
			public void focusLost(FocusEvent e) {
				setBorder(noFocusBorder);
				sendCode2Model();
			}
		});
		codeField.addKeyListener(new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				if( e.isConsumed() )return;
				switch( e.getKeyCode() ){
				case KeyEvent.VK_ENTER:
					// Moving focus to this panel ends the edit, so focusLost commits the text;
					// consuming the event keeps the newline out of the field.
					requestFocus();
					e.consume();
					break;
				}
			}
		});
		add(codeField);
	}
	public void clear(){
		try {
			codeField.getDocument().remove(0,codeField.getDocument().getLength());
		} catch (BadLocationException e) {
		}
		codeField.setEditable(false);
	}
	public void setText(String text){
		if( text == null || text.length() < 1 )
			codeField.setText(" ");
		else
			codeField.setText(text);
        codeField.setCaretPosition(0);
	}
	private void sendCode2Model(){
		if( model != null && model.isEditable() ){
			try {
				// The copy is taken before setCommand, so listeners receive the previous command
				// as old.
				NodeModel old = model.copy();
				model.setCommand(codeField.getText());
				FlowNode.fireNodeModelChanged(node, old, model);
			} catch (IncompatibleCommandException e1) {
				// A rejected command stays in the field, fully selected, with focus given back for
				// correction.
				codeField.setSelectionStart( 0 );
				codeField.setSelectionEnd( codeField.getDocument().getLength() );
				codeField.requestFocus();
			}
		}
	}
	private void setModel( FlowNode node ){
		this.node = node;
		if( node != null )
			model = node.getModel();
		else
			model = null;
		if( model != null ){
			codeField.setEditable(model.isEditable());
			if( !model.isEditable()){
				// The field's parent is this panel, added in the constructor, so read-only nodes
				// take on the bar's background.
				codeField.setBackground(codeField.getParent().getBackground());
			}else{
				codeField.setBackground(editableBackground);
			}
			String c = model.getCommand();
			setText(model.isEditable()?c : this.omitCommand(c) );
		}else{
			codeField.setEditable(false);
			codeField.setBackground(codeField.getParent().getBackground());
			setText(null);
		}
	}

	private String omitCommand(String command) {
		// Each newline becomes two spaces and tabs are dropped; then a 60-character result keeps
		// its first 50 characters plus "...", 53 in all.
		String omitted = command.replaceAll("\n","  ");
		omitted = omitted.replaceAll("\t", "");
		if( omitted.length() > 50 ){
			omitted = omitted.substring(0,50) + "...";
		}
		return omitted;
	}

	final ItemListener pickedStateItemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    PickedState pickedState = (PickedState)e.getSource();
			if( pickedState.getPickedVertices().size() == 1 ){
				FlowNode node = (FlowNode)pickedState.getPickedVertices().iterator().next();
				setModel(node);
			}else{
				setModel( null );
			}
		}};

	final NodeModelChangeListener modelChangeListener = new NodeModelChangeListener(){
		public void nodeModelChanged(FlowNode node, NodeModel old, NodeModel model) {
			// Reloads only when the changed node is the one shown; changes to other nodes are
			// ignored.
			if( node == CodeBar.this.node ){
				setModel( node );
			} 
		}
	};
}
