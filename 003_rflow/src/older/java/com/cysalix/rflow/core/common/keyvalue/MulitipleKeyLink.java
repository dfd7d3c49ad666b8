/*
 * Combines several KeyLinks into one link under AND or OR. contains reports whether any child link
 * mentions the id, and accept short-circuits on the first child that decides the result.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class MulitipleKeyLink extends KeyLink {

    /**
     * Any logical value other than OR is treated as AND.
     */
    public static final int AND = 0;
    public static final int OR = 1;

    public static MulitipleKeyLink and(String id, KeyLink... keyLinks) {
        return new MulitipleKeyLink(id, AND, keyLinks);
    }

    public static MulitipleKeyLink or(String id, KeyLink... keyLinks) {
        return new MulitipleKeyLink(id, OR, keyLinks);
    }

    private KeyLink[] keyLinks;
    private int logical;

    public MulitipleKeyLink(String id, int logical, KeyLink... keyLinks) {
        super(id);
        this.keyLinks = keyLinks;
        this.logical = logical;
    }

    @Override
    public boolean contains(String id) {
        for (KeyLink kl : keyLinks) {
            if (kl.contains(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean accept(ValueMap map) {
        // OR returns true at the first child that accepts, and false when no child does, including
        // when there are none.
        if (logical == OR) {
            for (KeyLink kl : keyLinks) {
                if (kl.accept(map)) {
                    return true;
                }
            }
            return false;
        } else {
            // AND returns false at the first child that rejects, and true for an empty array.
            for (KeyLink kl : keyLinks) {
                if (!kl.accept(map)) {
                    return false;
                }
            }
            return true;
        }
    }
}
