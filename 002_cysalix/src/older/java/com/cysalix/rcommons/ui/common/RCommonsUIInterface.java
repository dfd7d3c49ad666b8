/*
 * Declares the services that a UI host supplies to shared code, which reaches the host through the
 * static holder RCommonsUI. Several of these methods take the RInterface they act on as an
 * argument, and the open methods take an activate flag.
 */
package com.cysalix.rcommons.ui.common;

import com.cysalix.rcommons.console.CommandListener;
import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.r.RObject;
import com.cysalix.rcommons.ui.gd.GDSettings;
import com.cysalix.rcommons.ui.gd.GDView;
import com.cysalix.rcommons.ui.object.ObjectActions;
import com.cysalix.rcommons.ui.script.CodingTextArea;
import com.cysalix.rcommons.ui.view.View;

import java.awt.Font;
import java.io.File;

public interface RCommonsUIInterface{
	File getWorkingDirectory();
	Font getCodeFont();
	ObjectActions getObjectActions();
	CodingTextArea createCodingTextArea(RInterface rInterface);
	GDSettings getGdSettings();
	GDView createGDView(int width, int height);
	void openObject(RInterface rInterface, RObject object, boolean activate);
	void openHelp(RInterface rInterface, String topic, boolean activate);
	void openView(View view, boolean activate);
	CommandListener consoleCommandListener(RInterface rInterface);
	void passCommandToConsole(RInterface rInterface, String command);
}
