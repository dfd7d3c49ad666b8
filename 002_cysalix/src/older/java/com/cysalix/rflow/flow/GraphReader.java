/*
 * Rebuilds a flow graph, node positions, cache state and flow settings from the SAX events of a
 * saved flow document. Every element name is registered through an overlay wrapper. While a
 * subflow element is open, events go to a nested reader that fills its own graph, and that
 * reader's graph end clears the parent's overlay flag so the closing subflow tag returns to the
 * parent. Inside a node, the child elements collect values in a shared map. The option end then
 * creates the node model, and the node end turns the map and model into a vertex.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.exception.ModelCreationFailedException;
import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.group.DefaultAppearanceGroup;
import com.cysalix.rflow.io.ElementReader;
import com.cysalix.rflow.io.SingleElementReader;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.resource.Messages;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GraphReader extends ElementReader implements GraphElements
{
	private FlowGraph graph = new FlowGraph();
    /**
     * Node positions as read: fractions of the view size until getViewLayout scales them when the
     * location type is relative, or pixels when it is absolute.
     */
    private Map<Vertex, Point2D> locationMap = new HashMap<Vertex, Point2D>();
    private Dimension size;
	/**
	 * Set at each graph element from locationtype; only "a" means absolute, and any other or
	 * missing value means relative fractions.
	 */
	private boolean loc_type_absolute = false;
	private Point offset = new Point( 0, 0 );

    /**
     * Maps the id attribute of each node to its vertex so edges, which refer to ids, can be
     * resolved; a repeated id replaces the earlier vertex.
     */
    private Map<Integer, Vertex> idToNodeMap = new HashMap<Integer, Vertex>();
    /**
     * Scratch values for the node being read: cleared at each node start and filled by the
     * command, property, comment, cache and option handlers before the node end reads them.
     */
    private Map<String, String> nodeInfoMap = new HashMap<String, String>();
    
    private FlowSetting flowSettings = new FlowSetting();
    private FlowState state = new FlowState();
    
    /**
     * Option entries of the current node, cleared at each option start and handed to the model
     * controller at option end.
     */
    private Properties properties = new Properties();
    /**
     * Layouts of the subflows read inside the current option, passed to the model as an array.
     */
    private List<ViewLayout> subflows	= new ArrayList<ViewLayout>();
    /**
     * True between option start and end, so entry elements go to the node's properties instead of
     * the flow settings.
     */
    private boolean inOption = false;

    /**
     * Model created at the last option end and used by the node end that follows.
     */
    private NodeModel currentModel;

    /**
     * Null for the top-level reader. Nested subflow readers have it set, which makes them skip the
     * version check and clear the parent's overlay flag at graph end.
     */
    private GraphReader parentReader;
    /**
     * While true, every wrapped handler forwards its events to overlayReader instead of handling
     * them here.
     */
    private boolean isOverlay;
    private GraphReader overlayReader = null;

    public GraphReader( Frame frame, Dimension viewerSize )
    {
        this( frame, viewerSize, null );
    }

    /**
     * Registers one wrapped handler per element name; the frame is kept by the graph and subflow
     * handlers so nested readers get the same dialog parent.
     */
    private GraphReader( Frame frame, Dimension viewerSize, GraphReader parentReader )
    {
        size = viewerSize;
        this.parentReader	= parentReader;

        addOverlaySingleElementReader( "graph", new GraphElementReader( frame ) );
        addOverlaySingleElementReader( "node", new NodeReader() );
        addOverlaySingleElementReader( "command", new CommandReader() );
        addOverlaySingleElementReader( "property", new PropertyReader() );
        addOverlaySingleElementReader( "comment", new CommentReader() );
        addOverlaySingleElementReader( "cache", new CacheReader() );
        addOverlaySingleElementReader( "entry", new EntryReader() );
        addOverlaySingleElementReader( "option", new OptionReader() );
        addOverlaySingleElementReader( "subflow", new SubflowReader( frame ) );
        addOverlaySingleElementReader( "edge", new EdgeReader() );
    }

    /**
     * For relative locations each stored fraction is multiplied by the view size, e.g. (0.25, 0.5)
     * with an 800x600 size becomes (200, 300); absolute positions are returned as read.
     */
    public ViewLayout getViewLayout()
    {
        if ( !loc_type_absolute )
        {
            for ( Map.Entry<Vertex, Point2D> entry : locationMap.entrySet() )
            {
                final Point2D p = entry.getValue();
                final Point2D p2 = new Point2D.Double( size.getWidth() * p.getX(), size.getHeight() * p.getY() );

    			locationMap.put( entry.getKey(), p2 );
            }
    	}
        return new ViewLayout( graph, locationMap, size, offset );
    }

    /**
     * Returns null when no setting entries were read, so callers can tell a file without settings
     * apart.
     */
    public FlowSetting getFlowSettings()
    {
        if ( flowSettings.isEmpty() )
        {
        	return null;
        }
        else
        {
        	return flowSettings;
        }
    }

    public FlowState getFlowState()
    {
        return state;
    }

    /**
     * Wraps each handler so it can be bypassed while a nested reader is reading a subflow.
     */
    void addOverlaySingleElementReader( String element, SingleElementReader elementReader )
    {
        addSingleElementReader( element, new OverlaySingleElementReader( element, elementReader ) );
    }


    private final class GraphElementReader extends SingleElementReader
    {
        private final Frame parent;

        private GraphElementReader( Frame parent )
        {
            this.parent	= parent;
        }

        @Override
        public void startElement( Attributes attrs ) throws SAXException
        {
            // warn when the file was written by a newer version
            double current = Double.valueOf( "0.2" );

            // Only the top-level reader checks the version. A version above 0.2, e.g. "0.3", asks
            // the user, and any answer but OK (0) aborts parsing with a SAXException.
            final String version = attrs.getValue( "version" );
            if ( version != null && parentReader == null )
            {
                double file	= Double.valueOf( attrs.getValue( "version" ) );
                if ( current < file )
                {
                    final int ret = JOptionPane.showConfirmDialog( parent,
                            Messages.getString("Error.new_type_file"), Messages.getString("Error.title.warning"),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE
                    );
                    if ( ret != 0 )
                    {
                        throw new SAXException();
                    }
                }
            }

            // read size of draw window and check location type (relative or absolute).
            final String width = attrs.getValue( "width" );
            final String height = attrs.getValue( "height" );
            if ( width != null && height != null )
            {
                // Size is replaced only when both width and height are given; otherwise the
                // constructor's size stays, which is null for nested readers.
                size	= new Dimension( Integer.valueOf( width ), Integer.valueOf( height ) );
            }
            final String loc_type	= attrs.getValue( "locationtype" );
            if ( loc_type  != null && loc_type.equals( "a" ) )
            {
                loc_type_absolute	= true;
            }
            else
            {
                loc_type_absolute	= false;
            }

            // Offset likewise changes only when both offsetx and offsety are present; the default
            // is (0, 0).
            final String x		= attrs.getValue( "offsetx" );
            final String y		= attrs.getValue( "offsety" );
            if ( x != null && y != null )
            {
                offset	= new Point( Integer.valueOf( x ), Integer.valueOf( y ) );
            }
        }

		/**
		 * Ending the nested graph clears the parent's overlay flag, so the closing subflow tag
		 * that follows is handled by the parent's own subflow handler.
		 */
		@Override
        public void endElement( String text ) throws SAXException
        {
			// check for overlay flow data
    	    if ( parentReader != null )
    	    {
    	    	parentReader.isOverlay = false;
    	    }
        }
    }


    private final class NodeReader extends SingleElementReader
    {
        @Override
        public void startElement( Attributes attrs )
        {
			// Clearing here keeps the cache, comment, shape and command values of the previous
			// node from leaking into this one.
			nodeInfoMap.clear();

			nodeInfoMap.put( "id", attrs.getValue( "id" ) );
			nodeInfoMap.put( "title", attrs.getValue( "title" ) );
			nodeInfoMap.put( "x", attrs.getValue( "x" ) );
			nodeInfoMap.put( "y", attrs.getValue( "y" ) );
			nodeInfoMap.put( "cache", attrs.getValue( "cache" ) );
        }
	
    	@Override
	    public void endElement( String text )
		{
    	    // Save a new node
    	    final NodeProperty property = NodeProperty.createDefaultProperty();
    	    property.setTitle( nodeInfoMap.get( "title" ) );
    	    // Shape comes from the property element and is applied only when it maps to a known
    	    // appearance group.
    	    String shape	= nodeInfoMap.get( "shape" );
    	    if ( shape != null )
    	    {
        	    final DefaultAppearanceGroup dap = DefaultAppearanceGroup.valueOf( shape );
        	    if ( dap != null )
        	    {
        	    	property.setAppearanceGroup( dap.getAppearanceGroup() );
        	    }
    	    }
    	    property.setComment( nodeInfoMap.get( "comment" ) );
    	    final FlowNode node = new FlowNode( currentModel, property );
    	    graph.addVertex( node );
    	    // The id must parse as an integer; it is what the from and to attributes of edges
    	    // refer to.
    	    idToNodeMap.put( Integer.valueOf( nodeInfoMap.get( "id" ) ), node );
    	    // check read location type
    	    if ( !loc_type_absolute )
    	    {
        	    // Relative positions are fractions that may have decimals; absolute ones must
        	    // parse as integers, as the writer stores truncated ints.
        	    double x	= Double.valueOf( nodeInfoMap.get( "x" ) );
        		double y	= Double.valueOf( nodeInfoMap.get( "y" ) );
        		locationMap.put( node, new Point2D.Double( x, y ) );
    	    }
    	    else
    	    {
        		int x	= Integer.valueOf( nodeInfoMap.get( "x" ) );
        		int y	= Integer.valueOf( nodeInfoMap.get( "y" ) );
        		locationMap.put( node, new Point2D.Float( x, y ) );
    	    }

    		// Set cache data
    		final String file = nodeInfoMap.get( "file" );
    		if ( file != null )
    		{
    			final String date	= nodeInfoMap.get( "date" );
    			final String sSize	= nodeInfoMap.get( "size" );
    			final String gray	= nodeInfoMap.get( "gray" );
    			// A missing gray attribute, or any value but true, marks the cache valid; a
    			// missing size counts as 0.
    			final boolean isValid = (gray == null || !Boolean.parseBoolean( gray ));
    			final long size		= (sSize == null ? 0 : Long.parseLong( sSize ));
    			// The name is stored without extension, so the .RData suffix is added back here.
    			File cache = new File( file + ".RData" );

    			state.setCache( node, new CacheData( cache, null, CacheData.parseDate( date ), size, isValid ) );
    		}
		}
    };


    private final class CommandReader extends SingleElementReader
    {
        @Override
        public void endElement( String text )
        {
			// The element text is the node's command; it is passed to the model, and a free node
			// keeps it when model creation fails.
			nodeInfoMap.put( "command", text );
        }
    }


    private final class PropertyReader extends SingleElementReader
    {
        @Override
        public void startElement( Attributes attrs )
        {
    		// A missing title keeps the value taken from the node element.
    		final String title	= attrs.getValue( "title" );
            if ( title != null )
            {
                nodeInfoMap.put( "title", title );
            }
            // Stored even when absent; the node end skips a null shape.
            nodeInfoMap.put( "shape", attrs.getValue( "shape" ) );
        }
    }


    private final class CommentReader extends SingleElementReader
    {
        @Override
        public void endElement( String text )
        {
			nodeInfoMap.put( "comment", text );
        }
    }


    private final class CacheReader extends SingleElementReader
    {
        @Override
        public void startElement( Attributes attrs ) throws SAXException
        {
    		// All cache values come from attributes and stay in the map until the next node start.
    		nodeInfoMap.put( "file", attrs.getValue( "file" ) );
    		nodeInfoMap.put( "hash", attrs.getValue( "hash" ) );
    		nodeInfoMap.put( "date", attrs.getValue( "date" ) );
    		nodeInfoMap.put( "size", attrs.getValue( "size" ) );
    		nodeInfoMap.put( "gray", attrs.getValue( "gray" ) );
        }
    }


    private final class EntryReader extends SingleElementReader
    {
		/**
		 * Key of the entry currently open, kept from start because the value only arrives with the
		 * end text.
		 */
		private String		key;

    	@Override
    	public void startElement( Attributes attrs )
    	{
    		key		= attrs.getValue( "key" );
    	}

        @Override
        public void endElement( String text )
        {
        	// Entries inside an option belong to the node model; all others are flow settings.
        	if ( inOption )
        	{
        		properties.setProperty( key, text );
        	}
        	else
        	{
        		flowSettings.setProperty( key, text );
        	}
        }
    }


    private final class OptionReader extends SingleElementReader
    {
    	@Override
    	public void startElement( Attributes attrs )
    	{
    		// The type names the model class; starting an option also resets the entries and
    		// subflow layouts collected for the previous node.
    		final String type			= attrs.getValue( "type" );
    		nodeInfoMap.put( "type", type );
    		properties.clear();
    		subflows.clear();
    		inOption	= true;
    	}

    	@Override
        public void endElement( String text )
        {
        	inOption	= false;

        	// Both fallbacks keep the node loadable: an unknown type uses the free-node
        	// controller, and a failed creation yields a free node that holds only the command
        	// text.
        	NodeModelController controller = NodeModelManager.getModelController( nodeInfoMap.get( "type" ) );
            if ( controller == null )
            {
                // unknown model type: fall back to a free node
                controller	= NodeModelManager.getModelController( FreeNodeModel.class );
            }
            try
            {
                // Subflows read inside this option are passed in document order.
                ViewLayout[] subflowArray	= subflows.toArray( new ViewLayout[0] );
                currentModel = controller.createModel( properties, nodeInfoMap.get( "command" ), subflowArray );
            }
            catch ( ModelCreationFailedException e )
            {
                // can't make correct model
				currentModel	= new FreeNodeModel( nodeInfoMap.get( "command" ) );
            }
    	}
    }


    private final class SubflowReader extends SingleElementReader
    {
        private final Frame parent;

        private SubflowReader( Frame parent )
        {
            this.parent = parent;
        }

        @Override
        public void startElement( Attributes attrs )
        {
            // Read sub-flow data with a nested reader
            isOverlay		= true;
            overlayReader	= new GraphReader( parent, null, GraphReader.this );
        }

        /**
         * Runs in this reader because the nested graph end has already cleared isOverlay; the
         * nested layout and states are merged into this reader's lists.
         */
        @Override
        public void endElement( String text )
        {
            // Save sub-flow layout data (ViewLayout)
            subflows.add( overlayReader.getViewLayout() );
            // Save state data
            state.add( overlayReader.getFlowState() );
        }
    }


    private final class EdgeReader extends SingleElementReader
    {
        @Override
        public void startElement( Attributes attrs )
        {
    	    // Save a new edge
    	    final Vertex from	= idToNodeMap.get( Integer.valueOf( attrs.getValue( "from" ) ) );
    	    final Vertex to		= idToNodeMap.get( Integer.valueOf( attrs.getValue( "to" ) ) );

    	    // Edges whose ends are not among the nodes read so far are dropped, so nodes must come
    	    // before edges.
    	    if ( from == null || to == null )
    	    {
    	        // Error: can't read edge data
    	        return;
    	    }

    	    final FlowEdge edge	= new FlowEdge( from, to );
    	    graph.addEdge( edge );
        }
    }


    /**
     * Sends each event either to its own handler or, while a subflow is open, to the handler
     * registered under the same element name in the nested reader; deeper subflows are routed the
     * same way, one level per reader.
     */
    private class OverlaySingleElementReader extends SingleElementReader
    {
        private String qName;
        private SingleElementReader reader;

        public OverlaySingleElementReader( String qName, SingleElementReader reader )
        {
            this.qName	= qName;
            this.reader	= reader;
        }

		@Override
        public void startElement( Attributes attrs ) throws SAXException
        {
			if ( !isOverlay )
			{
				reader.startElement( attrs );
			}
			else
			{
				overlayReader.getSingleElementReader( qName ).startElement( attrs );
			}
        }

        @Override
        public void endElement( String text ) throws SAXException
        {
			if ( !isOverlay )
			{
				reader.endElement( text );
			}
			else
			{
				overlayReader.getSingleElementReader( qName ).endElement( text );
			}
        }
    };
}
