/*
 * Shows the R help page for the topic given by the supplier by queueing a print(?topic) evaluation
 * on the R query queue. When smart preview is requested, a hierarchy listener walks up from the
 * parent widget to find an enclosing preview view and remembers that view's tabbed pane. While
 * that pane is known, the action registers itself as an R browser around the evaluation. Help URLs
 * then reach open, which loads them into one reused help view tab on the Swing event thread.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RBrowser;
import com.cysalix.rflow.ui.app.r.RHelpView;
import com.cysalix.rflow.ui.app.r.RJavaUI;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Action that pulls up R help page for given topic specified in the {@code topicSupplier}.
 */
public class RHelpAction extends LoggableAction implements RBrowser, HierarchyListener
{
    private Widget parent;
    private Supplier<String> topicSupplier;
    /**
     * Found or created on the first previewed URL and reused for every later one.
     */
    private RHelpView helpView;
    
    /**
     * Stays null until hierarchyChanged finds a preview view; while it is null, help is evaluated
     * without redirecting pages to this action.
     */
    private ViewTabbedPane previewTabpane;
    
    /**
     * Constructs a new action with given supplier.
     * 
     * @param supplier the supplier
     */
    public RHelpAction( final Widget parent, final Supplier<String> supplier, final boolean smartPreview )
    {
        this.parent        = parent;
        this.topicSupplier = supplier;
        this.putValue( Action.NAME, Messages.getString( "Widget.R.help" ) );
        this.putValue( Action.SMALL_ICON, Icons.getIcon( "16/help.png" ) );
        // The tooltip reuses the localized name, so the hidden button text still appears on hover.
        this.putValue( Action.SHORT_DESCRIPTION, getValue( Action.NAME ) );
        
        // Without smart preview no listener is added, so previewTabpane stays null and help pages
        // are never routed to open.
        if( smartPreview )
            parent.addHierarchyListener( this );
    }
    
    @Override
    public void action( final ActionEvent ae )
    {
        // The topic is read from the supplier when the queued query runs, not when the action
        // fires.
        R.queryQueue().addQuery( new Runnable()
        {
            @Override
            public void run()
            {
                // For the topic "lm" the command is print(?lm); the supplied text is inserted into
                // the R code as it is.
                final String command = "print(?" + topicSupplier.get() + ")";
                
                if( previewTabpane != null )
                {
                    // registers this browser to redirect help webpages
                    RJavaUI.addBrowser( RHelpAction.this );
                    
                    // The finally block unregisters this browser even when evaluation throws, so
                    // later help pages are not routed here.
                    try { R.client().silentIdleEval( command ); }
                    finally { RJavaUI.removeBrowser( RHelpAction.this ); }
                }
                else
                    R.client().silentIdleEval( command );
            }
        } );
    }
    
    @Override
    public void open( final String url, final boolean smartPriviewEnabled )
    {
        // Nothing happens unless the caller allows smart preview and a preview pane was found. The
        // tab work is posted to the event thread because Swing components must be changed there.
        if( smartPriviewEnabled && previewTabpane != null )
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    // register to preview tab
                    if( helpView == null )
                    {
                        // check for existing preview tab
                        for( int i = 0; i < previewTabpane.getTabCount(); i++ )
                        {
                            // An RHelpView already in the pane is adopted, so an existing help tab
                            // is reused instead of a second one being added.
                            final Component component = previewTabpane.getComponentAt( i );
                            if( component instanceof RHelpView )
                            {
                                helpView = (RHelpView)component;
                                break;
                            }
                        }
                        
                        // no existing tab => create new tab page
                        if( helpView == null )
                        {
                            // A newly created tab cannot be closed, shows only its icon, and uses
                            // this action as its R browser.
                            helpView = new RHelpView();
                            helpView.setClosable( false );
                            helpView.setIconOnly( true );
                            helpView.setRBrowser( RHelpAction.this );
                        }
                        
                        // opens tab page
                        previewTabpane.openView( helpView, ViewOpenType.OPEN_NEW, true );
                        helpView.load( url );
                    }
                    else
                    {
                        // Once the view exists, later URLs load into it and bring it to the front
                        // instead of reopening the tab.
                        helpView.load( url );
                        helpView.toFront();
                    }
                }
            } );
        }
    }
    
    @Override
    public void hierarchyChanged( final HierarchyEvent he )
    {
        // look for the nearest preview page
        Container component = parent;
        // Climbs the container chain from the parent widget, stopping below the top window or at
        // the first JComponent whose PROPERTY_PREVIEW client property holds a View.
        while( component.getParent() != null )
        {
            final Container parentComp = component.getParent();
            if( parentComp instanceof Window )
                break;
            else
            {
                component = parentComp;
                
                if( component instanceof JComponent )
                {
                    final View view = (View)( (JComponent)component ).getClientProperty( "PROPERTY_PREVIEW" );
                    if( view != null )
                    {
                        previewTabpane = view.getParentTabbedPane();
                        // Once the pane is found the listener removes itself, so the lookup
                        // succeeds only once. If nothing is found, the listener stays and retries
                        // on the next hierarchy change.
                        parent.removeHierarchyListener( this );
                        break;
                    }
                }
            }
        }
    }
}
