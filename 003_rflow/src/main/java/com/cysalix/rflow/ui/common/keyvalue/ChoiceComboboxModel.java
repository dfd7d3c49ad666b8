/*
 * Combo box model that can narrow its list with a two-level filter and shows Swing either the full
 * list or the filtered copy. The data setters and setFilter notify listeners with index0 -2. The
 * fire override turns that marker into the listChanging flag while the notification runs.
 * Selection changes notify with -1.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Choice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.apache.commons.lang3.ObjectUtils;

public class ChoiceComboboxModel<E> extends AbstractListModel<E> implements ComboBoxModel<E> {
  private List<E> list;
  /**
   * Null whenever no primary filter is set; getList then falls back to list.
   */
  private List<E> filteredList;
  private Predicate<E> filter;
  private Predicate<E> secondaryFilter;
  private Object selectedItem;
  private boolean listChanging;

  public ChoiceComboboxModel() {
    list = new ArrayList<E>();
  }
  
  public ChoiceComboboxModel(E[] list) {
    this.list = new ArrayList<E>();
    for (E item : list) {
      this.list.add(item);
    }
  }

  public ChoiceComboboxModel(List<E> list) {
    this.list = new ArrayList<E>(list);
  }

  public void setData(List<E> list) {
    setData(list, null);
  }
  
  public void setData(List<E> list, Object selectedItem) {
    // The size is taken before the swap so the event covers the old range. For example, 5 old
    // items give -2..4.
    int size = getSize();
    this.list = list;
    // A null selection keeps the current one, but the filter still runs against the passed value.
    if (selectedItem != null) this.selectedItem = selectedItem;

    if (filter != null) {
      updateFilteredList(selectedItem);
    }   
    
    fireContentsChanged(this, -2, size - 1);
  }
  
  public void setData(E[] list) {
    int size = getSize();
    this.list.clear();
    for (E item : list) {
      this.list.add(item);
    }
    
    if (filter != null) {
      updateFilteredList(selectedItem);
    }   
    
    fireContentsChanged(this, -2, size - 1);
  }

  public boolean isFiltered() {
    return filter != null;
  }

  public void clearFilter() {
    setFilter(null, null, null);
  }

  public void setFilter(Predicate<E> filter, Predicate<E> secondaryFilter, String text) {
    // The predicates are compared with equals. Passing the same filters again, or clearing when
    // none are set, skips both the refiltering and the event.
    if (ObjectUtils.equals(this.filter, filter) && ObjectUtils.equals(this.secondaryFilter, secondaryFilter)) return;
    
    this.filter = filter;
    this.secondaryFilter = secondaryFilter;
    int size = getSize();
    
    updateFilteredList(text);
    
    fireContentsChanged(this, -2, size - 1);
  }

  public static void setStandardChoiceFilter(ChoiceComboboxModel<Choice> model,
      String text) {
    // Empty text clears the filter. Otherwise a choice whose value starts with the text, ignoring
    // case, is a primary match, and one that only contains it is secondary. For example, "ap" over
    // Apple, Grape, Pineapple yields Apple, then Grape, Pineapple.
    if (text.isEmpty()) {
      model.clearFilter();
    } else {
      final String inputLower = text.toLowerCase();
      model.setFilter(new Predicate<Choice>() {
        @Override
        public boolean test(Choice item) {
          return item.getValue().toLowerCase().startsWith(inputLower);
        }}, new Predicate<Choice>() {
          @Override
          public boolean test(Choice item) {
            return item.getValue().toLowerCase().contains(inputLower);
          }}, text);
    }
  }
  
  // Primary matches come first, then secondary matches; a single match equal to the given value is dropped
  private void updateFilteredList(Object excludedSelection) {
    if (filter == null) {
      if (filteredList == null) return;
      filteredList = null;
    } else {
      if (filteredList == null) filteredList = new ArrayList<E>();
      else filteredList.clear();
      List<E> secondaries = new ArrayList<E>();
      for (E e : list) {
        if (filter.test(e)) {
          filteredList.add(e);
        } else if (secondaryFilter != null && secondaryFilter.test(e)) {
          secondaries.add(e);
        }
      }
      filteredList.addAll(secondaries);
      // For example, if only Apple matches and the excluded value equals it, the list ends up with
      // zero entries.
      if (filteredList.size() == 1 && filteredList.get(0).equals(excludedSelection)) {
        filteredList.clear();
      }
    }
  }
  
  private List<E> getList() {
    return filteredList == null ? list : filteredList;
  }
  
  @Override
  public void setSelectedItem(Object selectedItem) {
    if (ObjectUtils.equals(this.selectedItem, selectedItem)) return;
    this.selectedItem = selectedItem;
    fireContentsChanged(this, -1, -1);
  }

  @Override
  public Object getSelectedItem() {
    return selectedItem;
  }

  @Override
  public int getSize() {
    return getList().size();
  }

  @SuppressWarnings("unchecked")
  @Override
  public E getElementAt(int index) {
    // Out-of-range indexes return null instead of throwing.
    if (index >= 0 && index < getList().size()) {
      return getList().get(index);
    } else {
      return null;
    }
  }

  public void fireContentsChanged() {
    fireContentsChanged(this, -1, -1);
  }

  /**
   * True while listeners hear of a new or refiltered list (index0 -2): the combo boxes then keep
   * the editor's text, which may be the text being typed.
   */
  public boolean isListChanging() {
    return listChanging;
  }

  @Override
  protected void fireContentsChanged(Object source, int index0, int index1) {
    // The previous flag is restored in finally, so a nested notification fired from inside a
    // listener leaves it correct.
    boolean old = listChanging;
    listChanging = index0 == -2;
    try {
      super.fireContentsChanged(source, index0, index1);
    } finally {
      listChanging = old;
    }
  }
}
