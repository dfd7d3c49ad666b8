/*
 * Adds localization to a ValueMap. loadResource starts a string replacement table from three
 * default section labels and merges in entries from a per-class XML resource for the current
 * default locale language. It then passes the table to the localize hook and to each key. The
 * table is kept in i18nMap and applied again to the widget node built by getUIWidgetNode, so
 * loadResource must run first for widget labels to be translated. The copy constructor points at
 * the source's table instead of building a new one.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.resource.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class UIValueMap extends ValueMap {
    private static final Logger LOGGER = Logger.getLogger(UIValueMap.class.getName());

    public static final String STR_MAIN = "Main";
    public static final String STR_OPTIONS = "Options";
    public static final String STR_ADVANCED = "Advanced";

    /**
     * Filled once at class load from Messages; loadResource copies it, so entries added for one
     * instance never reach this shared map.
     */
    private static final Map<String, String> defaultI18nMap = new HashMap<>(3);
    static {
        defaultI18nMap.put(STR_MAIN, Messages.getString("Node.default.main"));
        defaultI18nMap.put(STR_OPTIONS, Messages.getString("Node.default.options"));
        defaultI18nMap.put(STR_ADVANCED, Messages.getString("Node.default.advanced"));
    }

    protected Map<String, String> i18nMap;

    public UIValueMap() {
        super();
        // Runs inside the base constructor, so a subclass's own field initializers have not run
        // yet when its initKeys is called.
        initKeys();
    }

    protected UIValueMap(UIValueMap src) {
        super(src);

        i18nMap = src.i18nMap;
    }

    protected abstract void initKeys();

    /**
     * Hook that receives the merged table before the keys are localized; the default does nothing.
     */
    protected void localize(Map<String, String> i18nMap) {}

    public void loadResource() {
        i18nMap = new HashMap<>(defaultI18nMap);
        // Resource entries are put after the defaults, so an XML replace whose from is Main
        // overrides the default Main label.
        loadResourceFiles();

        // An exception from one key stops localization of the remaining keys; it is logged rather
        // than thrown.
        try {
            localize(i18nMap);

            for (Key<?> key : keySet()) {
                key.localize(i18nMap);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to localize: " + getClass(), e);
        }
    }

    protected void loadResourceFiles() {
        // Override to load more files; each call merges into the same table, and later files
        // override earlier entries.
        loadResourceFile(getClass());
    }

    protected void loadResourceFile(Class<?> clazz) {
        loadResourceFile(clazz, i18nMap);
    }

    public static void loadResourceFile(Class<?> clazz, Map<String, String> i18nMap) {
        // The resource is looked up relative to clazz as <SimpleName>.xml. A missing file, a
        // missing i18n element or no child for the current language leaves the table unchanged.
        // With a German default locale, entries come from the de child of i18n.
        try (InputStream is = clazz.getResourceAsStream(clazz.getSimpleName() + ".xml")) {
            if (is == null) {
                return;
            }

            Document doc = XmlUtility.readXml(is);
            Element i18nRoot = XmlUtility.getChild("i18n", doc.getDocumentElement());
            if (i18nRoot == null) {
                return;
            }

            Element i18n = XmlUtility.getChild(Locale.getDefault().getLanguage(), i18nRoot);
            if (i18n == null) {
                return;
            }

            for (Element tag : XmlUtility.getChildren("replace", i18n)) {
                String from = tag.getAttribute("from");
                // Entries with an empty from are skipped, but an empty to is still stored and maps
                // that text to an empty string.
                if (!StringUtils.isEmpty(from)) {
                    i18nMap.put(from, tag.getAttribute("to"));
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to read resource file: " + clazz.getSimpleName() + ".xml", e);
        }
    }

    public WidgetNode getUIWidgetNode(ViewOptions viewOptions) {
        WidgetNode node = getWidgetNode(viewOptions);
        // i18nMap stays null until loadResource runs, and the node is then returned untranslated.
        if (i18nMap != null) {
            node.localize(i18nMap);
        }

        return node;
    }
}
