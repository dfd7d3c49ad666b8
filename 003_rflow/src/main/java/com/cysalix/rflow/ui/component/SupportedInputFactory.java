/*
 * Builds a SupportControl whose words come from R.client(): supportListGlobal(text) for list index
 * 1, used when the caret word is empty, and supportList(text) otherwise. The names are sorted
 * first, and a null result makes the control close its popup.
 */
package com.cysalix.rflow.ui.component;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RObjectNameSet;

import javax.swing.text.JTextComponent;

public class SupportedInputFactory {
	public static SupportControl setFunctionSupport(JTextComponent input) {
		return new SupportControl(input) {
			@Override
			protected String[] getSupportWords(String text, int type) {
				RObjectNameSet names;
				switch (type) {
				case 1:
					names = R.client().supportListGlobal(text);
					break;
				default:
					names = R.client().supportList(text);
					break;
				}

				if (names == null) {
					return null;
				}
				names.sort();
				return names.getNames();
			}
		};
	}
}
