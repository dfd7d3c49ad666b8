/*
 * Adds to the R table key widget a titled toolbar holding an RHelpAction, and implements Supplier
 * so that the action can obtain the key's function name. When a search result has to be selected
 * while the widget is not showing, select first adjusts the values tested by its visibility links.
 * It sets a VISIBLE_OFF test to false when that link currently accepts, and a VISIBLE_ON test to
 * true when it does not, and then passes the result on.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.keyvalue.RArgsKey;
import com.cysalix.rflow.core.common.keyvalue.BasicKeyTest;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.KeyTest;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.feature.search.SearchResult;

import java.awt.BorderLayout;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JToolBar;

/**
 * A widget for RArgsKey
 *
 */
public class RArgsKeyWidget extends RTableKeyWidget implements Supplier<String>{
	public RArgsKeyWidget(ValueMap key, WidgetNode node) {
		super(key, node);
	}
	public RArgsKey getKey() {
		return (RArgsKey) super.getKey();
	}
	protected void loadContent() {
		super.loadContent();
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		JLabel title = new JLabel(getKey().getTitle());
		toolbar.add(title);
		toolbar.add(Box.createHorizontalStrut(2));
		
		// This widget serves as both the owner and the function supplier. The flag is true only in
		// a wizard that is not a tab.
		RHelpAction helpAction = new RHelpAction(this,this,isWizard() && !isTab());
		toolbar.add(helpAction).setFocusable(false);
		add(toolbar,BorderLayout.NORTH);
	}
	@Override
	public void select(SearchResult result) {
		// Link values are changed only while the widget is hidden; a showing widget goes straight
		// to selection.
		if(!isShowing()) {
			RArgsKey rkey = getKey();
			List<KeyLink> links = rkey.getKeyLinks();
			for(KeyLink link : links) {
				switch(link.getType()){
				case "VISIBLE_OFF":
					if(link.accept(getValueMap())) {
						KeyTest test = link.getTest();
						// Only BasicKeyTest tests can be set; other test types leave the link as
						// it is.
						if(test instanceof BasicKeyTest) {
							((BasicKeyTest) test).setValue(getValueMap(),false);
						}
					}
						
					break;
				case "VISIBLE_ON":
					if(!link.accept(getValueMap())) {
						KeyTest test = link.getTest();
						if(test instanceof BasicKeyTest) {
							((BasicKeyTest) test).setValue(getValueMap(),true);
						}
					}
					break;
				// Link types other than VISIBLE_OFF and VISIBLE_ON are ignored.
				default:
				}
			}
		}
		super.select(result);
	}
	
	@Override
	public String get() {
		// Supplies the function name that the help action looks up.
		return getKey().getFunction();
	}
	
}
