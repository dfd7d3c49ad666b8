/*
 * Binds one key of a value map to a Swing widget in both directions. Edits flow out through
 * update, which either writes at once or defers the write through a lazily created delayed
 * executor. Map changes flow back in through valueChanged, which schedules a widget refresh. The
 * changingValue flag is raised around the widget's own writes so the change events they cause do
 * not loop back into a refresh. While the view is displayable the widget is registered as a map
 * event handler, and validation errors are drawn as a small corner triangle with a matching
 * tooltip.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.CompoundValueError;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.DelayedExecutor;
import com.cysalix.rflow.ui.common.component.DocumentAdapter;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.LayerUI;

public abstract class KeyWidget extends Widget implements
        ValueChangeEventHandler
{

    /**
     * Created on first use by getDelayedUpdater; while null, update writes straight through
     * updateInternal.
     */
    private DelayedExecutor delayedUpdater;
    /**
     * Set when a refresh was requested while the widget was not showing; viewShown consumes and
     * clears it.
     */
    private boolean valueChanged;
    /**
     * True only while this widget writes its own key or its link flag, so the change events those
     * writes raise do not trigger a refresh of this widget.
     */
    private boolean changingValue;
    /**
     * Cached by refreshError; null means the validation context reported no errors for the key.
     */
    private ValueError error;
    /**
     * Set on the first removal from display; after that, each redisplay refreshes the widget from
     * the map, because changes made while it was unregistered were not delivered.
     */
    private boolean everRemoved;

    public KeyWidget(ValueMap valueMap, WidgetNode node)
    {
        super(valueMap, node);
        // Computes the initial error mark so an invalid value is flagged before any edit.
        refreshError();
    }

    public Key<?> getKey()
    {
        return getWidgetNode().getKey();
    }

    public KeyWidgetNode getWidgetNode()
    {
        return (KeyWidgetNode) super.getWidgetNode();
    }

    /**
     * Current value read from the widget's controls; updateInternal writes it to the map.
     */
    protected abstract Object getValue();

    @Override
    public boolean startEditing()
    {
        return false;
    }

    @Override
    public Widget getWidget(Key<?> key)
    {
        // Matches only this widget's own key; any other key yields null.
        return getWidgetNode().getKey().equals(key) ? this : null;
    }

    public Object getKeyValue()
    {
        return getValueMap().getValue(getKey());
    }

    /**
     * Only atomic keys are written back, and every write path checks this first.
     */
    protected boolean supportsUpdate()
    {
        return getKey().isAtomic();
    }

    /**
     * Flushes a pending deferred write synchronously. Does nothing if no delayed updater was ever
     * created, the content is not loaded or the widget is not displayable.
     */
    public void updateImmediately()
    {
        if (isContentLoaded() && isDisplayable() && supportsUpdate()
                && delayedUpdater != null)
        {
            delayedUpdater.fireWaitingActionSync();
        }
    }

    /**
     * Once a delayed updater exists, every request goes through it so it stays in step with
     * deferred writes already waiting; before that, the write happens at once.
     */
    protected void update()
    {
        if (supportsUpdate())
        {
            if (delayedUpdater != null)
            {
                delayedUpdater.requestAction(true);
            } else
            {
                updateInternal();
            }
        }
    }

    /**
     * Quiet-update keys take the quiet path; other keys are written with changingValue raised so
     * this widget's own change event is not treated as an outside change.
     */
    protected void updateInternal()
    {
        if (supportsUpdate())
        {
            if (getKey().isQuietUpdate())
            {
                updateQuietly();
            } else
            {
                changingValue = true;
                getValueMap().putValue(getKey(), getValue());
                changingValue = false;
            }
        }
    }

    protected void updateQuietly()
    {
        // The extra true argument selects the quiet variant of putValue.
        if (supportsUpdate())
            getValueMap().putValue(getKey(), getValue(), true);
    }

    protected DelayedExecutor getDelayedUpdater()
    {
        if (delayedUpdater == null)
        {
            // The runnable calls updateInternal, so deferred writes obey the same atomic and quiet
            // rules as direct ones; 800 is the delay handed to the executor.
            delayedUpdater = new DelayedExecutor(new Runnable()
            {

                public void run()
                {
                    updateInternal();
                }
            }, 800);
        }
        return delayedUpdater;
    }

    /**
     * For frequent-update keys every document edit calls update. Otherwise each edit goes to the
     * delayed updater, creating it on the first edit, and from then on update also routes through
     * it.
     */
    protected DocumentListener createUpdateDocumentListener()
    {
        if (getKey().isFrequentUpdate())
        {
            return new DocumentListener()
            {

                @Override
                public void removeUpdate(DocumentEvent e)
                {
                    update();
                }

                @Override
                public void insertUpdate(DocumentEvent e)
                {
                    update();
                }

                @Override
                public void changedUpdate(DocumentEvent e)
                {
                    update();
                }
            };
        } else
        {
            return new DocumentListener()
            {

                @Override
                public void removeUpdate(DocumentEvent e)
                {
                    getDelayedUpdater().requestAction();
                }

                @Override
                public void insertUpdate(DocumentEvent e)
                {
                    getDelayedUpdater().requestAction();
                }

                @Override
                public void changedUpdate(DocumentEvent e)
                {
                    getDelayedUpdater().requestAction();
                }
            };
        }
    }

    /**
     * Commits the value when focus leaves the control; gaining focus does nothing.
     */
    protected FocusListener createUpdateFocusListener()
    {
        return new FocusListener()
        {

            @Override
            public void focusLost(FocusEvent e)
            {
                update();
            }

            public void focusGained(FocusEvent e)
            {
            };
        };
    }

    /**
     * Subclasses return true to refresh from the map when the node asks for auto update.
     */
    protected boolean supportsAutoUpdate()
    {
        return false;
    }

    /**
     * Subclasses return true to let the key's auto value link drive refreshes.
     */
    protected boolean supportsAutoValueLink()
    {
        return false;
    }

    protected boolean isError()
    {
        return error != null;
    }

    public ValueError getError()
    {
        return error;
    }

    /**
     * Skipped entirely when validation is off. Otherwise a later task reads the key's error list,
     * wraps a non-empty list in a CompoundValueError and clears the field for a null or empty
     * list. The repaint check compares references, so any non-empty result repaints, because a new
     * wrapper is built each time.
     */
    private void refreshError()
    {
        if (!getValueMap().isValidationEnabled())
        {
            return;
        }

        UIUtility.invokeLater(new Runnable()
        {

            public void run()
            {
                List<ValueError> error = getValueMap().getValidationContext()
                        .getError(getKey());
                ValueError prevError = KeyWidget.this.error;
                if (error != null && !error.isEmpty())
                {
                    KeyWidget.this.error = new CompoundValueError(getKey(),
                            error);
                } else
                {
                    KeyWidget.this.error = null;
                }

                if (prevError != KeyWidget.this.error)
                {
                    repaint();
                }
            }
        });
    }

    /**
     * Wraps the view in a JLayer whose UI draws the error mark and manages the error tooltip.
     */
    @SuppressWarnings("unchecked")
    protected JLayer<Component> createLayer(Component view)
    {
        return new JLayer<Component>(view, new WidgetLayerUI());
    }

    protected class WidgetLayerUI extends LayerUI<Component>
    {

        @Override
        public void installUI(JComponent c)
        {
            // The layer needs this mask to receive the view subtree's mouse and motion events;
            // uninstallUI resets it to 0.
            super.installUI(c);
            ((JLayer<?>) c).setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK
                    | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        @Override
        public void uninstallUI(JComponent c)
        {
            super.uninstallUI(c);
            ((JLayer<?>) c).setLayerEventMask(0);
        }

        @Override
        protected void processMouseEvent(MouseEvent e,
                JLayer<? extends Component> l)
        {
            // Clears the tooltip when the pointer leaves the view itself.
            if (e.getID() == MouseEvent.MOUSE_EXITED
                    && e.getSource() == l.getView())
            {
                JComponent component = (JComponent) l.getView();
                if (component.getToolTipText() != null)
                    component.setToolTipText(null);
            }
        }

        @Override
        protected void processMouseMotionEvent(MouseEvent e,
                JLayer<? extends Component> l)
        {
            if (e.getID() == MouseEvent.MOUSE_MOVED)
            {
                Point p = SwingUtilities.convertPoint((Component) e.getSource(),
                        e.getPoint(), l);
                // A 15 by 15 pixel hot zone in the layer's top-left corner covers the triangle
                // drawn at 1 to 6. Inside it the error message is shown as HTML; outside it, the
                // tooltip is cleared. The null check keeps the HTML from being rebuilt on every
                // move.
                if (p.getX() < 15 && p.getY() < 15)
                {
                    JComponent component = (JComponent) l.getView();
                    if (component.getToolTipText() == null)
                    {
                        if (isError())
                            component.setToolTipText(UIUtility
                                    .convertToHTML(getError().getMessage(false,
                                            false)));
                    }
                } else
                {
                    JComponent component = (JComponent) l.getView();
                    if (component.getToolTipText() != null)
                        component.setToolTipText(null);
                }
            }
        }

        @Override
        public void paint(Graphics g, JComponent c)
        {
            super.paint(g, c);
            // Drawn after the view so the mark sits on top of it.
            paintErrorMark(g);
        }

    }

    protected void paintErrorMark(Graphics g)
    {
        if (!isError())
            return;

        // Works on a copy so the composite change does not leak into the caller's Graphics; the
        // copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        // SRC_ATOP at 0.7 alpha tints only pixels the view has already painted.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,
                0.7f));

        // Gives a triangle with corners (1,1), (6,1) and (1,6).
        int x = 1, y = 1, w = 5;

        g2d.setPaint(WidgetConstants.getErrorColor(getError()));
        g2d.fillPolygon(new int[] { x, x + w, x }, new int[] { y, y, y + w }, 3);

        g2d.dispose();
    }

    protected void viewDidBecomeDisplayable()
    {
        super.viewDidBecomeDisplayable();

        // add event handler
        getValueMap().removeEventHandler(this);
        // Removing first keeps the handler registered once even if this runs twice in a row.
        getValueMap().addEventHandler(this);

        // update widget
        if (everRemoved)
        {
            if (supportsAutoValueLink()
                    && getKey().getAutoValueLink() != null)
            {
                requestUpdateWidget();
            } else if (supportsAutoUpdate()
                    && getWidgetNode().isAutoUpdate())
            {
                requestUpdateWidget();
            }
        }
    }

    protected void viewDidBecomeUndisplayable()
    {
        super.viewDidBecomeUndisplayable();

        // update data
        if (delayedUpdater != null)
        {
            // Pushes any pending edit into the map before unregistering, so it is not lost once
            // events stop arriving.
            delayedUpdater.fireWaitingActionSync();
        }

        // remove event handler
        getValueMap().removeEventHandler(this);

        // remember
        everRemoved = true;
    }

    /**
     * Applies a refresh deferred while hidden, then revalidates the key and re-reads its error.
     */
    protected void viewShown()
    {
        super.viewShown();
        if (valueChanged)
        {
            UIUtility.invokeLater(() -> updateWidgetValue());
            valueChanged = false;
        }
        getValueMap().validate(getKey());
        refreshError();
    }

    protected void valueChanged()
    {
    }

    protected void autoValueLinkChanged()
    {
        autoValueLinkStateChanged();
    }

    @Override
    public void valueChanged(ValueChangeEvent event)
    {
        // Events for other keys still re-read this key's error. If the other key is this key's
        // link flag and the change did not come from this widget, autoValueLinkChanged runs.
        if (!getKey().equals(event.getKey()))
        {
            refreshError();
            if (event.getKey().equals(getAutoValueLinkKey()))
            {
                if (!changingValue)
                    autoValueLinkChanged();
            }
            return;
        }

        valueChanged();
        refreshError();
        // For this widget's own key, the auto value link takes precedence over plain auto update,
        // and self-caused changes never trigger a refresh.
        if (supportsAutoValueLink()
                && getKey().getAutoValueLink() != null)
        {
            if (!changingValue)
                requestUpdateWidget();
        } else if (supportsAutoUpdate() && getWidgetNode().isAutoUpdate()
                && !changingValue)
        {
            requestUpdateWidget();
        }
    }

    protected void visibleStateChanged()
    {
        refreshError();
    }

    protected void enableStateChanged()
    {
        refreshError();
    }

    /**
     * A showing widget refreshes in a later task; a hidden one only sets valueChanged for
     * viewShown to apply.
     */
    private void requestUpdateWidget()
    {
        if (isShowing())
            UIUtility.invokeLater(() -> updateWidgetValue());
        else
            valueChanged = true;
    }

    private BoolKey getAutoValueLinkKey()
    {
        return getKey().getAutoValueLinkKey();
    }

    protected boolean isAutoValueLinkEnabled()
    {
        return getValueMap().getValue(getAutoValueLinkKey()).booleanValue();
    }

    protected void autoValueLinkStateChanged()
    {
    }

    /**
     * Toggle bound to the key's link flag. Selecting it writes true with changingValue raised and
     * pulls the linked value into the widget; deselecting only writes false. Both cases notify
     * autoValueLinkStateChanged.
     */
    protected class AutoValueLinkButton extends JToggleButton implements
            ItemListener
    {

        public AutoValueLinkButton()
        {
            setIcon(Icons.getIcon("16/link.png"));
            setSelected(isAutoValueLinkEnabled());
            addItemListener(this);
            putClientProperty("substancelaf.componentFlat", Boolean.TRUE);
            setFocusable(false);
        }

        @Override
        public void itemStateChanged(ItemEvent e)
        {
            BoolKey key = getAutoValueLinkKey();

            boolean autoValue = e.getStateChange() == ItemEvent.SELECTED;
            changingValue = true;
            getValueMap().putValue(key, autoValue);
            changingValue = false;
            if (autoValue)
            {
                requestUpdateWidget();
            }

            autoValueLinkStateChanged();
        }

        public void updateWidget()
        {
            // The listener is detached while syncing so setSelected does not write the flag back
            // to the map.
            removeItemListener(this);
            BoolKey key = getAutoValueLinkKey();
            setSelected(getValueMap().getValue(key).booleanValue());
            addItemListener(this);
        }
    }

    /**
     * Any document edit deselects the link button unless isUpdating() is true, so typed input ends
     * the automatic link.
     */
    protected DocumentListener createAutoValueDocumentListener(
            final JToggleButton linkButton)
    {
        return new DocumentAdapter()
        {

            @Override
            public void documentUpdate(DocumentEvent e)
            {
                if (!isUpdating())
                    linkButton.setSelected(false);
            }
        };
    }

    protected AutoValueLinkButton createAutoValueLinkButton()
    {
        return new AutoValueLinkButton();
    }
}
