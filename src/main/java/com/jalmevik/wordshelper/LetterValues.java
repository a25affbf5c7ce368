/*
 * Maps lowercase letters a to z onto fixed point values for scoring words; letters not in the
 * table score 0.
 */
package com.jalmevik.wordshelper;

import java.util.HashMap;

class LetterValues {

    //letter values hashmap for scoring
    private final HashMap<String, Integer> values = new HashMap<>();

    /**
     * This must be called before any lookup; until it runs, the map is empty and every letter
     * scores 0.
     */
    void LetterValuesPut() {
        values.put("a", 1);
        values.put("b", 4);
        values.put("c", 4);
        values.put("d", 2);
        values.put("e", 1);
        values.put("f", 4);
        values.put("g", 3);
        values.put("h", 3);
        values.put("i", 1);
        values.put("j", 10);
        values.put("k", 5);
        values.put("l", 2);
        values.put("m", 4);
        values.put("n", 2);
        values.put("o", 1);
        values.put("p", 4);
        values.put("q", 10);
        values.put("r", 1);
        values.put("s", 1);
        values.put("t", 1);
        values.put("u", 2);
        values.put("v", 5);
        values.put("w", 4);
        values.put("x", 8);
        values.put("y", 3);
        values.put("z", 10);

    }

    /**
     * Keys are single lowercase letters, so "q" gives 10, while "Q" or "qu" gives 0.
     */
    int getLetterValue(String key) {
        Integer value = values.get(key);
        if(value!=null){
            return value;
        }
        return 0;
    }
}
