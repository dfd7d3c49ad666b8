package com.cysalix.rflow.node.pack;

import com.cysalix.rflow.exception.BuildFailedException;

import java.awt.Dimension;
import java.util.Properties;

/**
 * A builder for an instance of the class extending {@link ArgComponent}.<br>
 */
interface ArgComponentBuilder extends Cloneable {
  
  /**
   * Sets the parameters to build {@link ArgComponent} with the specified parameter name,
   * title, size, and options.
   * @param param the parameter name
   * @param title the title which will be displayed in building
   * @param size the preferred and maximum size of {@link ArgComponent}; can be <tt>null</tt>
   * @param entrys key-value pairs of options for setting specific parameters
   */
  public void setData(String param, String title, Dimension size, Properties entrys);

  /**
   * build an instance of {@link ArgComponent} with data set by {@link #setData(String, String, Dimension, Properties)}.
   * @return {@link ArgComponent} built by this method
   * @throws BuildFailedException If <tt>ArgComponent</tt> can't build correctly
   */
  public ArgComponent buildArgComponent() throws BuildFailedException ;
}
