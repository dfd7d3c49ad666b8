/*
 * Reports the end of a divider drag in any JXMultiSplitPane that encloses a given component. On
 * every hierarchy change it collects each such ancestor and moves its mouse and key listeners onto
 * that set. A mouse release or an Escape key typed on one of those panes calls the subclass's
 * dragFinished, and isDragging reports whether any of them has an active divider.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import org.jdesktop.swingx.JXMultiSplitPane;

@SuppressWarnings("unused")
public abstract class SplitPaneTracker
        implements HierarchyListener, MouseListener, KeyListener {

    private Component component;
    private List<JXMultiSplitPane> multiSplitPanes;

    public SplitPaneTracker(Component component) {
        this.component = component;
        this.component.addHierarchyListener(this);
    }

    private void setMultiSplitPane(List<JXMultiSplitPane> multiSplitPane) {
        // Each hierarchy change builds a new list, so this identity test only short-circuits when
        // both the old and new values are null.
        if (multiSplitPanes == multiSplitPane) {
            return;
        }
        // Detaching from every old pane before attaching to the new ones leaves a pane found in
        // both lists with one registration, not two.
        if (multiSplitPanes != null) {
            for (JXMultiSplitPane msp : multiSplitPanes) {
                msp.removeMouseListener(this);
                msp.removeKeyListener(this);
            }
        }
        this.multiSplitPanes = multiSplitPane;
        if (this.multiSplitPanes != null) {
            for (JXMultiSplitPane msp : multiSplitPanes) {
                msp.addMouseListener(this);
                msp.addKeyListener(this);
            }
        }
    }

    public boolean isDragging() {
        if (multiSplitPanes == null) {
            return false;
        }
        for (JXMultiSplitPane msp : multiSplitPanes) {
            if (msp.activeDivider() != null) {
                return true;
            }
        }
        return false;
    }

    protected abstract void dragFinished();

    @Override
    public void hierarchyChanged(HierarchyEvent e) {
        List<JXMultiSplitPane> multiSplitPanes = new ArrayList<JXMultiSplitPane>(2);
        Component comp = component;
        // Walks from the component up to the root, so the nearest pane comes first.
        while (comp != null) {
            if (comp instanceof JXMultiSplitPane) {
                multiSplitPanes.add((JXMultiSplitPane) comp);
            }
            comp = comp.getParent();
        }
        setMultiSplitPane(multiSplitPanes.isEmpty() ? null : multiSplitPanes);
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // key-typed events carry no key code, only the typed character
        char keyChar = e.getKeyChar();
        if (keyChar == KeyEvent.VK_ESCAPE) {
            dragFinished();
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Fires on any release over a tracked pane, whether or not a drag was in progress.
        dragFinished();
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

}
