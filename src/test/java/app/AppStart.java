/*
 * Drives the app from its launcher screen without assertions and prints a one-line description of
 * each new screen it reaches. A loop pumps the main looper and describes the current activity
 * again. A change in that description, or any activity the app starts, pushes back a six-second
 * quiet deadline, and the run ends once that deadline passes. Activities the app starts are built
 * with Robolectric and become the screen that is watched. Intents without a component are only
 * printed.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alralia.activity.UnificadaActivity;
import com.psapp_ReebokClub.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command (`mvn -q test -Dtest=AppStart`; not a *Test, so the test run skips it): starts the
 * booking-server stand-in, launches the launcher activity as a user would and prints each screen it reaches,
 * following the activities the app starts. On the centre code screen it types the code of centre 1.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Booking-server stand-in on https://localhost:" + stubserver.BookingServer.PORT);
        Activity screen = Robolectric.buildActivity(UnificadaActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        String shown = null;
        boolean codeTyped = false;
        // Six seconds without a change ends the loop, and each new screen below moves this
        // deadline forward again.
        long quietUntil = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < quietUntil) {
            // Runs the main-thread work due in the next 100 ms of looper time, and the real sleep
            // then gives the app's background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            String now = describe(screen);
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
                quietUntil = System.currentTimeMillis() + 6000;
            }
            // codeTyped makes this happen once, the first time the centre code fragment is seen.
            if (!codeTyped && screen instanceof FragmentActivity
                    && "selectorcodigocentro".equals(StartTest.tag((FragmentActivity) screen))) {
                System.out.println("  (types the centre code 1 and presses the button)");
                ((EditText) screen.findViewById(R.id.codigoCentroET)).setText("1");
                screen.findViewById(R.id.aceptarCodigoBT).performClick();
                codeTyped = true;
            }
            // Taking the intent removes it from the queue, so each started activity is built only
            // once. The previous activity is not finished; it is simply no longer watched.
            Intent next = nextStarted();
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screen = Robolectric.buildActivity(type, next).setup().get();
                quietUntil = System.currentTimeMillis() + 6000;
            } else if (next != null) {
                System.out.println("  (the app opens " + next.getAction() + " " + next.getDataString() + ")");
            }
        }
        System.out.println("The app waits for the user on " + screen.getClass().getSimpleName() + ".");
    }

    /** Screen class, the fragment shown in its container, and the first texts on screen. */
    static String describe(Activity a) {
        StringBuilder out = new StringBuilder("SCREEN " + a.getClass().getSimpleName());
        if (a instanceof FragmentActivity && a.findViewById(R.id.container) != null) {
            out.append(" [fragment ").append(StartTest.tag((FragmentActivity) a)).append("]");
        }
        List<String> texts = new ArrayList<>();
        // Texts are gathered depth first from the window's root view, so the six kept are the
        // first ones in layout order.
        collect(a.getWindow().getDecorView(), texts);
        out.append(" texts: ").append(texts.subList(0, Math.min(6, texts.size())));
        return out.toString();
    }

    private static void collect(View v, List<String> texts) {
        // Returning here skips an invisible or gone view together with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim().replace('\n', ' ');
            // An empty field shows its hint instead, in angle brackets: an empty field with the
            // hint Código is read as <Código>.
            if (t.isEmpty() && v instanceof EditText && ((EditText) v).getHint() != null) {
                t = "<" + ((EditText) v).getHint() + ">";
            }
            if (!t.isEmpty()) {
                texts.add(t);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
