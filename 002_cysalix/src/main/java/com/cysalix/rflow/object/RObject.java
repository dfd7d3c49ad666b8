/*
 * Describes one R object as a node in a parent chain, holding its name, storage type, class and a
 * tip string. getName quotes names that aren't syntactic with backticks, and getFullName walks up
 * the parents to build an R access expression from $, [[ ]] or an index suffix. getLength reads
 * dimensions out of the tip. equals and hashCode cover every field, parent included, so nodes with
 * the same name under different parents stay distinct.
 */
package com.cysalix.rflow.object;

import com.cysalix.rflow.util.ObjectUtilities;

public class RObject {

	private RObject parent;
	private String name;
	private String type;
	private String clas;
	/**
	 * Either a bracketed, comma-separated list of dimensions such as "[3,4]", which getLength
	 * parses, or other text, which counts as length 1.
	 */
	private String tip;
	
	private boolean validName;
	private boolean indexName;
	/**
	 * When set, name is an index suffix such as "[2]" that is appended straight to the parent's
	 * name rather than being a name of its own.
	 */
	private boolean indexObject;
	
	public RObject(RObject parent, String name, String type, String clas, String tip, boolean validName, boolean indexName) {
		this(parent, name, type, clas, tip, validName, indexName, false);
	}

	public RObject(RObject parent, String name, String type, String clas, String tip, boolean validName, boolean indexName, boolean indexObject) {
		this.parent = parent;
		this.name = name;
		this.type = type;
		this.clas = clas;
		this.tip = tip;
		this.validName = validName;
		this.indexName = indexName;
		this.indexObject = indexObject;
	}
	
	public String getClas() {
		return clas;
	}
	
	public boolean isIndexName() {
		return indexName;
	}
	
	public boolean isIndexObject() {
		return indexObject;
	}		
	
	/**
	 * Example: with parent "x" and name "[2]" as an index object, this gives "x[2]"; otherwise a
	 * name "my var" with validName false gives "`my var`".
	 */
	public String getName() {
		if(indexObject && parent != null)
			return parent.getName() + name;
		else 
			return validName ? name : new StringBuilder().append('`').append(name).append('`').toString();
	}
	
	public RObject getParent() {
		return parent;
	}
	
	public String getType() {
		return type;
	}
	
	public String getTip() {
		return tip;
	}
	
	/**
	 * Example: "[3,4]" becomes "3,4", then {3, 4}; each entry must be a bare integer, or
	 * Integer.valueOf throws NumberFormatException.
	 */
	public int[] getLength() {
		if(tip.startsWith("[")) {
			String[] s = tip.substring(1, tip.length()-1).split(",");
			int[] len = new int[s.length];
			for(int i = 0; i < s.length; ++i)
				len[i] = Integer.valueOf(s[i]);
			
			return len;
		} else {
			return new int[] {1};
		}
	}	
	
	/**
	 * Example: under top-level "df", child "col" gives "df$col", an index-named child "1" gives
	 * "df[[1]]", and an index-object child "[2]" gives "df[2]".
	 */
	public String getFullName() {
		
		if(parent == null) {
			return getName();
		}
		
		String index = getName();
		
		if(indexObject) {
			// getName already put the parent's short name in front, so that prefix is removed and
			// the parent's full name is put in its place below.
			index = index.substring(parent.getName().length(), index.length());
		} else 
		if(!isIndexName()) {
			index = new StringBuilder("$").append(index).toString();
		} else {
			index = new StringBuilder("[[").append(index).append("]]").toString();
		}
		
		return new StringBuilder(parent.getFullName()).append(index).toString();
	}
	
	/**
	 * Pairlists, lists and environments are treated as containers; every other type counts as
	 * atomic, which the object tree uses to decide what can expand.
	 */
	public boolean isAtomic() {
		
		return ( !type.equals(RType.LISTSXP) && 
				 !type.equals(RType.VECSXP)  && 
			     !type.equals(RType.ENVSXP) );
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(name).append(" : ").append(clas).append(" ").append(tip).toString();
	}
	
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((clas == null) ? 0 : clas.hashCode());
		result = PRIME * result + (indexName ? 1231 : 1237);
		result = PRIME * result + (indexObject ? 1231 : 1237);
		result = PRIME * result + ((name == null) ? 0 : name.hashCode());
		// The parent's hash is computed recursively, so the cost grows with nesting depth; it uses
		// the same fields as equals.
		result = PRIME * result + ((parent == null) ? 0 : parent.hashCode());
		result = PRIME * result + ((tip == null) ? 0 : tip.hashCode());
		result = PRIME * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if(this == obj)
			return true;
		
		if(obj != null && obj instanceof RObject) {
			RObject o = (RObject) obj;
			// Equal only when ObjectUtilities.equals accepts each of parent, name, type, clas and
			// tip and both index flags match.
			if(ObjectUtilities.equals(parent, o.parent) &&
			   ObjectUtilities.equals(name, o.name) &&
			   ObjectUtilities.equals(type, o.type) &&
			   ObjectUtilities.equals(clas, o.clas) &&
			   ObjectUtilities.equals(tip, o.tip) &&
			   indexObject == o.indexObject &&
			   indexName == o.indexName)
				return true;
			
			return false;
		}
		
		return false;
	}
}
