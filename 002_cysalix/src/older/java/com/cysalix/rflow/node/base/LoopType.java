/*
 * Lists the loop keywords and whether each takes a parenthesised condition. toLoopType maps a
 * keyword back to its constant.
 */
package com.cysalix.rflow.node.base;

public enum LoopType {
	FOR("for", true),
	WHILE("while", true),
	REPEAT("repeat", false);

	private String code;
	private boolean isCondition;
	private LoopType(String code, boolean isCondition) {
		this.code = code;
		this.isCondition = isCondition;
	}
	public String getCode() {
		return code;
	}
	public boolean isCondition() {
		return isCondition;
	}
	public static LoopType toLoopType(String code) {
		for (LoopType type : LoopType.values()) {
			if (type.getCode().equals(code))
				return type;
		}
		// Reached for any code that matches no constant, including null, since equals(null) is
		// false.
		throw new RuntimeException("parse failed.");
	}
}
