/*
 * Finds, on a background thread, every word in the saved word file that the player can form, and
 * hands the list back to MainActivity. doInBackground trims and lowercases each line, drops lines
 * shorter than SHORTEST_WORD, and asks markPlayable for the word's display text. markPlayable
 * tries each allowed start for the contains letters and calls fits, which spends a copy of the
 * rack. Each kept word becomes a map holding its marked text and the sum of its LetterValues
 * scores. onPostExecute adds the results to the activity's list, then has the activity rebuild its
 * full list and sort it.
 */
package com.jalmevik.wordshelper;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Finds the words of the saved word file that can be played with the must letters (the player's
 * letters, each usable once) around the contains letters (on the board, in a row, each ? a gap for
 * one of the player's letters), placed by spinnerPosition: "0" at the word's start, "1" anywhere,
 * "2" at its end.
 */
@SuppressWarnings("deprecation")
public class BackgroundTaskGetWords extends AsyncTask<Void, Void, LinkedList<HashMap<String, String>>> {

    private static final int SHORTEST_WORD = 2;
    private final Context context;
    private final MainActivity activity;
    private final LinkedList<HashMap<String, String>> wordsList;
    private final ProgressBar progressBar;
    private final int sortBy;
    private final String mustLetters;
    private final String containsLetters;
    private final String spinnerPosition;

    public BackgroundTaskGetWords(Context context, MainActivity activity, LinkedList<HashMap<String, String>> wordsList,
                                  ProgressBar progressBar, int sortBy, String mustLetters, String containsLetters,
                                  String spinnerPosition) {
        this.context = context.getApplicationContext();
        this.activity = activity;
        this.wordsList = wordsList;
        this.progressBar = progressBar;
        this.sortBy = sortBy;
        this.mustLetters = mustLetters.toLowerCase(Locale.ROOT);
        this.containsLetters = containsLetters.toLowerCase(Locale.ROOT);
        this.spinnerPosition = spinnerPosition;
    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected LinkedList<HashMap<String, String>> doInBackground(Void... voids) {
        LetterValues letterValues = new LetterValues();
        letterValues.LetterValuesPut();
        LinkedList<HashMap<String, String>> found = new LinkedList<>();
        File wordFile = new File(context.getFilesDir(), BackgroundTaskFetchWordFile.WORD_FILE);
        // With no word file downloaded yet, the search ends with an empty list instead of an
        // error.
        if (!wordFile.exists()) {
            return found;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(wordFile))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String word = line.trim().toLowerCase(Locale.ROOT);
                String marked = word.length() < SHORTEST_WORD ? null : markPlayable(word);
                if (marked != null) {
                    int score = 0;
                    for (char letter : word.toCharArray()) {
                        score += letterValues.getLetterValue(String.valueOf(letter));
                    }
                    HashMap<String, String> item = new HashMap<>();
                    item.put("textViewWord", marked);
                    item.put("textViewLetterScore", String.valueOf(score));
                    found.add(item);
                }
            }
        } catch (IOException e) {
            // A read error throws away the words already found, so the activity gets an empty
            // result rather than a partial one.
            return new LinkedList<>();
        }
        return found;
    }

    /**
     * The word in capitals with the contains letters in bold, or null when it can't be played.
     */
    private String markPlayable(String word) {
        // last is the highest start that still ends the contains letters inside the word. For
        // phantom (7 letters) and p??n (4) it is 3, so "1" tries starts 0 to 3, "0" tries only 0
        // and "2" tries only 3.
        int last = word.length() - containsLetters.length();
        int first = spinnerPosition.equals("2") ? last : 0;
        if (spinnerPosition.equals("0")) {
            last = Math.min(last, 0);
        }
        // The first start that fits wins, so a word that matches in more than one place is marked
        // at the leftmost of them.
        for (int start = first; start <= last; start++) {
            if (fits(word, start)) {
                StringBuilder marked = new StringBuilder();
                for (int i = 0; i < word.length(); i++) {
                    String letter = word.substring(i, i + 1).toUpperCase(Locale.ROOT);
                    // Only real board letters are bolded. A ? inside the window was filled from
                    // the rack and stays plain, so PHANTOM with P??N at 0 becomes
                    // <b>P</b>HA<b>N</b>TOM.
                    boolean onBoard = i >= start && i < start + containsLetters.length() && containsLetters.charAt(i - start) != '?';
                    marked.append(onBoard ? "<b>" + letter + "</b>" : letter);
                }
                return marked.toString();
            }
        }
        return null;
    }

    /**
     * Whether the contains letters lie in the word from start, and the player's letters make all
     * the rest of it, gaps included.
     */
    private boolean fits(String word, int start) {
        // A fresh copy on each call puts every rack letter back for each start tried.
        StringBuilder rack = new StringBuilder(mustLetters);
        for (int i = 0; i < word.length(); i++) {
            int inContains = i - start;
            if (inContains >= 0 && inContains < containsLetters.length() && containsLetters.charAt(inContains) != '?') {
                if (containsLetters.charAt(inContains) != word.charAt(i)) {
                    return false;
                }
            } else {
                // Deleting the found letter means each rack letter covers one position, so a
                // letter repeated in the word must be repeated in the rack. PHANTOM with rack
                // ATOMH and P??N at 0 uses H and A for the gaps and T, O, M after, which empties
                // the rack.
                int index = rack.indexOf(word.substring(i, i + 1));
                if (index < 0) {
                    return false;
                }
                rack.deleteCharAt(index);
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(LinkedList<HashMap<String, String>> found) {
        wordsList.addAll(found);
        activity.resetWordsListFull();
        activity.setSortBy(sortBy, true);
        progressBar.setVisibility(View.GONE);
    }
}
