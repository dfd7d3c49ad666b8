package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.ui.common.view.LazyLoadView;

/**
 * View that previews an R object type.
 */
public abstract class RObjectTypeView extends LazyLoadView {

  /** R interface to use */
  protected RInterface r;

  /** Underlying R object */
  private RObject rObject;

  /**
   * Default constructor.
   * Sets this view to be closable.
   *
   * @param r R interface to use
   */
  public RObjectTypeView(RInterface r) {
    // The subclass constructor with one RInterface argument is the one RObjectView calls by
    // reflection.
    this.r = r;
    // Ensure this view is closable.
    setClosable(true);
  }

  /**
   * Initializes the view of the given R object.
   * @param rObject to initialise R object view with.
   */
  public void setRObject(RObject rObject) {
    this.rObject = rObject;
    // Every new object triggers a reload of the view.
    refresh();
  }

  /**
   * Gets the RObject associated with this view.
   * @return the R object of this view.
   */
  public RObject getRObject() {
    return rObject;
  }

  /**
   * Gets the unique key representing this view.
   * @return Unique view key.
   */
  public Object getKey() {
    // Views of the same object share a key through its full name; a view with no object is keyed
    // by itself.
    return rObject == null ? this : rObject.getFullName();
  }

}
