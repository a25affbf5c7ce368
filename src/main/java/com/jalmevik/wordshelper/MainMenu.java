/*
 * Declares one click callback, onPurchaseItemClick, receiving the clicked View.
 */
package com.jalmevik.wordshelper;

import android.view.View;

interface MainMenu {

    void onPurchaseItemClick(View v);

}
