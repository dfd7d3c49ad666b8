package com.cysalix.rflow.ui.component;

/**
 * <h2>Utility methods for objects. </h2>
 */
public class ObjectUtilities {

    /**
     * <p>Check if objects are equal, treating two nulls as equal.</p>
     */
    public static <A> boolean equals(A try1, A try2) {
        // Two nulls are equal; a null and a non-null never are.
        return try1 == null ? try2 == null : try1.equals(try2);
    }

}
