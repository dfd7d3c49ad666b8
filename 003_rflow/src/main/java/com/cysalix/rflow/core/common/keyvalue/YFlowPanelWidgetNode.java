/*
 * Widget tree node that adds nothing to WidgetNode; only its type differs.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class YFlowPanelWidgetNode extends WidgetNode {
}
