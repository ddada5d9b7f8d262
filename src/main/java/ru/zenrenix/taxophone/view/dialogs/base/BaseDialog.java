package ru.zenrenix.taxophone.view.dialogs.base;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import ru.zenrenix.taxophone.view.activities.base.DialogQueueActivity;

/**
 * The base of the app's dialogs.
 */
public abstract class BaseDialog extends DialogFragment {
    /**
     * Shows the dialog now, or, when the host is a screen that is not in the foreground, queues it
     * there to be shown on the screen's next resume.
     */
    public void show(FragmentManager fragmentManager, String tag, Activity host) {
        if (host instanceof DialogQueueActivity && !((DialogQueueActivity) host).isActive()) {
            ((DialogQueueActivity) host).enqueueDialog(this);
        } else {
            show(fragmentManager, tag);
        }
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }
}
