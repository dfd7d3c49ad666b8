/*
 * Base for node model controllers that lets every node type be added directly, without opening an
 * option dialog first.
 */
package com.cysalix.rflow.node;

public abstract class AbstractNodeModelController implements NodeModelController
{
    public boolean isAddable()
    {
	return true;
    }
}
