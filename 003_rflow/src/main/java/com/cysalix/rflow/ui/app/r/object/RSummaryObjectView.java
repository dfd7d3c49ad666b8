/*
 * Shows the printed summary() of an object, reusing the print view's background capture and text
 * display, under the title "summary".
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.util.ScriptBuilder;

public class RSummaryObjectView extends RPrintObjectView {

    /**
     * Unlike the parent's test, this one does not defer to the function or print-to-plot views, so
     * only "more objects" entries are excluded.
     */
    public static boolean isViewable(RObject obj) {
        String name=obj.getName(false);
        if (name.endsWith("more objects")) return false;
        else return true;
    }

	public RSummaryObjectView(RInterface r, RObjectBrowser objectBrowser) {
		super(r, objectBrowser);
		setTitle("summary");
	}

    @Override
    protected String getScript() {
        ScriptBuilder sb = new ScriptBuilder("\n");
        sb.appendLn("(function(x){");
        sb.appendLn("old <- getOption(\"max.print\")");
        sb.appendLn("on.exit(options(max.print = old))");
        sb.appendLn("options(max.print=1000)");
        // The 1000-entry max.print cap and its restore on exit apply to printing the summary, as
        // in the parent script.
        sb.appendLn("print(summary(x))");
        sb.appendLn("invisible()");
        sb.appendLn("})(" + getRObject().getFullName() + ")");
        return sb.toString();
    }
}
