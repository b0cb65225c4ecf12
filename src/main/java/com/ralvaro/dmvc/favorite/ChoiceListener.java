/*
 * Callback that receives the index of the item chosen in a single-choice list.
 */
package com.ralvaro.dmvc.favorite;

public interface ChoiceListener {
    void onSelected(int position);
}
