/*
 * Turns a data or script file into a SentenceNodeModel whose command loads the file in R, picking
 * the function from the file's extension. isModelCreationSupported accepts the same four
 * extensions that createNodeModel handles, and both compare them case-insensitively.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.Constants;
import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.node.base.ArgEntry;
import com.cysalix.rflow.node.base.ArgListMod;
import com.cysalix.rflow.node.base.SentenceNodeModel;
import com.cysalix.rflow.util.ExtensionUtility;
import com.cysalix.rflow.util.FileUtility;

import java.io.File;

public class NodeModelFactory
{
    public static boolean isModelCreationSupported(File file)
    {
	// For example, Sales.TXT lower-cases to sales.txt and is accepted.
	String name = file.getName().toLowerCase();

	if (name.endsWith(".csv")) //$NON-NLS-1$
	{
	    return true;
	}
	else if (name.endsWith(".txt")) //$NON-NLS-1$
	{
	    return true;
	}
	else if (name.endsWith(".r")) //$NON-NLS-1$
	{
	    return true;
	}
	else if (name.endsWith(".rdata")) //$NON-NLS-1$
	{
	    return true;
	}
	return false;
    }

    public static SentenceNodeModel createNodeModel(File file, File parent)
    {
	String name = file.getName().toLowerCase();

	// csv and txt files get a symbol taken from their original-case name; R scripts and RData
	// files keep an empty symbol.
	String symbol = ""; //$NON-NLS-1$;
	String function = ""; //$NON-NLS-1$;
	ArgListMod argList = new ArgListMod();
	if (name.endsWith(".csv")) //$NON-NLS-1$
	{
	    function = "read.csv"; //$NON-NLS-1$
	    symbol = ExtensionUtility.removeExtension(file.getName());
	}
	else if (name.endsWith(".txt")) //$NON-NLS-1$
	{
	    function = "read.table"; //$NON-NLS-1$
	    symbol = ExtensionUtility.removeExtension(file.getName());
	}
	else if (name.endsWith(".r")) //$NON-NLS-1$
	{
	    function = "source"; //$NON-NLS-1$
	}
	else if (name.endsWith(".rdata")) //$NON-NLS-1$
	{
	    function = "load"; //$NON-NLS-1$
	}
	else
	{
	    return null;
	}

	// Whatever makenames returns replaces the symbol, and "x" is used when it returns null.
	symbol = RCommand.makenames(symbol);
	if (symbol == null)
	    symbol = "x"; //$NON-NLS-1$

	String path = FileUtility.makeAbstractPath(parent, file).getPath();

	// The only argument is file, set to the quoted path with its separators replaced.
	argList.add(new ArgEntry("file", Constants.quote(Constants.replaceFileSeparator(path)))); //$NON-NLS-1$

	SentenceInfo info = new SentenceInfo(symbol, function, false, argList);
	SentenceNodeModel model = new SentenceNodeModel();

	try
	{
	    model.setCommand(info.getLine());
	}
	catch (IncompatibleCommandException e)
	{
	    e.printStackTrace();
	    // Returns null when the model rejects the built command, just as for an unsupported
	    // extension.
	    return null;
	}

	return model;
    }

}
