/*
 * JTabbedPane that cannot take focus, switches tabs with the mouse wheel over the tab strip, and
 * keeps its font size in step with the BASIC_FONT_SIZE setting. A hierarchy listener subscribes to
 * settings changes while the pane is displayable and unsubscribes when it stops being so. Each
 * matching change reapplies the font.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.ui.util.FontSupport;

import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseWheelEvent;

import javax.swing.JTabbedPane;

/**
 * @see javax.swing.JTabbedPane
 */
public class RflowTabbedPane extends JTabbedPane {

    public RflowTabbedPane() {
        super();
        init();
    }

    public RflowTabbedPane(int tabPlacement, int tabLayoutPolicy) {
        super(tabPlacement, tabLayoutPolicy);
        init();
    }

    public RflowTabbedPane(int tabPlacement) {
        super(tabPlacement);
        init();
    }

    private void init() {
        setFocusable(false);

        addMouseWheelListener(new MouseHandler());

        refreshFont();

        addHierarchyListener(new DisplayableHandler());
    }

    /**
     * ホイールでタブ選択するためのマウスリスナ
     */
    private class MouseHandler extends MouseAdapter {
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // Only unit scrolling over a non-empty pane is handled; block scrolling is ignored.
            if (getTabCount() == 0) {
                return;
            }
            if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                return;
            }

            // Uses the first tab's bounds to find the bottom of the tab strip.
            Rectangle rect = getUI().getTabBounds(RflowTabbedPane.this, 0);
            if (e.getPoint().y > (rect.y + rect.height)) { // タブバーの下の領域でホイール操作が発生した場合は何もしない
                return;
            }

            // Positive rotation moves to the next tab, otherwise to the previous one. Out-of-range
            // indexes are dropped, so with tab 0 selected a wheel-up does nothing, and there is no
            // wrap-around.
            int index = getSelectedIndex();
            if (e.getWheelRotation() > 0) {
                index = index + 1;
            } else {
                index = index - 1;
            }
            if (index >= 0 && index < getTabCount()) {
                setSelectedIndex(index);
            }
        }
    }

    private void refreshFont() {
        setFont(FontSupport.getFont(getFont(), Settings.BASIC_FONT_SIZE));
    }

    private class DisplayableHandler extends DisplayableListener {

        private SettingsListener settingsListener;

        @Override
        protected void didBecomeDisplayable(HierarchyEvent e) {
            // The null check keeps repeated displayable events from registering a second handler.
            if (settingsListener == null) {
                settingsListener = new SettingsListener();
                Rflow.settings().addEventHandler(settingsListener);
            }
        }

        @Override
        protected void didBecomeUndisplayable(HierarchyEvent e) {
            // Clearing the field lets a later redisplay subscribe again.
            if (settingsListener != null) {
                Rflow.settings().removeEventHandler(settingsListener);
                settingsListener = null;
            }
        }

    }

    private class SettingsListener implements ValueChangeEventHandler {

        @Override
        public void valueChanged(ValueChangeEvent event) {
            if (Settings.BASIC_FONT_SIZE.equals(event.getKey())) {
                refreshFont();
            }
        }

    }

}
