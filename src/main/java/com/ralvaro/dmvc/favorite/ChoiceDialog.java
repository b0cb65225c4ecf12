package com.ralvaro.dmvc.favorite;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Provides a simple single choice selection.
 */
public class ChoiceDialog extends DialogFragment {

    /**
     * Static, so every instance shares them; each newInstance call replaces what any earlier
     * dialog shows.
     */
    private static String title;
    private static String[] items;

    /**
     * The arguments bundle stays empty; the items and title live only in the static fields.
     */
    public static ChoiceDialog newInstance(String[] items, String title) {
        ChoiceDialog choiceDialog = new ChoiceDialog();
        Bundle args = new Bundle();
        choiceDialog.setArguments(args);
        ChoiceDialog.items = items;
        ChoiceDialog.title = title;
        return choiceDialog;
    }

    public ChoiceListener listener;

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into items. A dialog that the system restored, after
                        // a rotation say, has no listener and its edit dialog is gone.
                        if (listener != null) {
                            listener.onSelected(which);
                        }
                    }
                });
        return builder.create();
    }

}
