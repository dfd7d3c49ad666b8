/*
 * Writes one part of a flow document through the given XMLWriter.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.util.XMLException;
import com.cysalix.rflow.core.util.XMLWriter;

public interface ElementWriter {

    public void write(XMLWriter writer) throws XMLException;

}
