package com.jalmevik.wordshelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Copies a Java array into an unmodifiable list, rejecting null elements.
 */
public final class ImmutableListHelper {

    /**
     * Null elements throw NullPointerException, and an empty array gives an empty list. Changes to
     * the array afterwards do not reach the list.
     */
    public static List fromArray(Object[] array) {
        List toReturn = new ArrayList<>(array.length);
        for (Object objectInArray : array) {
            //noinspection ConstantConditions
            toReturn.add(Objects.requireNonNull(objectInArray));
        }
        return Collections.unmodifiableList(toReturn);
    }
}
