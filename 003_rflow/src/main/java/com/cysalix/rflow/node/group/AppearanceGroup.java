/*
 * Base type for a node appearance group: subclasses supply the icons and shapes, while the title
 * alone drives equality, hashing and toString, so groups of different subclasses with the same
 * title are equal.
 */
package com.cysalix.rflow.node.group;

import java.awt.Shape;

import javax.swing.Icon;

public abstract class AppearanceGroup {

  private String title;

  AppearanceGroup(String title) {

    this.title = title;

  }

  public String getTitle() {

    return title;

  }

  public abstract Icon getIcon();

  public abstract javax.swing.Icon getSmallIcon();

  public abstract Shape getShape();

  public abstract Shape getGlassShape();

  @Override
  public int hashCode() {

    return title.hashCode();

  }

  @Override
  public String toString() {

    return getTitle();

  }

  @Override
  public boolean equals(Object o) {

    if (o instanceof AppearanceGroup) {
      AppearanceGroup g = (AppearanceGroup) o;
      return title.equals(g.title);
    }

    return false;

  }

}
