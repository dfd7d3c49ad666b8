/*
 * Base type for a named node appearance: subclasses supply a large icon, a 16-pixel icon, a node
 * shape and a larger glass shape, while the group's identity rests on its title alone.
 */
package com.cysalix.rflow.group;

import java.awt.Shape;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class AppearanceGroup {
  private String title;

  AppearanceGroup(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public abstract ImageIcon getIcon();

  public abstract Icon getSmallIcon();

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
  public boolean equals(Object obj) {
    // Equality and hash use only the title, so two groups of different kinds with the same title
    // count as equal.
    if (obj instanceof AppearanceGroup) {
      final AppearanceGroup other = (AppearanceGroup) obj;
      return this.title.equals(other.title);
    }
    return false;
  }

}
