/*
 * Previews a sort operation with the toolbar on the east edge and an RSortTableView built from the
 * model cast to RSort.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.app.r.RSort;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;

import java.awt.BorderLayout;
import java.awt.Component;

public class RSortPreviewView extends RObjectPreviewView {

	private RSortTableView view;

	public RSortPreviewView(ValueMap valueMap, WidgetNode widgetNode) {
		this((ROperation)valueMap, widgetNode);
	}
	
	public RSortPreviewView(ROperation op, WidgetNode widgetNode) {
		super(op, widgetNode);

		// ツールバーの縦配置
		add(toolBar, BorderLayout.EAST);
	}

	@Override
	protected Component getPreviewRObjectView(RObject rObj) {
		
		// The table is built once; later calls return the same view and ignore the rObj passed in.
		if (view == null) {
			view =  new RSortTableView((RSort)getModel());
			view.setRObject(rObj);
		}
		
		return view;
	}
}
