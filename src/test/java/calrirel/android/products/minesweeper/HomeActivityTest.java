/*
 * Builds HomeActivity through setup(), which runs it to the resumed state, and checks its launcher
 * buttons, the manual dialog opened by the title button, and the store link. A fresh activity is
 * built by the field initializer for each test.
 */
package calrirel.android.products.minesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    @Test
    public void launcherScreenShowsItsFiveButtons() {
        // Each button must be both shown and wired to a click listener, and the title button's
        // label must be the app name.
        int[] ids = { R.id.title_button, R.id.start_button, R.id.score_button, R.id.settings_button, R.id.other_apps_button };
        for (int id : ids) {
            Button button = home.findViewById(id);
            assertTrue(button.isShown());
            assertTrue(button.hasOnClickListeners());
        }
        assertEquals(home.getString(R.string.app_name), ((Button) home.findViewById(R.id.title_button)).getText().toString());
    }

    @Test
    public void titleButtonShowsTheManual() {
        home.findViewById(R.id.title_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.manual_label), shadowOf(dialog).getTitle().toString());
        String[] lines = home.getResources().getStringArray(R.array.manual);
        // The message is every line of the manual array, each followed by a newline, so ["a", "b"]
        // would give "a\nb\n".
        assertEquals(String.join("\n", lines) + "\n", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Queued main-thread work has to run before the dismissal shows up in isShowing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void otherAppsOpensTheStore() {
        home.findViewById(R.id.other_apps_button).performClick();
        // The click must start a VIEW intent whose data is a developer page on the store.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
    }
}
