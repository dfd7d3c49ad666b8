package com.cysalix.rflow.core.app.r.base;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/***
 * <p>
 * A Vector for <code>ArgEntry</code> objects with additional <code>getDefault</code> arguments.
 * A <code>defaultList</code> parameter is also included.  Optional <code>defaultList</code>
 * arguments will be added to <code>list()</code> unless overridden by a given argument.
 * </p>
 *
 */
public class ArgList extends Vector<ArgEntry> {

    /**
     * Stays null until getDefaultList creates it lazily, so read it through that method.
     */
    private ArgList defaultList;

    /** No-argument constructor. */
    public ArgList() { }

    /***
     * Constructs the ArgList with a defaultList.
     * 
     * @param defaultList An ArgList of default parameters for this object.
     */
    public ArgList(ArgList defaultList){ setDefaultList(defaultList); }
    
    /***
     * Returns true if the <code>ArgEntry</code> matching <code>param</code> is
     * present in the <code>defaultList</code>, or false otherwise.
     * 
     * @param param The parameter to mathed in each <code>ArgEntry</code>.
     * @return True if the <code>ArgEntry</code> matching <code>param</code>
     *         is present in the <code>defaultList</code>, or false otherwise.
     */
    public boolean isDefaultValue(String param) {
        int index = getIndexOfParam(param);
        // An unknown name throws an exception here instead of returning false.
        if (index < 0) throw new IllegalArgumentException("param doesn't exist");
        return isDefaultValue(index);
    }
        
    /***
     * Returns true if the <code>ArgEntry</code> at <code>index</code> is
     * present in the <code>defaultList</code>, or false otherwise.
     * 
     * @param index The index to check in <code>defaultList</code>.
     * @return True if the <code>ArgEntry</code> matching <code>param</code>
     *         is present in the <code>defaultList</code>, or false otherwise.
     */
    public boolean isDefaultValue(int index) {
        if (!isDefaultList()) return false;        
        // This uses ArgEntry.equals, so an entry counts as a default only if both its name and its
        // value match a default entry.
        return getDefaultList().contains(elementData[index]);        
    }
    
    /***
     * Sets the default list of this object to be a clone of the given
     * defaultList.  The default list is initialized to be an empty
     * <code>ArgList</code>, not <code>null</code>.
     * 
     * @param defaultList An ArgList of default parameters for this object.
     */
    public void setDefaultList(ArgList defaultList) {
        // Passing null empties the existing default list rather than dropping it; a non-null list
        // is cloned, and because the clone is shallow, the ArgEntry objects are shared.
        if (defaultList == null ) clearDefaultList();
        else                      this.defaultList = (ArgList) defaultList.clone();   
    }
    
    /***
     * Returns the default list.
     * 
     * @return The list of default <code>ArgEntry</code>s.
     */
    public ArgList getDefaultList() {
        if (defaultList == null) defaultList = new ArgList();
        return defaultList;
    }
    
    /***
     * Returns <code>false</code> if the defaultList is empty
     * and <code>true</code> otherwise.
     *
     * @return <code>false</code> if the defaultList is empty
     *         and <code>true</code> otherwise.
     */
    public boolean isDefaultList() { return !getDefaultList().isEmpty(); }

    /***
     * Removes all elements from the defaultList.
     */
    public void clearDefaultList() { getDefaultList().clear(); }

    /***
     * Returns the number of <code>ArgEntry</code>s without a parameter, or in other words, the
     * number of initial entries that are not named parameters.
     * 
     * @return The number of initial entries that don't have parameters.
     */
    public int getNoParameterCount() {
        int count = 0;
        // The count stops at the first named entry, so positional entries that come after it are
        // not counted; for example, ("1", x=2, "3") gives 1.
        while(count < size()) { if (get(count).isParam()) break; else ++count; }
        return count;
    }
    
    @Override
    public synchronized int indexOf(Object elem, int index) {
    
        // The Vector lookups contains, remove and indexOf(Object) all come through here, so none
        // of them accept null.
        if (elem == null) { throw new IllegalArgumentException("elem cannot be null"); }
    
        for (int i = index; i < elementCount; ++i) {
            if(hashFirstEquals(elem, elementData[i])) { return i; }
        }
    
        return -1;
    }
    
    /***
     * Returns the index of the first ArgEntry whose parameter equals <code>param</code>.
     * @param param The parameter to match.
     * @return the index of the matching ArgEntry, or -1 if there is none.
     */
    public synchronized int getIndexOfParam(String param) {
        for (int i = 0; i < elementCount; ++i) {
            ArgEntry arg = (ArgEntry) elementData[i];
            // param is used as the equals argument, so a null param only causes an exception when
            // there is a non-empty list to search.
            if(hashFirstEquals(arg.getParam(), param)) { return i; }
        }
        return -1;
    }
    
    /***
     * Returns the value of the first ArgEntry whose parameter equals <code>param</code>,
     * optionally looking it up in the default list as well.
     * @param param The parameter to match.
     * @return the matching value, or null if there is none.
     */
    public synchronized String getValue(String param, boolean checkDefaultParam) {
        for (int i = 0; i < elementCount; ++i) {
            ArgEntry arg = (ArgEntry) elementData[i];
            if(hashFirstEquals(arg.getParam(), param)) { return arg.getValue(); }
        }        
        // Only the defaults' own entries are searched here; because setDefaultList clones without
        // passing defaults along, the recursion stops after one level.
        if (checkDefaultParam && isDefaultList()) {
            return getDefaultList().getValue(param, checkDefaultParam);    
        }
        return null;
    }
    
    /***
     * Returns a Set of param values in insertion order.
     * 
     * @return a Set of param values.
     */
    public synchronized Set<String> paramSet() {
        // Duplicate names, including several "" positional entries, collapse into a single element
        // in the set.
        Set<String> paramSet = new LinkedHashSet<String>();
        for (int i = 0; i < elementCount; ++i) {
            paramSet.add(((ArgEntry) elementData[i]).getParam());
        }        
        return paramSet;
    }

    /***
     * Returns a <code>ArgList</code> defined by <code>checkDefaults</code>, while
     * optionally including all <code>ArgEntry</code>s whose values match the values
     * in the element's <code>defaultList</code>.
     * 
     * @param checkDefaultParam Includes <code>getDefaultList()</code> ArgEntrys if true
     * @param allArgs Includes all <code>ArgEntry</code>s even if its value matches the
     *        <code>ArgEntry</code> in the element's <code>defaultList</code>.
     * @return a <code>ArgList</code> defined by <code>checkDefaults</code>
     */
    public synchronized ArgList list(boolean checkDefaultParam, boolean allArgs) {
        
        ArgList returnList = new ArgList();

        // With checkDefaultParam, any entry whose name is in the defaults is placed in the
        // defaults' order, and the remaining entries follow in their own order.
        if (checkDefaultParam)
        {
            Set<ArgEntry> removal = new HashSet<ArgEntry>();
            
            // First add entries in the order of the defaultList
            for (int i = 0; i < getDefaultList().elementCount; ++i) {
                ArgEntry arg = ((ArgEntry) getDefaultList().elementData[i]);
                
                int index = this.getIndexOfParam(arg.getParam());
                
                // The defaultList param is not here, add the default entry if allArgs is true
                if (index < 0) {
                    if (allArgs) returnList.add(arg);
                    continue;                    
                }
                
                arg = this.get(index);
                // Entries are recorded for removal by equality, so the later remove calls take out
                // the first equal entry for each distinct one; if an entry appears twice, a later
                // copy stays in the output.
                removal.add(arg);
                
                // Only add values that aren't default values or allArgs is true.
                if (allArgs || !isDefaultValue(index)) {                    
                    returnList.add(arg); 
                }
            }
            
            // Now add all other entries to the returnList
            ArgList clonedThisList = (ArgList) this.clone();
            for (ArgEntry arg : removal) { clonedThisList.remove(arg); }
            for (int i = 0; i < clonedThisList.elementCount; ++i) {
                ArgEntry arg = (ArgEntry) clonedThisList.elementData[i];
                returnList.add(arg);
            }
        }
        else {
            // Without checkDefaultParam, this list's own order is kept; when allArgs is set,
            // defaults whose names are not already present are appended afterward.
            Set<ArgEntry> removal = new HashSet<ArgEntry>();
            
            for (int i = 0; i < elementCount; ++i) {
                
                if (allArgs) {
                    ArgEntry arg = ((ArgEntry) elementData[i]);                    
                    int index = getDefaultList().getIndexOfParam(arg.getParam());
                    if (index >= 0) { removal.add(getDefaultList().get(index)); }
                    returnList.add((ArgEntry) elementData[i]);
                    continue;                    
                }
                
                // When allArgs is false, an entry that exactly matches a default is left out of
                // the result.
                if(!isDefaultValue(i)) {
                    returnList.add((ArgEntry) elementData[i]);
                }                
            }
            
            if (allArgs) {

                ArgList clonedDefaultList = (ArgList) getDefaultList().clone();
                for (ArgEntry arg : removal) { clonedDefaultList.remove(arg); }
                for (int i = 0; i < clonedDefaultList.elementCount; ++i) {
                    ArgEntry arg = (ArgEntry) clonedDefaultList.elementData[i];
                    returnList.add(arg);
                }
            }
        }
        
        return returnList;
    }
        
    /***
     * Returns a String consisting of all <code>ArgEntry</code>s printed in parentheses.
     * @return a String consisting of all <code>ArgEntry</code>s printed in parentheses.
     */
    public synchronized String toArgString() {
        String out = "(";
        
        if (elementCount > 0) {
            for (int i = 0; i < elementCount; ++i) { out += get(i).toString() + ", "; }            
            // Strips the trailing ", "; for example, two entries produce "(a, b = 2)".
            out = out.substring(0, out.length() - 2);
        }
        
        return out + ")";
    }
    
    // Compares hash codes first, then falls back to equals
    private static boolean hashFirstEquals(Object obj1, Object obj2) {
        // This is a shortcut only; the result is the same as obj1.equals(obj2), but obj1 must not
        // be null.
        return (obj1.hashCode() == obj2.hashCode()) ? obj1.equals(obj2) : false;
    }
    
    /***
     * Synchronized clone.
     * 
     * @return the cloned object.
     */
    @Override
    public synchronized Object clone() { return super.clone(); }
    
}
