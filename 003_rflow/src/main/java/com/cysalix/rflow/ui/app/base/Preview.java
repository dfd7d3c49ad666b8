/*
 * Defines the calls a preview pane takes from outside, together with the widget-node keys
 * AbstractPreviewView reads: whether preview runs happen, whether a refresh button is added, the
 * default auto-refresh state and an optional settings key under which that state is stored.
 */
package com.cysalix.rflow.ui.app.base;

import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ObjectKey;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;

public interface Preview {

    /**
     * Client property key under which AbstractPreviewView stores itself on the topmost component
     * while not inside a window.
     */
    public static final String PROPERTY_PREVIEW = "PROPERTY_PREVIEW";

    public static final BoolKey PREVIEW_RUN =
            BoolKey.builder("PREVIEW_RUN", "").setDefaultValue(Boolean.TRUE).build();
    public static final BoolKey REFRESH_BUTTON =
            BoolKey.builder("REFRESH_BUTTON", "").setDefaultValue(Boolean.FALSE).build();

    public static final BoolKey AUTO_REFRESH_DEFAULT = BoolKey.builder("AUTOREFRESH_DEFAULT", "")
            .setDefaultValue(Boolean.TRUE).build();
    /**
     * Holds a BoolKey; when present, the auto-refresh choice is read from and written to settings
     * under it.
     */
    public static final ObjectKey AUTO_REFRESH_KEY = new ObjectKey("AUTO_REFRESH_KEY");

    public void run();

    public void runInPreview();

    public boolean canUndo();

    public void undo();

    public void refresh();

    public void toFront();

    public void setAutoRefresh(boolean auto);

    public boolean supportsRunResultView();

    public void addChangeEventHandler(ChangeEventHandler handler);

    public void removeChangeEventHandler(ChangeEventHandler handler);
}
