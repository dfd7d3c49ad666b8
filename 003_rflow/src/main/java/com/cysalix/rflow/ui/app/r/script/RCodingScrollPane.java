/*
 * Adds breakpoint and error markers to the gutter of an R code editor and keeps them in step with
 * a flow node's model and the text area's parser notices. The model stores breakpoints as signed
 * 1-based line numbers: positive means enabled, negative means disabled. A click on the icon
 * column moves a line through none, enabled and disabled, updating the icons and the model and
 * firing node events. Breakpoint events from elsewhere redraw all breakpoint icons from the model.
 * Parser-notice and font changes refresh the error icons or the line-number font. uninstall
 * removes the two property listeners the constructor adds.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.node.NodeBreakpointChangeListener;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.util.GraphicsUtility;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.parser.DefaultParserNotice;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;
import org.fife.ui.rtextarea.GutterIconInfo;
import org.fife.ui.rtextarea.IconRowHeader;

@SuppressWarnings("serial")
public class RCodingScrollPane extends SimpleCodingScrollPane implements NodeBreakpointChangeListener, PropertyChangeListener {
	/**
	 * Icons are told apart by identity against these constants, so breakpoint icons must be added
	 * with these exact instances.
	 */
	public static final Icon BREAKPOINT = GraphicsUtility.createCircleIcon(16, 3, Color.ORANGE);
	public static final Icon UNABLED_BREAKPOINT = GraphicsUtility.createCircleIcon(16, 3, Color.LIGHT_GRAY);

	private FlowNode node;

	/**
	 * Non-null when error icons may have been added, so updateErrorIcons sweeps old icons only
	 * then. It holds the last DefaultParserNotice seen.
	 */
	private DefaultParserNotice errorNotice;

	/**
	 * True while toggleBreakpoint fires its own events, so nodeBreakpointChanged does not rebuild
	 * the icons in the middle of that change.
	 */
	private boolean lockBreakpointChanged;
	private ToggleBreakpointCoding toggleBreakpointCoding;

	private static final String PROPERTY_FONT = "font"; //$NON-NLS-1$

	public RCodingScrollPane(final AbstractRCodingTextArea textArea, final FlowNode node) {
		super(textArea);

		toggleBreakpointCoding = new RCodingScrollPane.ToggleBreakpointCoding();

		this.node = node;

		// Enabled before getIconRowHeader is used below. That method looks for the header among
		// the gutter's parts and returns null when there is none.
		setIconRowHeaderEnabled(true);
		// Breakpoints need a node and an editable text area. Without both, no click listener is
		// added and no breakpoint icons are drawn.
		if(isBreakpointEnabled()) {
			getIconRowHeader().addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if(UIUtility.isLeftMouseButton(e)) {
						Point p = e.getPoint();
						try {
							toggleBreakpoint(p);
						} catch(BadLocationException ble) {
							// ignore
						}
					}
				}
			});
		}

		if(isBreakpointEnabled()) {
			updateBreakpointIcons();
		}

		updateErrorIcons();

		updateFont();

		textArea.addPropertyChangeListener("RSTA.parserNotices", this); //$NON-NLS-1$
		textArea.addPropertyChangeListener(PROPERTY_FONT, this);
	}

	/**
	 * Removes the two property listeners the constructor added. Until it is called, the text area
	 * keeps this pane as a listener.
	 */
	public void uninstall() {
		getTextArea().removePropertyChangeListener("RSTA.parserNotices", this); //$NON-NLS-1$
		getTextArea().removePropertyChangeListener(PROPERTY_FONT, this);
	}

	@Override
	public AbstractRCodingTextArea getTextArea() {
		return (AbstractRCodingTextArea) super.getTextArea();
	}

	private IconRowHeader getIconRowHeader() {
		// The gutter holds its icon area as one of its parts once the icon row header is enabled.
		for(Component part : getGutter().getComponents()) {
			if(part instanceof IconRowHeader) {
				return (IconRowHeader) part;
			}
		}
		return null;
	}

	private boolean isBreakpointEnabled() {
		return node != null && getTextArea().isEditable();
	}

	public void updateErrorIcons() {
		ImageIcon errorIcon = FileResource.getIcon("img/error_16.png"); //$NON-NLS-1$
		// Old error icons are looked for only when a notice was recorded before. They are matched
		// by identity, which relies on FileResource.getIcon handing back the same instance each
		// time.
		if(errorNotice != null) {
			errorNotice = null;
			for(int line = 0; line < getTextArea().getLineCount(); line++) {
				try {
					GutterIconInfo[] trackingIcons = getIconRowHeader().getTrackingIcons(line);
					for(int i = 0; i < trackingIcons.length; i++) {
						if(trackingIcons[i].getIcon() == errorIcon) {
							getIconRowHeader().removeTrackingIcon(trackingIcons[i]);
						}
					}
				} catch(BadLocationException ble) {
					// ignore
				}

			}
		}
		// Each DefaultParserNotice at warning level or worse gets an icon at the start of its
		// line. Lower-level notices are still recorded in errorNotice.
		for(Object notice : getTextArea().getParserNotices()) {
			if(notice instanceof DefaultParserNotice) {
				errorNotice = (DefaultParserNotice) notice;
				if(errorNotice.getLevel().isEqualToOrWorseThan(ParserNotice.Level.WARNING)) {
					try {
						getIconRowHeader().addOffsetTrackingIcon(getTextArea().getLineStartOffset(errorNotice.getLine()), errorIcon, errorNotice.getMessage());
					} catch(BadLocationException ble) {
						// ignore
					}
				}
			}
		}
	}

	/**
	 * Rebuilds from scratch: every breakpoint icon is removed, then the model is drawn again. For
	 * example, -5 puts a grey icon at line index 4, and 7 puts an orange one at index 6.
	 */
	public void updateBreakpointIcons() {
		for(int line = 0; line < getTextArea().getLineCount(); line++) {
			try {
				GutterIconInfo[] trackingIcons = getIconRowHeader().getTrackingIcons(line);
				for(int i = 0; i < trackingIcons.length; i++) {
					Icon icon = trackingIcons[i].getIcon();
					if(icon == BREAKPOINT || icon == UNABLED_BREAKPOINT) {
						getIconRowHeader().removeTrackingIcon(trackingIcons[i]);
					}
				}
			} catch(BadLocationException ble) {
				// ignore
			}

		}
		// positive line numbers are enabled breakpoints, negative ones disabled
		for(Integer breakpoint : node.getModel().getBreakpoints()) {
			try {
				int line = Math.abs(breakpoint);
				Icon icon = breakpoint > 0 ? BREAKPOINT : UNABLED_BREAKPOINT;
				getIconRowHeader().addOffsetTrackingIcon(getTextArea().getLineStartOffset(line - 1), icon);
			} catch(BadLocationException ble) {
				// ignore
			}
		}
	}

	/**
	 * Reads the breakpoints back from the icons, the inverse of updateBreakpointIcons: a grey icon
	 * on line index 4 gives -5 and an orange one gives 5. The break keeps one entry per line, and
	 * the list comes out in line order.
	 */
	public List<Integer> getBreakpoints() {
		List<Integer> breakpoints = new ArrayList<>();
		for(int line = 0; line < getTextArea().getLineCount(); line++) {
			try {
				GutterIconInfo[] trackingIcons = getIconRowHeader().getTrackingIcons(line);
				for(int i = 0; i < trackingIcons.length; i++) {
					if(trackingIcons[i].getIcon() == UNABLED_BREAKPOINT) {
						breakpoints.add(-(line + 1));
						break;
					}
					if(trackingIcons[i].getIcon() == BREAKPOINT) {
						breakpoints.add(line + 1);
						break;
					}
				}
			} catch(BadLocationException ble) {
				// ignore
			}
		}
		return breakpoints;
	}

	/**
	 * Maps a click point to the text offset under it, then to that offset's 0-based line.
	 */
	public void toggleBreakpoint(Point point) throws BadLocationException {
		int pos = getTextArea().viewToModel(point);
		toggleBreakpoint(getTextArea().getLineOfOffset(pos));
	}

	/**
	 * Moves the line through three states: none to enabled (added as line+1, then re-sorted by
	 * absolute value), enabled to disabled (negated), and disabled to none (removed). The state
	 * pairs fired here map none, disabled and enabled to 0, 1 and 2.
	 */
	public void toggleBreakpoint(int line) throws BadLocationException {
		if(node == null) {
			return;
		}

		List<Integer> breakpoints = node.getModel().getBreakpoints();

		// Finds the model entry for this line whatever its sign; line index 4 matches either 5 or
		// -5.
		int index = -1;
		for(int i = 0; i < breakpoints.size(); i++) {
			if(Integer.valueOf(Math.abs(breakpoints.get(i))).equals(line + 1)) {
				index = i;
				break;
			}
		}

		lockBreakpointChanged = true;

		GutterIconInfo[] trackingIcons = getIconRowHeader().getTrackingIcons(line);
		// An existing entry changes only when the line shows exactly one icon and that icon is a
		// breakpoint. A new breakpoint is added only when the line has no icon at all. Any other
		// combination leaves both the icons and the model as they were.
		if(index >= 0 && trackingIcons.length > 0) {
			if(trackingIcons.length == 1) {
				GutterIconInfo tracking = trackingIcons[0];
				Icon icon = tracking.getIcon();
				if(icon == BREAKPOINT || icon == UNABLED_BREAKPOINT) {
					getGutter().removeTrackingIcon(tracking);
					if(icon == BREAKPOINT) {
						getGutter().addOffsetTrackingIcon(tracking.getMarkedOffset(), UNABLED_BREAKPOINT);

						breakpoints.set(index, -Math.abs(breakpoints.get(index)));

						toggleBreakpointCoding.doAction("off"); //$NON-NLS-1$
						FlowNode.fireNodeBreakpointChanged(node, 2, 1, false);
					} else if(icon == UNABLED_BREAKPOINT) {
						breakpoints.remove(index);

						toggleBreakpointCoding.doAction("none"); //$NON-NLS-1$
						FlowNode.fireNodeBreakpointChanged(node, 1, 0, false);
					}
				}
			}
		} else if(trackingIcons.length == 0) {
			getIconRowHeader().addOffsetTrackingIcon(getTextArea().getLineStartOffset(line), BREAKPOINT);

			breakpoints.add(line + 1);
			Collections.sort(breakpoints, NodeModel.ABS_COMPARATOR);

			toggleBreakpointCoding.doAction("on"); //$NON-NLS-1$
			FlowNode.fireNodeBreakpointChanged(node, 0, 2, false);
		}

		lockBreakpointChanged = false;

		// Fired on every call that gets this far, even when neither branch changed anything.
		FlowNode.fireNodeModelChanged(node);
	}

	private void updateFont() {
		getGutter().setLineNumberFont(getTextArea().getFont());
	}

	@Override
	public void nodeBreakpointChanged(FlowNode node, int oldState, int newState) {
		if(lockBreakpointChanged) {
			return;
		}
		// Events for other nodes are ignored; the check compares node identity.
		if(this.node != node) {
			return;
		}
		updateBreakpointIcons();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if("RSTA.parserNotices".equals(evt.getPropertyName())) { //$NON-NLS-1$
			updateErrorIcons();
		} else if(PROPERTY_FONT.equals(evt.getPropertyName())) {
			updateFont();
		}
	}

	/**
	 * Its action body is empty. toggleBreakpoint calls doAction with the name of the new state:
	 * on, off or none.
	 */
	private static class ToggleBreakpointCoding extends LoggableAction {
		@Override
		public void action(ActionEvent e) {
			// do nothing
		}
	}	
}
