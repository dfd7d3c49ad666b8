/*
 * Keeps function arguments as an ordered Vector of ArgEntry, with an optional private copy of a
 * default argument list. Parameter lookups scan the elements by name using a hash-then-equals
 * comparison. list merges the explicit entries with the defaults, in either the default order or
 * the input order. An empty default list counts as no default list, so clearing it is the same as
 * unsetting it.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.RCommand;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

public class ArgListMod extends Vector<ArgEntry> {
	private ArgListMod defaultList;

	public ArgListMod() {
		super();
	}

	public ArgListMod(ArgListMod defaultList) {
		super();
		setDefaultList(defaultList);
	}

	/**
	 * 指定されたパラメータの値はデフォルトの値であるかを判断します。
	 * デフォルトリストが設定されている場合のみ判別が可能であり、
	 * それ以外の場合は必ずfalseが返ります。
	 * @param param デフォルト値であるか判断したいパラメータの名前
	 * @return 指定されたパラメータの値はデフォルトのものであればtrue
	 * @exception IllegalArgumentException 指定されたパラメータはこのListには存在しない場合
	 */
	public boolean isDefaultValue(String param) {
		int index = getIndexOfParam(param);
		if (index < 0) {
			throw new IllegalArgumentException("param doesn't exist");
		}
		return isDefaultValue(index);
	}

	/**
	 * 指定されたパラメータの値はデフォルトの値であるかを判断します。
	 * デフォルトリストが設定されている場合のみ判別が可能であり、
	 * それ以外の場合は必ずfalseが返ります。
	 * @param index パラメータのインデックス
	 * @return 指定されたパラメータの値はデフォルトのものであればtrue
	 */
	public boolean isDefaultValue(int index) {
		if(!isDefaultList()) {
			return false;
		}
		// True only if the default list holds an element equal to the entry at this index, as
		// judged by ArgEntry.equals.
		return getDefaultList().contains(elementData[index]);
	}

	/**
	 * 関数の引数リストをデフォルトリストに設定します。
	 * 引数リストが取得できない場合はデフォルトリストを解除します。
	 * @param function 関数名
	 */
	public void setDefaultList(String function) {
		ArgListMod argList = RCommand.argList(function);
		// When RCommand returns null or an empty list for the function, the default list is
		// cleared.
		if (argList == null || argList.size() < 1) {
			setDefaultList((ArgListMod) null);
		} else {
			setDefaultList(argList);
		}
	}

	public void setDefaultList(ArgListMod defaultList) {
		if (defaultList == null) {
			clearDefaultList();
			return;
		}

		// Stores a clone, so later changes to the caller's list do not affect these defaults. The
		// ArgEntry elements are still shared.
		this.defaultList = (ArgListMod) defaultList.clone();
	}

	public ArgListMod getDefaultList() {
		if (defaultList == null) {
			// Created lazily, so callers of getDefaultList never receive null. An empty list here
			// means "no defaults".
			defaultList = new ArgListMod();
		}
		return defaultList;
	}

	/**
	 * デフォルトリストが設定されているかを判断します。
	 * デフォルトリストが空の場合は登録されていないものとみなします。
	 * @return デフォルトリストが設定されている場合はtrue
	 */
	public boolean isDefaultList() {
		return !getDefaultList().isEmpty();
	}

	/**
	 * デフォルトリストを解除します
	 */
	public void clearDefaultList() {
		getDefaultList().clear();
	}

	public synchronized int indexOf(Object elem, int index) {
		if (elem == null) {
			// Rejects null because hashFirstEquals calls hashCode on its first argument.
			throw new IllegalArgumentException("elem cannot be null");
		}

		for (int i = index; i < elementCount; i++) {
			if (hashFirstEquals(elem, elementData[i])) {
				return i;
			}
		}
		return -1;
	}

	public synchronized int getIndexOfParam(String param) {
		for (int i = 0; i < elementCount; i++) {
			ArgEntry entry = (ArgEntry) elementData[i];
			if (hashFirstEquals(entry.getParam(), param)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 指定された引数名の設定値を返す
	 * @param param 引数名
	 * @param searchDefault デフォルトリストに設定されている場合はデフォルトから取得を試みるかどうか
	 * @return 設定されている値。設定されていない場合はnull
	 */
	public synchronized String getValue(String param, boolean searchDefault) {
		for (int i = 0; i < elementCount; i++) {
			ArgEntry entry = (ArgEntry) elementData[i];
			// The first element whose name matches wins. Duplicate names after it are never
			// reached.
			if (hashFirstEquals(entry.getParam(), param)) {
				return entry.getValue();
			}
		}

		if (searchDefault && isDefaultList()) {
			// Falls back to the default list's own lookup only when the name is not set here and a
			// non-empty default list exists.
			return getDefaultList().getValue(param, searchDefault);
		}
		return null;
	}

	public synchronized Set<String> paramSet() {
		// The LinkedHashSet keeps first-seen order and collapses duplicate names.
		Set<String> set = new LinkedHashSet<String>();
		for (int i = 0; i < elementCount; i++) {
			ArgEntry entry = (ArgEntry) elementData[i];
			set.add(entry.getParam());
		}
		return set;
	}

	/**
	 * 引数リストを取得する<br/>
	 * 順番をデフォルトに合わせるか、引数が渡した順番にするか決める
	 * @param defaultOrder 順番をデフォルトに合わせる場合はtrue
	 * @param withDefault デフォルト値であっても含むかどうか
	 * @return 新しいリスト
	 */
	public synchronized ArgListMod list(boolean defaultOrder,
			boolean withDefault) {
		ArgListMod list = new ArgListMod();
		if (defaultOrder) {
			// デフォルト順に取得
			Set<ArgEntry> rmSet = new HashSet<ArgEntry>();
			for (int i = 0; i < getDefaultList().elementCount; i++) {
				ArgEntry entry = (ArgEntry) getDefaultList().elementData[i];
				int index = getIndexOfParam(entry.getParam());
				if (index < 0) {
					if (withDefault) {
						// With defaults a=1, b=2 and entries b=3, c=4, this branch with
						// withDefault set yields a=1, b=3, then c=4. c=4 is appended afterwards
						// from the clone, because it was never marked in rmSet.
						list.add(entry);
					}
				} else {
					ArgEntry argEntry = get(index);
					rmSet.add(argEntry);
					if (withDefault) {
						list.add(argEntry);
					} else if (!isDefaultValue(index)) {
						list.add(argEntry);
					}
				}
			}

			ArgListMod clone = (ArgListMod) clone();
			for (ArgEntry entry : rmSet) {
				clone.remove(entry);
			}
			for (int i = 0; i < clone.elementCount; i++) {
				list.add((ArgEntry) clone.elementData[i]);
			}
		} else {
			// 入力順に取得
			Set<ArgEntry> rmSet = new HashSet<ArgEntry>();
			for (int i = 0; i < elementCount; i++) {
				if (withDefault) {
					ArgEntry entry = (ArgEntry) elementData[i];
					int index = getDefaultList().getIndexOfParam(
							entry.getParam());
					if (index >= 0) {
						// Marks the default entry whose name is already set explicitly. With
						// defaults a=1, b=2 and entries b=3, c=4, the result is b=3, c=4, a=1.
						rmSet.add(getDefaultList().get(index));
					}
					list.add(entry);
				} else if (!isDefaultValue(i)) {
					list.add((ArgEntry) elementData[i]);
				}
			}
			if (withDefault) {
				// デフォルトを追加
				ArgListMod defClone = (ArgListMod) getDefaultList().clone();
				for (ArgEntry entry : rmSet) {
					defClone.remove(entry);
				}
				for (int i = 0; i < defClone.elementCount; i++) {
					list.add((ArgEntry) defClone.elementData[i]);
				}
			}
		}
		return list;
	}

	public synchronized String toArgString() {
		String s = "(";
		if (elementCount > 0) {
			for (int i = 0; i < elementCount; i++) {
				s += this.get(i).toString() + ", ";
			}
			// Removes the trailing ", " after the last element. An empty list renders as "()".
			s = s.substring(0, s.length() - 2);
		}
		s += ")";
		return s;
	}

	public static ArgListMod toArgList(String args) {
		// Wraps the argument text as a function definition, so "(x, y=2)" becomes "function(x,
		// y=2){}" before it is handed to RCommand.argList.
		String s = "function" + args + "{}";
		return RCommand.argList(s);
	}

	private static boolean hashFirstEquals(Object first, Object second) {
		// Compares hash codes first and calls equals only when they match. This gives the same
		// result as equals for types whose equal objects share a hash code.
		if (first.hashCode() == second.hashCode())
			return first.equals(second);
		return false;
	}

	public synchronized Object clone() {
		// Vector.clone copies the element array but not the elements. The defaultList field is
		// copied by reference, so a clone shares its default list with this one.
		return super.clone();
	}
}
