/*
 * Localizes the Key objects held in static fields of the given class with that class's resource
 * strings, and does nothing when no strings are found.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.UIValueMap;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Localizes the static keys declared in a class.
 */
public class UIInterfaceInitializer {
    
    private static final Logger LOGGER = Logger.getLogger(UIInterfaceInitializer.class.getName());
    
    public UIInterfaceInitializer(Class<?> clas) {
        Map<String, String> resource_map = new HashMap<>();
        UIValueMap.loadResourceFile(clas, resource_map);
        if (resource_map.isEmpty()) {
            return;
        }
        Field[] fields = clas.getDeclaredFields();
        for (Field field_i : fields) {
            // Selects fields declared as Key or a subtype; getDeclaredFields covers only this
            // class, so fields from superclasses are not visited.
            if (!Key.class.isAssignableFrom(field_i.getType())) {
                continue;
            }
            try {
                // get(null) reads the static value; a field that cannot be accessed is logged and
                // skipped, and the remaining keys are still localized.
                Key key = (Key) field_i.get(null);
                key.localize(resource_map);
            } catch (IllegalArgumentException ex) {
                LOGGER.log(Level.WARNING, "Failed to localize a field in class.", ex);
            } catch (IllegalAccessException ex) {
                LOGGER.log(Level.WARNING, "Failed to localize a field in class.", ex);
            }
        }
    }
}
