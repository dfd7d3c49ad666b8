/*
 * Turns AWT hierarchy events into two overridable callbacks, one for a component becoming
 * displayable and one for it ceasing to be. hierarchyChanged drops events without the
 * DISPLAYABILITY_CHANGED bit, then reads the source's current state to choose the callback.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

/**
 * コンポーネントのdisplayableプロパティの変化に応じて、コールバックメソッドを呼び出すリスナー。
 */
public class DisplayableListener implements HierarchyListener {

    /**
     * 表示可能になったときのコールバック
     */
    protected void didBecomeDisplayable(final HierarchyEvent e) {

    }

    /**
     * 表示不可能になったときのコールバック
     */
    protected void didBecomeUndisplayable(final HierarchyEvent e) {

    }

    @Override
    public void hierarchyChanged(final HierarchyEvent e) {
        // only focus displayability change
        if (!isDisplayablityChanged(e)) {
            return;
        }

        Component src = e.getComponent();

        if (src == null) {
            return;
        }

        // The event arrives after the change, so the current state tells which way it went.
        if (src.isDisplayable()) {
            didBecomeDisplayable(e);
        } else {
            didBecomeUndisplayable(e);
        }
    }
    
    /**
     * bit演算でフラグ判定
     * @param e
     * @param bit
     * @return
     */
    public static boolean isFlagOn(HierarchyEvent e, int bit) {
        // Every bit of the mask must be set: flags 0b0110 with bit 0b0010 mask to 0b0010, which
        // equals bit, so the result is true.
        return (e.getChangeFlags() & bit) == bit;    	
    }

    
    /**
     * Displayableのフラグ判定
     * @param e
     */
    public static boolean isDisplayablityChanged(HierarchyEvent e) {
        return isFlagOn(e, HierarchyEvent.DISPLAYABILITY_CHANGED);
    }
}
