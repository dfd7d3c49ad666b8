/*
 * Describes one R object as a node in a parent-linked tree. Each node carries its name, type,
 * class, dimensions, a short tip string and its index within the parent. getFullName walks up the
 * parent chain to build the R expression that reaches the object, choosing $name, [[name]],
 * [[index]] or a raw suffix at each step. The constructor normalises its input: POSIXlt objects
 * become character, missing dimensions become [1], and objects at top level or directly inside an
 * environment get index 0. Equality and hashing cover the whole parent chain but ignore flag, dim,
 * validName and duplicateName.
 */
package com.cysalix.rcommons.r;

import org.apache.commons.lang3.ObjectUtils;

public class RObject{	
	/**
	 * Bit flags combined in flag; isFlag requires every bit of its argument, so
	 * isFlag(FLAG_DATA_FRAME | FLAG_MATRIX) is true only when both bits are set.
	 */
	public static final int FLAG_DATA_FRAME = 0x01;
	public static final int FLAG_MATRIX     = 0x02;
	public static final int FLAG_ARRAY      = 0x04;
	
	public static final String MORE_OBJECTS = "more objects";
	
	private RObject parent;
	private String name;
	private String type;
	private String clas;
	private int flag;
	private int[] dim;
	private String tip;
	private boolean validName;
	private boolean indexName;
	private boolean indexObject;
	private int index;
	/**
	 * Defaults to true, so a child with a positive index is addressed as [[index]] by getFullName
	 * unless the parent is marked otherwise.
	 */
	private boolean duplicateName = true;
	
	public RObject(
			RObject parent, String name, String type, String clas, 
			int flag, int[] dim, 
			String tip, 
			boolean validName,
			boolean indexName,
			int index){					
		// Delegates with indexObject set to false.
		this(parent, name, type, clas, 
				flag, dim, 
				tip, 
				validName, indexName, index, false);
	}
	
	public RObject(
			RObject parent, String name, String type, String clas, 
			int flag, int[] dim, 
			String tip, 
			boolean validName,
			boolean indexName,
			int index,
			boolean indexObject){
		// clas must be non-null; a POSIXlt object is given type character whatever type was passed
		// in.
		if(clas.equals("POSIXlt")) type = RClass.CHARACTER;
		
		this.parent = parent;
		this.name = name;		
		this.type = type;
		this.clas = clas;
		this.flag = flag;
		// A null or empty dim becomes [1], so getDimString and toString can always read dim[0].
		if(dim == null || dim.length == 0) dim = new int[]{1};
		this.dim = dim;
		this.tip = tip;
		this.validName = validName;
		this.indexName = indexName;
		this.indexObject = indexObject;
		
		/*
		 * top-level objects and objects in an environment get index 0
		 */
		if(index != 0 && (parent == null || parent.type.equals("environment"))){
			index = 0;
		}
		this.index = index;		
	}
		
	public String getClas(){
		return clas;
	}	
	public boolean isIndexName() {
		return indexName;
	}
	
	public boolean isIndexObject(){
		return indexObject;
	}
	
	public String getName(){
		return getName(true);
	}
	
	/**
	 * 
	 * @param valid whether a syntactically invalid name is enclosed by ` `
	 * @return the name
	 */
	public String getName(boolean valid) {
		// An index object stores only a suffix in name, so the parent's name, backticked if
		// needed, is put in front: parent x with name [1] yields x[1].
		if(indexObject && parent != null)
			return parent.getName() + name;
		else if(valid && ! validName){
			// A name flagged invalid is quoted: my var with validName false becomes `my var`.
			return '`' + name + '`';
		}else{
			return name;
		}
	}
	
	public RObject getParent() {
		return parent;
	}
	
		
	public String getType() {
		return type;
	}
	
	public int getFlag() {
		return flag;
	}
	
	public boolean isFlag(int flag){
		return (this.flag & flag) == flag;
	}
	
	public int getIndex(){
		return index;
	}	
	
	public String getTip(){
		return tip;
	}
	
	public int[] getDim(){
		return dim;
	}
	
	/**
	 * Renders the dimensions like an R vector: dim {3,4} gives [3,4].
	 */
	public String getDimString(){
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(int i=0; i< dim.length; i++){
			sb.append(dim[i]);
			if(i != dim.length -1)sb.append(",");
		}
		sb.append("]");
		return sb.toString();
	}
	
	public String getFullName(){
		return getFullName(true);
	}
	
	/**
	 * 
	 * @param useIndex whether to address the object by its [[index]] when the parent has duplicate names
	 * @return the full R expression for this object
	 */
	public String getFullName(boolean useIndex){
		if(parent == null) return getName();
		
		String index = getName();
		// Strips the parent's name prefix to get back the bare suffix, which is then appended to
		// the parent's full name.
		if(indexObject){
			index = index.substring(parent.getName().length(), index.length());			
		}else if(! isIndexName()){
			// Example: child x of list L with index 2, where L is marked duplicateName, gives
			// L[[2]]. With useIndex false or index 0 it gives L$x. Only this last step honours
			// useIndex, because the parent part is always built with useIndex true.
			if( useIndex && getIndex() > 0 && parent.isDuplicateName() ){
				index = "[[" + getIndex() + "]]";
			}else{
				index = "$" + index;				
			}						
		}else{
			// Index-named objects are addressed as [[name]], using the name as getName returns it,
			// so it is backticked when flagged invalid.
			index = "[[" + index + "]]";
		}		
		return parent.getFullName() + index;
	}
	
	/**
	 * pairlist, list and environment are not atomic.
	 * @return whether this object is atomic
	 */
	public boolean isAtomic(){
		return
		!type.equals("pairlist") &&
		!type.equals("list") &&
		!type.equals("environment");
	}
	
	public void setDuplicateName(boolean duplicateName) {
		this.duplicateName = duplicateName;
	}
	
	public boolean isDuplicateName(){
		return duplicateName;
	}
	
	public String toString(){
		String tipString;		
		// A scalar with dim [1] shows its tip, and any other shape shows its dimensions instead.
		if(dim.length == 1 && dim[0] == 1){
			tipString = tip;	
		}else{
			tipString = getDimString();
		}
		/*
		 * Long names and tips are truncated.
		 */
		String shortName = name;
		// Example: a 60-character name keeps its first 50 characters, followed by "...".
		if(shortName.length() > 50){
			shortName = shortName.substring(0, 50) + "...";
		}
		if(tipString.length() > 50){
			tipString = tipString.substring(0, 50) + "...";
		}
		
		return shortName
			+ " : "
			+ clas + " "
			+ tipString;
	}
	
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Mixes exactly the fields that equals compares, including the parent's hash, so equal
		// objects hash alike; the computation visits every ancestor.
		result = PRIME * result + ((clas == null) ? 0 : clas.hashCode());
		result = PRIME * result + (indexName ? 1231 : 1237);
		result = PRIME * result + (indexObject ? 1231 : 1237);
		result = PRIME * result + ((name == null) ? 0 : name.hashCode());
		result = PRIME * result + ((parent == null) ? 0 : parent.hashCode());		
		result = PRIME * result + ((tip == null) ? 0 : tip.hashCode());
		result = PRIME * result + ((type == null) ? 0 : type.hashCode());
		result = PRIME * result + index;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;		
		if (obj == null || !(obj instanceof RObject))return false;
		
		final RObject o = (RObject) obj;
		// ObjectUtils.equals treats two nulls as equal, and parents are compared recursively
		// through this same method.
		return ObjectUtils.equals(parent,o.parent) &&
		ObjectUtils.equals(name,o.name) &&
		ObjectUtils.equals(type,o.type) &&		
		ObjectUtils.equals(clas,o.clas) &&
		ObjectUtils.equals(tip,o.tip) &&
		indexObject == o.indexObject &&
		indexName == o.indexName &&		
		index == o.index;
	}
}
