/*
 * Defines two shared tunnel singletons, in and out, drawn as an 11x22 ellipse. They add no
 * command, answer a config dialog by throwing CanceledException, and refuse a new title. copy
 * returns the same instance, so graphs can compare them by identity.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.exception.CanceledException;
import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;

import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Ellipse2D;

public class TunnelNodeModel extends AbstractNodeModel {
    /**
     * The ellipse spans x from -5 to 6 and y from -11 to 11 around the node point.
     */
    private static final Shape ellipseShape = new Ellipse2D.Double(-5.0, -11.0, 11.0, 22.0);

    private int type;

    private static final int IN = 0;
    private static final int OUT = 1;

    public static final TunnelNodeModel inModel = new TunnelNodeModel(IN);
    public static final TunnelNodeModel outModel = new TunnelNodeModel(OUT);

    // constructor
    private TunnelNodeModel(int typeIn) {
        type = typeIn;
    }

    public NodeModel showConfigDialog(Window parentWindow) throws CanceledException {
        throw new CanceledException();
    }

    public String getCommand() {
        return "";
    }

    protected String getDefaultTitle() {
        switch (type) {
        case IN:
            return "in";
        case OUT:
            return "out";
        }
        // Reached only for a type other than IN or OUT; the private constructor is given a type
        // only through the two constants.
        return null;
    }

    public void setTitle(String title) {
        throw new UnsupportedOperationException();
    }

    public Shape getShape() {
        return ellipseShape;
    }

    // in
    public boolean isInModel() {
        // isInModel and isOutModel read the type fixed at construction, so exactly one of them is
        // true for each singleton.
        if (type == IN)
            return true;
        else
            return false;
    }

    // out
    public boolean isOutModel() {
        if (type == OUT)
            return true;
        else
            return false;
    }

    public NodeModel copy() {
        return this;
    }

    @Override
        public int hashCode() {
        return super.hashCode();
    }

    @Override
        public boolean equals(Object o) {
        if (this == o && super.equals(o))
            return true;
        else
            return false;
    }
}
