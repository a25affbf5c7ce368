/*
 * Builds an on-screen keyboard from Buttons in code and types through whichever InputConnection
 * setInputConnection set most recently. The constructor makes one horizontal row per ROWS string,
 * with one key per character, and adds DEL to the row that begins with ?. Every key shares
 * onClick, which reads the button's label and either commits it as text or deletes. While no
 * connection is set, taps do nothing.
 */
package com.jalmevik.wordshelper;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The app's own keyboard: the letters A-Z, the ? wildcard and delete. Each key types through the
 * InputConnection that setInputConnection last gave.
 */
public class MyKeyboard extends LinearLayout implements View.OnClickListener {

    private static final String DELETE = "DEL";
    private static final String[] ROWS = {"QWERTYUIOP", "ASDFGHJKL", "?ZXCVBNM"};
    private InputConnection inputConnection;

    public MyKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (String row : ROWS) {
            LinearLayout rowLayout = new LinearLayout(context);
            for (char key : row.toCharArray()) {
                addKey(rowLayout, String.valueOf(key));
            }
            // Only the third row starts with ?, so DEL lands after M and gives that row nine keys.
            if (row.startsWith("?")) {
                addKey(rowLayout, DELETE);
            }
            addView(rowLayout);
        }
    }

    private void addKey(LinearLayout rowLayout, String key) {
        Button button = new Button(getContext());
        button.setText(key);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(this);
        // A zero width with weight 1 shares each row equally among its keys, so keys in the
        // ten-key top row come out narrower than keys in the nine-key rows.
        rowLayout.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setInputConnection(InputConnection inputConnection) {
        this.inputConnection = inputConnection;
    }

    @Override
    public void onClick(View view) {
        if (inputConnection == null) {
            return;
        }
        // The label is the key's only identity, so letters are committed in uppercase exactly as
        // shown.
        String key = ((Button) view).getText().toString();
        if (key.equals(DELETE)) {
            // Delete removes the selection, or else the character before the cursor.
            if (TextUtils.isEmpty(inputConnection.getSelectedText(0))) {
                inputConnection.deleteSurroundingText(1, 0);
            } else {
                inputConnection.commitText("", 1);
            }
        } else {
            inputConnection.commitText(key, 1);
        }
    }
}
