/*
 * Builds a three-field form (CRAN mirror, package names, install location) by letting the widget
 * factory render a ValueMap subclass that registers the keys. show runs the form in a modal
 * OK/Cancel dialog and, only on OK, sends getInstallScript's text to the R receiver as a command.
 */
package com.cysalix.rflow.ui.app.r.packages;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JOptionPane;

public class RPackageInstallView extends View {
	private static final RChoiceKey KEY_MIRROR = RChoiceKey.builder("mirror", "CRAN mirror").build();
	private static final StrKey KEY_PACKAGES = StrKey.builder("packages", "Packages").build();
	private static final RChoiceKey KEY_INSTALL_TO = RChoiceKey.builder("install_to", "Install to").build();

	private ViewModel vm;

	/**
	 * Registers all three keys in its constructor, so every new instance holds the full set of
	 * form fields before the widget is built from it.
	 */
	private class ViewModel extends ValueMap {
		public ViewModel() {
			registerKeys(new Key[] { KEY_MIRROR, KEY_PACKAGES, KEY_INSTALL_TO });
		}
	}

	public RPackageInstallView() {
		vm = new ViewModel();
		Component widget = WidgetFactory.getInstance().create(vm);

		setLayout(new BorderLayout());
		// Added without a constraint, so BorderLayout places the widget in the centre and it fills
		// the view.
		add(widget);
	}

	/**
	 * Shows the form in an OK/Cancel dialog and, on OK, passes its install script to R, as the
	 * install action of RActions does.
	 */
	public static void show(Component parent) {
		RPackageInstallView view = new RPackageInstallView();
		if (JOptionPane.showConfirmDialog(parent, view, Messages.getString("Action.install_r_packages"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			R.receiver().passCommand(view.getInstallScript());
		}
	}

	public String getInstallScript() {
		StringBuilder script = new StringBuilder();
		script.append("print(\"install\")");
		return script.toString();
	}
}
