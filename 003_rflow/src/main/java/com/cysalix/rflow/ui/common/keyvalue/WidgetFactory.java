/*
 * Builds Swing components for a tree of widget nodes bound to a ValueMap, using one shared
 * registry that maps key classes and node classes to widget classes. create(ValueMap) asks the map
 * for its root node, then create(vmap, node) chooses a widget class and instantiates it by
 * reflection through a public (ValueMap, WidgetNode) constructor. Container widgets such as
 * XFlowPanelWidget call back into this singleton for each child, so the whole tree is built
 * recursively. Because addEntry changes the shared registry, a new key type must be registered
 * before any form that uses it is created.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.app.r.keyvalue.RArgsKey;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RFileKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.CatalogKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.ComponentTableKey;
import com.cysalix.rflow.core.common.keyvalue.DoubleKey;
import com.cysalix.rflow.core.common.keyvalue.FileKey;
import com.cysalix.rflow.core.common.keyvalue.IntKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.PassKey;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.SeparatorWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TabWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.UIValueMap;
import com.cysalix.rflow.core.common.keyvalue.UnboundTableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.YFlowPanelWidgetNode;
import com.cysalix.rflow.ui.app.r.RMinimizedTableKey;
import com.cysalix.rflow.ui.app.r.RMinimizedTableKeyWidget;
import com.cysalix.rflow.ui.app.r.keyvalue.RArgsKeyWidget;
import com.cysalix.rflow.ui.app.r.keyvalue.RChoiceKeyWidget;
import com.cysalix.rflow.ui.app.r.keyvalue.RFileKeyWidget;
import com.cysalix.rflow.ui.app.r.keyvalue.RStrKeyWidget;
import com.cysalix.rflow.ui.app.r.keyvalue.RTableKeyWidget;
import com.cysalix.rflow.ui.app.r.keyvalue.RTextKeyWidget;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WidgetFactory {
    private static final Logger LOGGER = Logger.getLogger(WidgetFactory.class.getName());

    /**
     * Created eagerly when the class loads, so every caller shares the same registry and sees all
     * default entries.
     */
    private static final WidgetFactory instance = new WidgetFactory();

    /**
     * Lookups use an exact class as the map key, so a Key subclass with no entry of its own and no
     * base class finds nothing here.
     */
    private Map<Class<? extends Key>, Class<? extends KeyWidget>> keyWidgetMap;
    /**
     * Maps layout node classes, not keys, to their components; several node types may share one
     * widget class.
     */
    private Map<Class<? extends WidgetNode>, Class<? extends Component>> map;

    private WidgetFactory() {
        keyWidgetMap = new HashMap<>();
        map = new HashMap<>();

        keyWidgetMap.put(StrKey.class, StrKeyWidget.class);
        keyWidgetMap.put(ChoiceKey.class, ChoiceKeyWidget.class);
        keyWidgetMap.put(BoolKey.class, BoolKeyWidget.class);

        keyWidgetMap.put(IntKey.class, IntKeyWidget.class);
        keyWidgetMap.put(DoubleKey.class, DoubleKeyWidget.class);

        keyWidgetMap.put(FileKey.class, FileKeyWidget.class);
        keyWidgetMap.put(PassKey.class, PassKeyWidget.class);

        keyWidgetMap.put(TableKey.class, TableKeyWidget.class);
        keyWidgetMap.put(UnboundTableKey.class, UnboundTableKeyWidget.class);

        keyWidgetMap.put(CatalogKey.class, CatalogKeyWidget.class);

        keyWidgetMap.put(ComponentTableKey.class, ComponentTableKeyWidget.class);

        keyWidgetMap.put(RStrKey.class, RStrKeyWidget.class);
        keyWidgetMap.put(RChoiceKey.class, RChoiceKeyWidget.class);

        keyWidgetMap.put(RTextKey.class, RTextKeyWidget.class);

        keyWidgetMap.put(RTableKey.class,RTableKeyWidget.class);

        keyWidgetMap.put(RFileKey.class, RFileKeyWidget.class);

        keyWidgetMap.put(RArgsKey.class, RArgsKeyWidget.class);
        keyWidgetMap.put(RMinimizedTableKey.class, RMinimizedTableKeyWidget.class);
        keyWidgetMap.put(RadioButtonKey.class,RadioButtonKeyWidget.class);

        map.put(ButtonWidgetNode.class, ButtonWidget.class);
        map.put(SeparatorWidgetNode.class, SeparatorWidget.class);
        map.put(PanelWidgetNode.class, PanelWidget.class);
        // A tab node is drawn as a plain PanelWidget; the tab title and placement are left to
        // whatever lays out the TabPaneWidget.
        map.put(TabWidgetNode.class, PanelWidget.class);
        map.put(TabPaneWidgetNode.class, TabPaneWidget.class);
        map.put(SplitPaneWidgetNode.class, SplitPaneWidget.class);
        map.put(TitledPanelWidgetNode.class, TitledPanelWidget.class);
        map.put(XFlowPanelWidgetNode.class, XFlowPanelWidget.class);
        map.put(YFlowPanelWidgetNode.class, YFlowPanelWidget.class);
    }

    public static WidgetFactory getInstance() {
        return instance;
    }

    /**
     * Adds or overrides a mapping; putting a key class that is already present replaces the
     * built-in widget for every later create call.
     */
    public void addEntry(Class<? extends Key> key,Class<? extends KeyWidget> cls){
        keyWidgetMap.put(key,cls);
    }

    public Component create(ValueMap vmap) {
        // Always builds the default ViewOptions, so this entry point cannot pass custom view
        // settings to the node.
        ViewOptions options = ViewOptions.builder().build();

        WidgetNode node;

        // A UIValueMap may supply a UI-specific node tree; any other map uses its ordinary widget
        // node.
        if (vmap instanceof UIValueMap) {
            UIValueMap uiValueMap = (UIValueMap) vmap;
            node = uiValueMap.getUIWidgetNode(options);
        } else {
            node = vmap.getWidgetNode(options);
        }

        return create(vmap, node);
    }

    /**
     * Returns null when the node is not a widget, the key is hidden, no class resolves, or
     * construction throws, so callers must skip null results.
     */
    public Component create(ValueMap vmap, WidgetNode node) {
        if (!node.isWidget()) {
            return null;
        }

        Class<?> classObject;

        if (node instanceof KeyWidgetNode) { // Key Value
            KeyWidgetNode keyWidgetNode = (KeyWidgetNode)node;

            Key key = keyWidgetNode.getKey();

            // Hidden keys produce no component at all, not an invisible one.
            if (key.isHidden()) return null;

            Class<?> klass = keyWidgetNode.getKeyWidgetClass();

            // Precedence is an explicit widget class on the node, then the key's base class, then
            // its concrete class. For example, if getBaseClass returns StrKey.class, the lookup
            // yields StrKeyWidget whatever the key's own class is.
            if (klass != null) {
                classObject = klass;
            } else {
                if (key.getBaseClass() == null) {
                    classObject = keyWidgetMap.get(key.getClass());
                } else {
                    classObject = keyWidgetMap.get(key.getBaseClass());
                }
            }
        } else if (node instanceof ViewWidgetNode) {
            Class<?> viewClass = ((ViewWidgetNode) node).getViewClass();
            classObject = viewClass;
        } else {
            // Plain layout nodes are resolved by their exact runtime class through the second map.
            classObject = map.get(node.getClass());
        }

        if (classObject == null) {
            return null;
        }

        // Any reflective or constructor failure is logged at SEVERE and swallowed, so one broken
        // widget leaves a gap rather than stopping the whole form.
        try {
            return createWidget(classObject, vmap, node);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * getConstructor finds only a public constructor taking exactly (ValueMap, WidgetNode); a
     * missing one throws NoSuchMethodException and a non-Component class throws
     * ClassCastException.
     */
    public Component createWidget(Class<?> klass, ValueMap vmap, WidgetNode node) throws Exception {
        Constructor<?> constructor = klass.getConstructor(ValueMap.class, WidgetNode.class);
        return (Component)constructor.newInstance(vmap, node);
    }

    /**
     * Returns null for no children and builds a single child directly, without a wrapper panel.
     */
    public Component createChild(ValueMap vmap, WidgetNode parent) {
        if (parent.getChildCount() == 0) {
            return null;
        }

        if (parent.getChildCount() == 1) {
            WidgetNode child = parent.getChildAt(0);
            return create(vmap, child);
        }

        // create root widget node container
        PanelWidgetNode node = new PanelWidgetNode();

        // With two or more children, they are gathered under a new PanelWidgetNode so the caller
        // still receives one component.
        for (WidgetNode child: parent) {
            node.add(child);
        }

        return create(vmap, node);
    }
}
