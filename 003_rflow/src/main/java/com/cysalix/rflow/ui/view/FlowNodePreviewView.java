/*
 * Flow node preview view whose setActive ignores activation changes.
 */
package com.cysalix.rflow.ui.view;

public class FlowNodePreviewView extends AbstractFlowNodePreviewView {
    @Override
    protected void setActive(boolean active) {
        // Do nothing
    }
}
