/*
 * Panel pairing an Operation with its content component, which sits in the centre region and
 * receives editing and update calls only when it is a Widget.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;
import java.awt.Component;

public class OpView extends View {

	public OpView(Operation model, Component content) {
		this.model = model;
		add(content, BorderLayout.CENTER);
	}

	public Operation getModel() {
		return model;
	}

	public Component getContent() {
		return ((BorderLayout)getLayout()).getLayoutComponent(BorderLayout.CENTER);
	}

	public void startEditing() {
		Component content = getContent();
		if (content instanceof Widget)
			((Widget)content).startEditing();
	}

	public void updateImmediately() {
		// Skipped while the view is not displayable, for example before it joins a displayed
		// window.
		if (!isDisplayable())
			return;

		Component content = getContent();
		if (content instanceof Widget)
			((Widget)content).updateImmediately();
	}

	private Operation model;
}
