/*
 * Opens SettingsActivity the way the home screen's settings button starts it, then drives each
 * preference by tapping its row in the settings list. Results are read back through
 * SettingsActivity's static getters. tap() finds the row whose preference has the given key,
 * clicks it and idles the looper so that any dialog it opens is showing. An unknown key fails the
 * test with that key as the message.
 */
package calrirel.android.products.minesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity settings;

    @Before
    public void openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.settings_button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference's row in the settings list. */
    private void tap(String key) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to Preference, so the list must hold only preferences.
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void everyPreferenceShowsAndChangesReachTheGetters() {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The count must match exactly, so adding or removing a preference breaks this test.
        String[] keys = { "map", "vib", "bomSound", "soundNumber", "smooth", "lock", "save_progress", "blocks_color",
                "back_color", "small_frame_color", "longpress_time" };
        assertEquals(keys.length, screen.getPreferenceCount());
        for (String key : keys) assertNotNull(key, screen.findPreference(key));
        // map starts enabled and bomSound starts disabled, and one tap toggles each of them.
        assertTrue(SettingsActivity.isMapEnabled(settings));
        tap("map");
        assertFalse(SettingsActivity.isMapEnabled(settings));
        tap("bomSound");
        assertTrue(SettingsActivity.isBombSoundEnabled(settings));
        tap("blocks_color");
        // Item 1 of the block-colour list stores "Green", and item 2 of the long-press list stores
        // "0.5".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Green", SettingsActivity.getBlocksColor(settings));
        tap("longpress_time");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("0.5", SettingsActivity.getLongpressTime(settings));
    }

    @Test
    public void bombSoundPickerPlaysEachRowAndStoresOnOk() {
        BombSoundListPreference sound = (BombSoundListPreference) settings.findPreference("soundNumber");
        // The SoundPool is taken from the preference so its shadow can report which sample played.
        SoundPool pool = ReflectionHelpers.getField(sound, "soundPool");
        tap("soundNumber");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing stored yet, the first row is checked.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Tapping a row plays its sound at once: row 2 plays bomsound3 and row 4 plays bomsound5,
        // so row i plays bomsound(i+1).
        shadowOf(dialog).clickOnItem(2);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.bomsound3));
        // Only the positive button stores the choice.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("bomsound3", SettingsActivity.getSoundNumber(settings));

        tap("soundNumber");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reopening the picker checks the stored value's row.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(4);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.bomsound5));
        // Both Cancel and Back close the picker without storing, so the value stays bomsound3.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        tap("soundNumber");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("bomsound3", SettingsActivity.getSoundNumber(settings));
    }
}
