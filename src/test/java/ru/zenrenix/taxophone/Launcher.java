/*
 * Runs as a JUnit test under Robolectric, either from a test runner or through main, which runs it
 * with JUnitCore and turns the result into the process exit status. The test builds the launcher
 * activity and keeps building the activity named by each started intent until one starts nothing;
 * that last activity is the one it dumps. Dialogs held by the support fragment manager are printed
 * after the screen and drawn centred over it into the same bitmap.
 */
package ru.zenrenix.taxophone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Starts the app with Robolectric as the host and the stub server as the taxi server: builds the
 * launcher screen, follows it to the first screen the user sees, prints that screen's visible
 * views (class and text) and writes a picture of it to target/screen.png.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=ru.zenrenix.taxophone.Launcher -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    /**
     * StubRule starts the stub server before the test and stops it after, so the app's network
     * calls get answers.
     */
    @Rule
    public final TestSupport.StubRule server = new TestSupport.StubRule();

    public static void main(String[] args) {
        // runClasses honours @RunWith, so the Robolectric runner sets up the Android environment
        // even when started from main.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 only if every test passed, otherwise 1, after the stack traces go to
        // stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so its startup code runs
        // before the first poll.
        Activity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Intent next;
        // nextScreen waits up to 10 s for a started intent; null ends the loop with the current
        // activity as the screen to dump.
        while ((next = TestSupport.nextScreen(activity)) != null) {
            // The intent must name its component explicitly, or getComponent returns null;
            // asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        print(screen, "");
        // createBitmap throws on a zero width or height, so this depends on setup() having laid
        // the window out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (View dialog : dialogs(activity)) {
            System.out.println("Dialog:");
            print(dialog, "");
            // save and restore keep each dialog's translation from adding up with the next one.
            canvas.save();
            // Centres the dialog: for a 720 px wide screen and a 600 px wide dialog the x offset
            // is (720 - 600) / 2 = 60.
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screen.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /**
     * Collects only dialogs of DialogFragments in the support fragment manager that are currently
     * showing.
     */
    private static List<View> dialogs(Activity activity) {
        List<View> views = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                // getDialog is null for a DialogFragment that shows no dialog, hence the null
                // check below.
                Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
                if (dialog != null && dialog.isShowing()) {
                    views.add(dialog.getWindow().getDecorView());
                }
            }
        }
        return views;
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped with its whole subtree, even if its children are
        // VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as Button or EditText, also gets its text printed in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
