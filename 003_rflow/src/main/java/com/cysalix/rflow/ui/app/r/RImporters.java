/*
 * Holds a shared ItemImporter that accepts transferred R objects and, when the first one inherits
 * from "data.frame", turns it into that object's full R name. canImport and importItem each read
 * the object list from the Transferable through RObjectFlavor and look only at its first element.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.common.keyvalue.ItemImporter;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class RImporters
{
 /******************************************************************************
  *
  * DATAFRAME_IMPORTER
  *
  ******************************************************************************/

  public static final ItemImporter DATAFRAME_IMPORTER = new RDataFrameImporter();


 /******************************************************************************
  *
  * RDataFrameImporter
  *
  ******************************************************************************/

  private static class RDataFrameImporter implements ItemImporter
  {
    @Override
    public boolean canImport(Transferable transferable)
    {
      List<RObject> objects = RObjectFlavor.get(transferable);
      if(CollectionUtils.isEmpty(objects))
        return false;

      // Only the first object is checked, so a data frame followed by any other object is still
      // accepted.
      return objects.get(0).inherits("data.frame");
    }


    @Override
    public Object importItem(Transferable transferable)
    {
      List<RObject> objects = RObjectFlavor.get(transferable);
      // An empty or missing list yields an empty string rather than null.
      if(CollectionUtils.isEmpty(objects))
        return "";

      return objects.get(0).getFullName(false);
    }
  }
}
