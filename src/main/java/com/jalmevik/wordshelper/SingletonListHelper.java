package com.jalmevik.wordshelper;

import java.util.List;

/**
 * Wraps a single non-null element in an unmodifiable list.
 */
public final class SingletonListHelper {

    public static List singletonList(Object product) {
        // A null product throws NullPointerException from fromArray.
        return ImmutableListHelper.fromArray(new Object[]{product});
    }
}
