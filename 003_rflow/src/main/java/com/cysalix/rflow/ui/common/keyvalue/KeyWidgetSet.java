/*
 * Pairs a list of panel widgets with a map from each key to its key widget; the constructor stores
 * both references and the getters return them without copying.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Key;

import java.util.List;
import java.util.Map;

public class KeyWidgetSet
{
	private List<PanelWidget> panels;
	private Map<Key<?>, KeyWidget> widgetMap;

	public KeyWidgetSet(List<PanelWidget> panels,
			Map<Key<?>, KeyWidget> widgetMap)
	{
		super();
		this.panels = panels;
		this.widgetMap = widgetMap;
	}

	public List<PanelWidget> getPanels()
	{
		return panels;
	}

	public Map<Key<?>, KeyWidget> getWidgetMap()
	{
		return widgetMap;
	}
	
	
}
