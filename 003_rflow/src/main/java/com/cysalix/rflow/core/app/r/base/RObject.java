/*
 * Describes one R object as seen from Java: its name, type, class lists, dimensions, flags, tip
 * text and place in a parent/child tree. From these fields it builds R access expressions, display
 * titles, HTML labels and icon paths. Objects come from the constructors or from Builder, and both
 * paths run init, which fills defaults and adjusts index and type. getFullName, equals and
 * hashCode all walk up the parent chain, so parents must be set before these are used.
 */
package com.cysalix.rflow.core.app.r.base;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.rosuda.REngine.RList;

public class RObject {

	/**
	 * Bit flags combined in flag; isFlag is true only when every bit of its argument is set, e.g.
	 * flag 3 matches FLAG_MATRIX but not FLAG_ARRAY.
	 */
	public static final int FLAG_DATA_FRAME = 1;
	public static final int FLAG_MATRIX = 1 << 1;
	public static final int FLAG_ARRAY = 1 << 2;
	public static final String MORE_OBJECTS = "more objects";

	/**
	 * Class names that getIcon shows with the chart icon when any of the object's classes is among
	 * them.
	 */
	private static final Set<String> graphicClasses = Sets.newHashSet(
			"trellis", "ggplot");
	/**
	 * Key in extendedInfo; when its entry reads as true, noDim makes titles and tips leave out the
	 * dimension string.
	 */
	public static final String EX_INFO_NO_DIM = "no.dim";

	private RObject parent;
	private String name;
	private String type;
	/**
	 * Class names checked by inherits; the first one is what getClas returns and what getTipString
	 * puts in front of the tip.
	 */
	private String[] clas;
	/**
	 * Second class list, checked only by is; environment() sets it to environment and refObject.
	 */
	private String[] newClasses;
	private int flag;
	private int[] dim;
	private String tip;
	private boolean validName;
	private boolean indexName;
	private boolean indexObject;
	/**
	 * Position under the parent; init resets it to 0 for top-level objects and for children of
	 * environments or S4 objects, and getFullName only uses values above 0.
	 */
	private int index;
	private String displayName;
	/**
	 * Starts true, so children of this object are addressed as [[index]] by getFullName when they
	 * have an index above 0, unless a caller turns it off.
	 */
	private boolean duplicateName = true;
	private String pointer;
	private RList extendedInfo;
	private List<RObject> children;

	public RObject(RObject parent, String name, String type, String[] clas,
			String[] newClasses, int flag, int[] dim, String tip,
			boolean validName, String pointer, boolean indexName, int index,
			boolean indexObject, RList extendedInfo, List<RObject> children) {
		super();
		this.parent = parent;
		this.name = name;
		this.type = type;
		this.clas = clas;
		this.newClasses = newClasses;
		this.flag = flag;
		this.dim = dim;
		this.tip = tip;
		this.validName = validName;
		this.pointer = pointer;
		this.indexName = indexName;
		this.indexObject = indexObject;
		this.index = index;
		this.extendedInfo = extendedInfo;
		this.children = children;
		// Runs last so that defaults and adjustments see every field already set.
		init();
	}

	public RObject(RObject parent, String name, String type, String[] clas, int flag, int[] dim,
			String tip, boolean validName, boolean indexName, int index) {
		this(parent, name, type, clas, flag, dim, tip, validName, indexName, index, false);
	}

	public RObject(RObject parent, String name, String type, String[] clas, int flag, int[] dim,
			String tip, boolean validName, boolean indexName, int index, boolean indexObject) {
		this(parent, name, type, clas, null, flag, dim, tip, validName, null, indexName, index,
				indexObject, null, null);
	}

	private void init() {
		if (dim == null || dim.length == 0)
			dim = new int[] { 1 };
		// Example: an object with index 3 whose parent has type environment gets index 0, so
		// getFullName names it with $ instead of [[3]].
		if (index != 0
				&& (parent == null || parent.type.equals("environment") || parent.type
						.equals("S4")))
			index = 0;
		// Objects inheriting POSIXlt get the type character, which also makes isAtomic true for
		// them.
		if (inherits("POSIXlt"))
			type = "character";
	}

	public String getClas() {
		if (clas == null)
			return "";
		else
			return clas[0];
	}

	public String[] getClasses() {
		if (clas == null)
			return ArrayUtils.EMPTY_STRING_ARRAY;
		else
			return clas;
	}

	public String[] getNewClasses() {
		return newClasses;
	}

	public boolean isIndexName() {
		return indexName;
	}

	public boolean isIndexObject() {
		return indexObject;
	}

	public boolean isValidName() {
		return validName;
	}

	public String getDisplayName() {
		// Falls back to the quoted name when no display name was set.
		return displayName == null ? getName(true) : displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayTitle() {
		// The dimension suffix is left off only when dim is the single value 1 or no.dim is set;
		// dim {3,4} gives a title such as x [3,4].
		if ((dim.length == 1 && dim[0] == 1) || noDim())
			return getDisplayName();
		else
			return getDisplayName() + " " + getDimString();
	}

	public String getName() {
		return getName(true);
	}

	public String getName(boolean quoted) {
		// For an index object, name holds only the subscript text, appended to the parent's quoted
		// name: parent x with name [[2]] gives x[[2]].
		if (indexObject && parent != null)
			return parent.getName(true) + name;
		// Names that are neither syntactic nor index names get backticks when quoted.
		if (quoted && !validName && !indexName)
			return RUtility.quoteWithBackticks(name);
		else
			return name;
	}

	public String getQuotedName() {
		return RUtility.quote(name);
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

	/**
	 * Tests that all bits of flagToCheck are set, not just one; a combined argument such as 3
	 * needs both bits.
	 */
	public boolean isFlag(int flagToCheck) {
		return ((flag & flagToCheck) == flagToCheck);
	}

	public int getIndex() {
		return index;
	}

	public String getTip() {
		return tip;
	}

	public int[] getDim() {
		return dim;
	}

	/**
	 * Joins dim with commas inside brackets, e.g. {3,4} gives [3,4]; init ensures dim has at least
	 * one element.
	 */
	public String getDimString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < dim.length; i++) {
			sb.append(dim[i]);
			if (i != dim.length - 1)
				sb.append(",");
		}
		sb.append("]");
		return sb.toString();
	}

	public String getPointer() {
		return pointer;
	}

	public String getFullName() {
		return getFullName(true);
	}

	public String getFullName(boolean useIndex) {
		if (parent == null)
			return getName(true);
		String subExpr;
		String name = getName(true);
		// The subscript is recovered by cutting the parent's name off the front of this object's
		// name, which getName built as parent name plus subscript.
		if (indexObject) {
			String parentName = parent.getName(true);
			subExpr = name.substring(parentName.length(), name.length());
		} else if (!isIndexName()) {
			// Index access needs useIndex, an index above 0 and the parent's duplicateName flag:
			// child a at index 2 of lst gives lst[[2]], otherwise lst$a, or lst@a under an S4
			// parent.
			if (useIndex && getIndex() > 0 && parent.isDuplicateName())
				subExpr = "[[" + getIndex() + "]]";
			else if (parent.getType().equals("S4"))
				subExpr = "@" + name;
			else
				subExpr = "$" + name;
		} else {
			// Index names are placed inside [[ ]] as they stand, without quoting.
			subExpr = "[[" + name + "]]";
		}
		// The parent part is always built with useIndex true, so useIndex only affects this last
		// step.
		return parent.getFullName() + subExpr;
	}

	/**
	 * Any type other than these four containers counts as atomic, which decides the icon and
	 * whether the tip shows the stored value text.
	 */
	public boolean isAtomic() {
		return !(type.equals("pairlist") || type.equals("list")
				|| type.equals("environment") || type.equals("S4"));
	}

	public void setDuplicateName(boolean duplicateName) {
		this.duplicateName = duplicateName;
	}

	public boolean isDuplicateName() {
		return duplicateName;
	}

	public void setChildren(List<RObject> children) {
		this.children = children;
	}

	public List<RObject> getChildren() {
		return children;
	}

	/**
	 * Checks clas only; newClasses are checked by is.
	 */
	public boolean inherits(String className) {
		if (clas == null)
			return false;
		for (String c : clas)
			if (className.equals(c))
				return true;
		return false;
	}

	public boolean inherits(Set<String> names) {
		if (clas == null)
			return false;
		for (String c : clas)
			if (names.contains(c))
				return true;
		return false;
	}

	public boolean is(String className) {
		if (newClasses == null)
			return false;
		for (String c : newClasses)
			if (className.equals(c))
				return true;
		return false;
	}

	/**
	 * Two null pointers do not count as equal.
	 */
	public boolean pointerEquals(RObject o) {
		if (pointer == null || o.pointer == null)
			return false;
		return pointer.equals(o.pointer);
	}

	public boolean isInPreviewEnv() {
		// True when the full R expression starts with .PREVIEW_ENV.
		return getFullName().startsWith(".PREVIEW_ENV");
	}

	public String getIcon() {
		// The checks run in this order, so a data frame that is also a list still gets the table
		// icon.
		if (inherits("data.frame"))
			return "16/table.png";
		else if (inherits(graphicClasses))
			return "16/chart_stock.png";
		else if (!isAtomic())
			return "16/text_list_bullets.png";
		else
			return "16/bullet_black.png";
	}

	private String getShortName() {
		String name = this.name;
		// The @ prefix under an S4 parent counts toward the 50-character limit; a 60-character
		// name keeps its first 50 characters plus ....
		if (parent != null && parent.getType().equals("S4"))
			name = "@ " + name;
		if (name.length() > 50)
			name = name.substring(0, 50) + "...";
		return name;
	}

	private String getTipString() {
		String tip;
		// The stored tip is shown only for a single atomic value or when no.dim is set; a list or
		// a 3x4 matrix shows the dimension string, e.g. [3,4].
		if ((dim.length == 1 && dim[0] == 1 && isAtomic()) || noDim())
			tip = this.tip;
		else
			tip = getDimString();
		if (tip.length() > 50)
			tip = tip.substring(0, 50) + "...";
		// With no classes getClas is empty, so the result then starts with a space.
		return getClas() + " " + tip;
	}

	public String getHtmlString(boolean link) {
		// Both forms escape the text for HTML; the link form underlines the whole toString text in
		// blue, and the other shows the short name plainly and the tip in a lighter colour.
		if (link)
			return "<html><u><font color=\"blue\">"
					+ StringEscapeUtils.escapeHtml4(this.toString())
					+ "</font></u></html>";
		else
			return "<html>"
					+ StringEscapeUtils.escapeHtml4(getShortName())
					+ "<font color=\"#4f71a8\"> : "
					+ StringEscapeUtils.escapeHtml4(getTipString())
					+ "</font></html>";
	}

	public RList getExtendedInfo() {
		return extendedInfo;
	}

	private boolean noDim() {
		return getBooleanExtendedInfo(EX_INFO_NO_DIM, false);
	}

	public boolean getBooleanExtendedInfo(String key, boolean defaultValue) {
		// Without extended info the default is returned; otherwise the entry under key is
		// converted by RClient.rexpToBoolean, which also gets the default.
		if (extendedInfo == null)
			return defaultValue;
		else
			return RClient.rexpToBoolean(extendedInfo.at(key), defaultValue);
	}

	@Override
	public String toString() {
		return getShortName() + " : " + getTipString();
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, including the parent recursively; 1231 and
		// 1237 are the values Boolean.hashCode uses for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result + (indexName ? 1231 : 1237);
		result = prime * result + (indexObject ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + index;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || !(obj instanceof RObject))
			return false;
		RObject o = (RObject) obj;
		// Parents are compared with their own equals, so the whole chain up to the root must
		// match; classes, dim, tip and pointer are ignored.
		if (!Objects.equals(this.parent, o.parent))
			return false;
		return Objects.equals(this.name, o.name)
				&& Objects.equals(this.type, o.type)
				&& indexObject == o.indexObject && indexName == o.indexName
				&& index == o.index;
	}

	public int simpleHashCode() {
		// Operator precedence puts the sum inside the conditional, so a null name gives 0 whatever
		// the index.
		return name == null ? 0 : name.hashCode() + index;
	}

	public boolean simpleEquals(RObject o) {
		// Compares name and index only, ignoring parent, type and the index flags.
		return Objects.equals(this.name, o.name) && index == o.index;
	}

	// Builder
	public static Builder builder(String name) {
		return new Builder(name);
	}

	public static Builder environment(String name) {
		// Preset for environments: type and class environment, plus the new classes environment
		// and refObject that is() checks.
		return new Builder(name).setType("environment")
				.setClasses("environment").setNewClasses("environment", "refObject");
	}

	/**
	 * Fills an RObject in place through setters; the object is not finished until build runs init
	 * again.
	 */
	public static class Builder {

		private RObject obj;

		public Builder(String name) {
			// Starts with validName true, an empty tip and every other field null, 0 or false; the
			// constructor's init already sets dim to {1}.
			this.obj = new RObject(null, name, null, null, null, 0, null, "",
					true, null, false, 0, false, null, null);
		}

		public RObject build() {
			// init runs again so defaults and adjustments also cover fields the setters changed,
			// e.g. an empty dim from setDim becomes {1}.
			obj.init();
			return obj;
		}

		public Builder setParent(RObject parent) {
			obj.parent = parent;
			return this;
		}

		public Builder setName(String name) {
			obj.name = name;
			return this;
		}

		public Builder setType(String type) {
			obj.type = type;
			return this;
		}

		public Builder setClasses(String... clases) {
			obj.clas = clases;
			return this;
		}

		public Builder setNewClasses(String... newClasses) {
			obj.newClasses = newClasses;
			return this;
		}

		public Builder setFlag(int flag) {
			obj.flag = flag;
			return this;
		}

		public Builder setDim(int... dim) {
			obj.dim = dim;
			return this;
		}

		public Builder setTip(String tip) {
			obj.tip = tip;
			return this;
		}

		public Builder setValidName(boolean validName) {
			obj.validName = validName;
			return this;
		}

		public Builder setIndexObject(boolean indexObject) {
			obj.indexObject = indexObject;
			return this;
		}

		public Builder setExtendedInfo(RList extendedInfo) {
			obj.extendedInfo = extendedInfo;
			return this;
		}
	}
}
