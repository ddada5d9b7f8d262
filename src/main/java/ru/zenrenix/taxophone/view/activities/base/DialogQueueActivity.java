/*
 * Holds dialogs in a list and shows every one of them on each onResume, in the order they were
 * enqueued. A dialog enqueued at any time waits until the next resume before it appears.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

@SuppressLint("Registered")
public class DialogQueueActivity extends BaseFragmentActivity {
    private ArrayList<DialogFragment> dialogQueue;

    {
        dialogQueue = new ArrayList<>();
    }

    public void enqueueDialog(DialogFragment dialog) {
        dialogQueue.add(dialog);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (dialogQueue == null) {
            return;
        }

        while (!dialogQueue.isEmpty()) {
            // Taking from the head empties the queue as it goes, so each dialog is shown exactly
            // once and first in first out.
            DialogFragment dialog = dialogQueue.remove(0);
            dialog.show(getSupportFragmentManager(), null);
        }
    }
}
