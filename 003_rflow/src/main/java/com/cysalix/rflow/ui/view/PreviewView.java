/*
 * Shows a preview for the item selected most recently, listening for item-selection events from
 * construction onward. The item is stored each time, but its preview view is built only while this
 * view is showing; otherwise building waits until viewShown.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.SwitchPanel;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.item.ItemSelectionEvent;
import com.cysalix.rflow.ui.common.item.ItemSelectionEventHandler;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;
import java.awt.Component;

public class PreviewView extends View implements ItemSelectionEventHandler {

    private SwitchPanel switchPanel;

    private Item reserved;

    public PreviewView() {
        setTitle(Messages.getString("View.Preview.title"));
        setIcon(Icons.getIcon("16/page_white_magnify.png"));
        setLayout(new BorderLayout());

        // switch panel
        switchPanel = new SwitchPanel();
        add(switchPanel, BorderLayout.CENTER);

        EventManager.getInstance().registerEventHandler(ItemSelectionEvent.class, this);
    }

    /**
     * Unloads the previous preview view before the swap and clears the tab's busy indicator.
     */
    private void setView(View view) {
        Component com = switchPanel.get();

        if (com instanceof View) {
            ((View) com).unloadView();
        }

        updateTabBusy(false);
        switchPanel.set(view);
    }

    private void updatePreview() {
        if (isShowing()) {
            setView(createView(reserved));
        }
    }

    private View createView(Item item) {
        // A null item gives a null view without calling into any item.
        if (item == null) {
            return null;
        }
        return item.createPreviewView();
    }

    @Override
    public void itemSelected(ItemSelectionEvent e) {
        this.reserved = e.getItem();
        updatePreview();
    }

    @Override
    protected void viewShown() {
        updatePreview();
    }

}
