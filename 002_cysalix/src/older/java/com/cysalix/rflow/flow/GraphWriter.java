/*
 * Writes a flow layout as the XML that GraphReader parses. The output is a graph element with
 * version, size, absolute location type, offset and settings, then one node element per vertex
 * with command, property, cache and option data, and then the edge elements. Node ids are given in
 * vertex order and kept in a map so the edges, written last, can refer to them. Subflow models are
 * written recursively by nested writers that have no settings.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.flow.model.FlowEdge;
import com.cysalix.rflow.flow.model.FlowGraph;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.group.DefaultAppearanceGroup;
import com.cysalix.rflow.io.ElementWriter;
import com.cysalix.rflow.io.FlowDataWriter;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.NodeProperty;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.util.ExtensionUtility;
import com.cysalix.rflow.xml.XMLException;
import com.cysalix.rflow.xml.XMLWriter;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GraphWriter implements ElementWriter, GraphElements
{
    private ViewLayout layout;
	private FlowGraph graph;
	private FlowSetting flowSettings;

    /**
     * Settings are updated once here, before any write; null settings mean no setting element is
     * written, as for subflows.
     */
    public GraphWriter( ViewLayout layout, FlowSetting flowSettings )
    {
        this.layout = layout;
		graph = this.layout.getGraph();
		this.flowSettings = flowSettings;

		if( this.flowSettings != null )
		{
			this.flowSettings.update();
		}
	}

    @Override
    public void write( XMLWriter out ) throws XMLException
    {
    	// A layout without a graph writes nothing at all, not even an empty graph element.
    	if ( graph == null )
    	{
    		return;
    	}

        final Map<Vertex, Integer> nodeToIdMap	= new HashMap<Vertex, Integer>();

        final Dimension size	= getSize();

		out.writeStartElement( "graph" );
        // A file whose version is above the reader's 0.2 makes the reader warn the user.
        out.writeAttribute( "version", "0.2" );
        if ( size != null )
        {
	        out.writeAttribute( "width", String.valueOf( size.width ) );
	        out.writeAttribute( "height", String.valueOf( size.height ) );
        }
        out.writeAttribute( "locationtype", getLocationType() );
        Point offset	= getLayoutOffset();
        if ( offset != null )
        {
            out.writeAttribute( "offsetx", String.valueOf( offset.x ) );
            out.writeAttribute( "offsety", String.valueOf( offset.y ) );
        }
        writeFlowSettings( out );	// flow settings

        for ( Object vertex : graph.getVertices() )
        {
            final FlowNode node = (FlowNode)vertex;
            final NodeModel nodeModel = node.getModel();

			// Write a node
			final int id		= nodeToIdMap.size();
			nodeToIdMap.put( node, id );
            Point2D p			= getLocation( node );
            out.writeStartElement( "node" );
            out.writeAttribute( "id", String.valueOf( id ) );
            // Coordinates are truncated to ints, e.g. 120.7 becomes 120, which matches the
            // absolute location type that the reader parses with Integer.valueOf.
            out.writeAttribute( "x", String.valueOf( (int)p.getX() ) );
            out.writeAttribute( "y", String.valueOf( (int)p.getY() ) );

            out.writeStartElement( "command" );
				out.writeCharacters( nodeModel.getCommand() );
			out.writeEndElement();

			// Write node property
			final NodeProperty property	= node.getProperty();
			out.writeStartElement( "property" );
				if ( property.getTitle() != null )
				{
					out.writeAttribute( "title", property.getTitle() );
				}
				// Shape is written only when the appearance group maps to a default group, and it
				// is written by that group's name, which the reader maps back.
				if ( property.getAppearanceGroup() != null
					&& DefaultAppearanceGroup.valueOf( property.getAppearanceGroup() ) != null )
				{
					out.writeAttribute( "shape", DefaultAppearanceGroup.valueOf( property.getAppearanceGroup() ).toString() );
				}
				if ( property.getComment() != null )
				{
					out.writeStartElement( "comment" );
					out.writeCharacters( property.getComment() );
					out.writeEndElement();
				}

				// check cache data
				if ( node.isCacheData() )
				{
					CacheData cacheData	= node.getCacheData();
					out.writeStartElement( "cache" );
						// The file is stored without its extension; the reader appends .RData.
						out.writeAttribute( "file", ExtensionUtility.removeExtension( cacheData.getFile().getName() ) );
						if ( cacheData.isDate() )
						{
							out.writeAttribute( "date", CacheData.toString( cacheData.getDate() ) );
						}
						if ( cacheData.isSize() )
						{
							out.writeAttribute( "size", Long.toString( cacheData.getSize() ) );
						}
						// Only an invalid cache gets a gray attribute; the reader treats a missing
						// one as valid.
						if ( !cacheData.isValid() )
						{
							out.writeAttribute( "gray", Boolean.toString( true ) );
						}
					out.writeEndElement();
				}
			out.writeEndElement();

			// options
			out.writeStartElement( "option" );
				// The canonical class name is the key the reader uses to look up the model
				// controller.
				out.writeAttribute( "type", nodeModel.getClass().getCanonicalName() );

				final NodeModelController controller = NodeModelManager.getModelController( nodeModel.getClass() );
				Properties properties = null;
				// Without a controller or option properties, the option element holds only the
				// type.
				if ( controller != null )
				{
					properties = controller.getOptionProperties( nodeModel );
				}
				if ( properties != null )
				{
					for ( Map.Entry<Object, Object> entry : properties.entrySet() )
					{
						out.writeStartElement( "entry" );
							out.writeAttribute( "key", (String)entry.getKey() );
							out.writeCharacters( (String)entry.getValue() );
						out.writeEndElement();
					}
				}

				// save sub-flow of options
				if ( nodeModel.isSubflow() )
				{
					// Each subflow layout gets its own subflow element, written by a nested writer
					// with no settings.
					final SubflowNodeModel boxNodeModel = (SubflowNodeModel)nodeModel;
					final FlowDataWriter writer	= new FlowDataWriter();
					for ( ViewLayout layout : boxNodeModel.getLayouts() )
					{
						out.writeStartElement( "subflow" );
							writer.write( out, new ElementWriter[] { new GraphWriter( layout, null ) }, false, false );	// write only the sub-flow graph
						out.writeEndElement();
					}
				}
			out.writeEndElement();	// option

			// root node end
			out.writeEndElement();	// node
        }

 	    // Write all edges
        for ( Object edgeObj : graph.getEdges() )
        {
            // Edges come after all nodes, so every endpoint already has an id in nodeToIdMap.
            final FlowEdge e = (FlowEdge)edgeObj;
			// Save edge
			out.writeEmptyElement( "edge" );
			out.writeAttribute( "from", nodeToIdMap.get( e.getSource() ).toString() );
			out.writeAttribute( "to", nodeToIdMap.get( e.getDest() ).toString() );
        }

		out.writeEndElement();	// graph end
    }

    Point getLayoutOffset()
    {
        return layout.getOffset();
    }

    Point2D getLocation( FlowNode node )
    {
        return layout.getLocation( node );
    }

    Dimension getSize()
    {
        return layout.getSize();
    }

    String getLocationType()
    {
        // Always absolute, so the reader keeps positions as pixels and does not scale them.
        return "a";	// absolute locations (not relative values)
    }

    void writeFlowSettings( XMLWriter out ) throws XMLException
    {
    	// Entries written here sit outside any option, so the reader stores them as flow settings.
    	if( flowSettings == null )
    		return;

    	out.writeStartElement( "setting" );
    	for( Map.Entry<Object, Object> entry : flowSettings.entrySet() )
    	{
    		out.writeStartElement( "entry" );
				out.writeAttribute( "key", (String)entry.getKey() );
				out.writeCharacters( (String)entry.getValue() );
			out.writeEndElement();
    	}
    	out.writeEndElement();
    }
}
