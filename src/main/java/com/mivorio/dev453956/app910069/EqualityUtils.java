package com.mivorio.dev453956.app910069;

/**
 * Null-safe equality for comparing playlist fields.
 */
public final class EqualityUtils {
    private EqualityUtils() {
    }

    /**
     * True when both are null or a.equals(b). Primitives arrive boxed, so two equal longs compare
     * equal.
     */
    public static boolean areEqual(Object a, Object b) {
        // Two nulls count as equal; a null on only one side does not.
        return a == null ? b == null : a.equals(b);
    }
}
