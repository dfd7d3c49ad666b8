/*
 * Registry that maps XML element names to the SingleElementReader handling each one; registries
 * can be merged, and each name may be registered only once.
 */
package com.cysalix.rflow.core.flow;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ElementReader {
    private Map<String, SingleElementReader> readerMap = new HashMap<String, SingleElementReader>();

    public void addSingleElementReader(String elementName, SingleElementReader singleElementReader) {
        // A duplicate name throws at registration time instead of letting a later reader replace
        // an earlier one.
        if (readerMap.containsKey(elementName)) {
            throw new RuntimeException("can not add dupulicate element:" + elementName);
        }

        readerMap.put(elementName, singleElementReader);
    }

    public void addElementReader(ElementReader elementReader) {
        Set<String> localKeySet = readerMap.keySet();

        Set<String> elementReaderKeySet = elementReader.readerMap.keySet();

        // Every incoming name is checked before anything is copied, so a clash leaves this
        // registry unchanged.
        for (String elementName : elementReaderKeySet) {
            if (localKeySet.contains(elementName)) {
                throw new RuntimeException("can not add dupulicate element:" + elementName);
            }
        }

        readerMap.putAll(elementReader.readerMap);
    }

    public SingleElementReader getSingleElementReader(String elementName) {
        return readerMap.get(elementName);
    }
}
