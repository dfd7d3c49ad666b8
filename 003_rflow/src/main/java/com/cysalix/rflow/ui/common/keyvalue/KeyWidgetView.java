/*
 * Abstract view that edits one KeyWidget's key. init stores the widget and then builds the view,
 * so createView and every accessor need init to run first. On appearing, the view reloads from the
 * map through updateView. On disappearing, it writes getValue back to the map through update. The
 * title is the key's id, or empty before init.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.ui.common.view.View;

public abstract class KeyWidgetView extends View
{

	private KeyWidget widget;

	public void init(KeyWidget valueWidget)
	{
		this.widget = valueWidget;
		createView();
	}

	public KeyWidget getWidget()
	{
		return widget;
	}

	@Override
	public void viewDidAppear()
	{
		updateView();
	}

	@Override
	public void viewDidDisappear()
	{
		update();
	}

	protected abstract void createView();

	public abstract Object getValue();

	/**
	 * Update view from the key value
	 */
	public abstract void updateView();

	/**
	 * Update the key value from view
	 */
	public void update()
	{
		getValueMap().putValue(getKey(), getValue());
	}

	@Override
	public Key<?> getKey()
	{
		return getWidget().getKey();
	}

	public ValueMap getValueMap()
	{
		return getWidget().getValueMap();
	}

	public Object getKeyValue()
	{
		return getWidget().getKeyValue();
	}

	@Override
	public boolean isClosable()
	{
		return true;
	}

	@Override
	public String getTitle()
	{
		if (widget != null)
			return widget.getKey().getId();
		else
			return "";
	}
}
