/*
 * Tests that BaseDialog subclasses shown on a DialogQueueActivity pass button presses to their
 * listeners. It also checks that a dialog shown while the screen is paused waits until resume. The
 * calls list records each callback, and comparing its toString checks both content and order.
 * show() and click() idle the main looper after acting, so posted fragment transactions and click
 * handlers run before any assertion.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.activities.base.DialogQueueActivity;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TaxophoneApplication.class)
public class DialogButtonsTest {
    /**
     * JUnit makes a new test instance per test, so this list starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();

    private AlertDialog show(DialogQueueActivity activity, BaseDialog dialog) {
        // The activity is passed besides its fragment manager. The paused-screen test relies on
        // the dialog going through that activity.
        dialog.show(activity.getSupportFragmentManager(), "test", activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the dialog was not actually shown, as happens for a paused screen.
        return (AlertDialog) dialog.getDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The VTM change answer reaches the listener either way, so the caller can re-enable its button. */
    @Test
    public void vtmChangeAnswersReachListener() {
        DialogQueueActivity activity = Robolectric.buildActivity(DialogQueueActivity.class).setup().get();
        VtmChangeDialog first = new VtmChangeDialog();
        first.setListener(confirmed -> calls.add("vtm " + confirmed));
        // A new dialog is used for each answer, so each listener call comes from its own dialog.
        click(show(activity, first), DialogInterface.BUTTON_POSITIVE);
        VtmChangeDialog second = new VtmChangeDialog();
        second.setListener(confirmed -> calls.add("vtm " + confirmed));
        click(show(activity, second), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[vtm true, vtm false]", calls.toString());
    }

    /** The card code typed in goes to the listener; "new code" asks for a retry. */
    @Test
    public void cardAuthCodeAndRetryReachListener() {
        DialogQueueActivity activity = Robolectric.buildActivity(DialogQueueActivity.class).setup().get();
        CardAuthDialog.CardAuthDialogListener listener = new CardAuthDialog.CardAuthDialogListener() {
            @Override
            public void onSmsCodeEntered(String code) {
                calls.add("code " + code);
            }

            @Override
            public void onRetry() {
                calls.add("retry");
            }
        };
        CardAuthDialog dialog = new CardAuthDialog();
        dialog.setListener(listener);
        AlertDialog alert = show(activity, dialog);
        ((EditText) alert.findViewById(R.id.card_auth_code)).setText(" 1234 ");
        click(alert, DialogInterface.BUTTON_POSITIVE);
        CardAuthDialog again = new CardAuthDialog();
        again.setListener(listener);
        // The neutral button is the "new code" action that must call onRetry.
        click(show(activity, again), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("[code 1234, retry]", calls.toString());
    }

    /** A dialog shown while its screen is in the background waits for the next resume. */
    @Test
    public void dialogForPausedScreenIsShownOnResume() {
        ActivityController<DialogQueueActivity> controller = Robolectric.buildActivity(DialogQueueActivity.class).setup();
        // Pausing before show makes the dialog arrive while the screen cannot display it.
        controller.pause();
        StateConfirmDialog dialog = new StateConfirmDialog();
        dialog.setConfirmListener(() -> calls.add("confirmed"));
        // No Dialog object exists yet, so nothing was displayed.
        assertTrue(show(controller.get(), dialog) == null);
        assertFalse(dialog.isShowing());

        controller.resume();
        // Resuming alone is not enough: idling runs the queued show.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        click((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[confirmed]", calls.toString());
    }
}
