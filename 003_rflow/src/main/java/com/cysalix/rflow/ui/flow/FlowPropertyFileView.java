/*
 * Property view for a flow's file: it points the base file view at the flow model's working file,
 * cannot be closed, and uses the localized "Message.file" string as its title.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.flow.FlowProperties;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.file.PropertyFileView;

public class FlowPropertyFileView extends PropertyFileView {

  public FlowPropertyFileView(ValueMap valueMap, WidgetNode node) {
    super(null);
    ValueMap prop = valueMap;
    // The value map must be a FlowProperties; any other type fails this cast.
    setFile(((FlowProperties) prop).getFlowModel().getWorkingFile());
    setClosable(false);
  }
  
  @Override
  public String getTitle() {
    return Messages.getString("Message.file");
  }

}
