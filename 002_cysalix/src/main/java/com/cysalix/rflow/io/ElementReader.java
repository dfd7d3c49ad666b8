/*
 * Maps XML qualified element names to SingleElementReader callbacks, one reader per name.
 * Registration rejects any name that is already present. FlowDataReader merges several of these
 * maps into one and uses it to dispatch elements during parsing.
 */
package com.cysalix.rflow.io;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ElementReader
{
    private Map<String, SingleElementReader> readerMap = new HashMap<String, SingleElementReader>();

    public void addSingleElementReader(String element, SingleElementReader elementReader)
    {
	if (readerMap.containsKey(element))
	{
	    throw new RuntimeException("can not add dupulicate element:" + element);
	}
	readerMap.put(element, elementReader);
    }

    /**
     * Every key is checked before anything is copied, so a clash throws and leaves this map
     * unchanged. The other map's reader objects are shared rather than duplicated.
     */
    public void addElementReader(ElementReader readerManager)
    {
	Set<String> keys = readerMap.keySet();
	for (String key : readerManager.readerMap.keySet())
	{
	    if (keys.contains(key))
	    {
		throw new RuntimeException("can not add dupulicate element:" + key);
	    }
	}
	readerMap.putAll(readerManager.readerMap);
    }

    public SingleElementReader getSingleElementReader(String qName)
    {
	// Returns null for an unregistered name, and the SAX handler then skips that element.
	return readerMap.get(qName);
    }
}
