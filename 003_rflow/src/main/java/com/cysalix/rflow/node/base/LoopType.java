/*
 * Lists the loop kinds, each with its R keyword and whether its header takes a condition in
 * parentheses; toLoopType maps a keyword back to its kind.
 */
package com.cysalix.rflow.node.base;

public enum LoopType {
    FOR("for", true), WHILE("while", true), REPEAT("repeat", false);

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

    /**
     * Matches the keyword exactly and is case-sensitive; null or unknown input throws a
     * RuntimeException.
     */
    public static LoopType toLoopType(String loopType) {
        for (final LoopType type : LoopType.values()) {
            if (type.getCode().equals(loopType)) {
                return type;
            }
        }
        throw new RuntimeException("parse failed.");
    }
}
