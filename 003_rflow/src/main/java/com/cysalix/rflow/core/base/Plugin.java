/*
 * Base type for extensions. load calls its hook methods in a fixed order, handing each one the
 * matching shared instance: managers first, then widgets, editable file views, file views, R
 * object types, R object views and finally the main view. Every hook does nothing by default, so a
 * subclass overrides only the ones it needs. initR is a separate hook called after loading.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.ui.app.file.FileEditViewFactory;
import com.cysalix.rflow.ui.app.file.FileViewMap;
import com.cysalix.rflow.ui.app.r.object.RObjectViewMap;
import com.cysalix.rflow.ui.app.r.object.RObjectsFactory;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.view.MainView;

public abstract class Plugin {

    public void load() {
            loadManagers();
            loadWidgets(WidgetFactory.getInstance());
            loadEditableFileViews(FileEditViewFactory.getInstance());
            loadFileViews(FileViewMap.getInstance());
            loadRObjects(RObjectsFactory.getInstance());
            loadRObjectViews(RObjectViewMap.getInstance());
            loadViews(Rflow.mainView());
    }

    public void initR() {
    }

    protected void loadManagers() {
    }

    protected void loadWidgets(WidgetFactory instance) {
    }

    protected void loadEditableFileViews(FileEditViewFactory instance) {
    }

    protected void loadFileViews(FileViewMap instance) {
    }

    protected void loadRObjects(RObjectsFactory instance) {
    }

    protected void loadRObjectViews(RObjectViewMap instance) {
    }

    protected void loadViews(MainView mainView) {
    }

}
