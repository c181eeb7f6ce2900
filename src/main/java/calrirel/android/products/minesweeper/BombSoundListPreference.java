/*
 * Offers five sounds in a single-choice list dialog. Each row plays its sample when tapped, and
 * the chosen name is saved under "soundNumber" in the default shared preferences only when OK is
 * pressed. Construction loads all five samples into one SoundPool and maps the stored name to the
 * row that should be checked. Each time the dialog is built, the pending name is reset from
 * storage. OK writes it and re-maps the checked row, while Cancel and Back leave both untouched.
 */
package calrirel.android.products.minesweeper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class BombSoundListPreference
  extends ListPreference
{
  /**
   * Row checked when the dialog opens, 0 to 4; only applySound changes it.
   */
  private int soundIndex;
  /**
   * Sample IDs from SoundPool.load: slot i holds bomsound(i+1) and matches list row i.
   */
  private int[] soundIds;
  /**
   * Name chosen in the open dialog but not yet saved; row taps set it and OK writes it.
   */
  private String soundName;
  private SharedPreferences prefs;
  SoundPool soundPool;

  public BombSoundListPreference(Context context)
  {
    super(context);

    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

    initSounds(context);
  }

  /**
   * Both constructors fetch prefs and then run initSounds, so every instance has its pool and
   * checked row ready before any dialog is built.
   */
  public BombSoundListPreference(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);

    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

    initSounds(context);
  }

  private void initSounds(Context context)
  {
    // Up to 5 streams on the music stream; quality 0 is the default.
    this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    this.soundIds = new int[5];
    // Reading the stored name here sets soundIndex, so the first dialog checks the saved row.
    this.soundName = SettingsActivity.getSoundNumber(context);
    applySound(this.soundName);

    // Each load returns an ID at once while loading finishes later in the background. IDs are
    // stored in row order, all with priority 1.
    this.soundIds[0] = this.soundPool.load(context, R.raw.bomsound1, 1);
    this.soundIds[1] = this.soundPool.load(context, R.raw.bomsound2, 1);
    this.soundIds[2] = this.soundPool.load(context, R.raw.bomsound3, 1);
    this.soundIds[3] = this.soundPool.load(context, R.raw.bomsound4, 1);
    this.soundIds[4] = this.soundPool.load(context, R.raw.bomsound5, 1);
  }

  /**
   * Maps "bomsoundN" to row N-1, so "bomsound3" gives 2. An empty or unknown name falls back to
   * row 0, and a null name throws NullPointerException.
   */
  public final void applySound(String name)
  {
    if (name.equals("bomsound1"))
      this.soundIndex = 0;
    else if (name.equals("bomsound2"))
      this.soundIndex = 1;
    else if (name.equals("bomsound3"))
      this.soundIndex = 2;
    else if (name.equals("bomsound4"))
      this.soundIndex = 3;
    else if (name.equals("bomsound5"))
      this.soundIndex = 4;
    else
      this.soundIndex = 0;
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
  {
    // Each opening starts from the stored sound, so a row tapped before a cancel is not saved.
    this.soundName = SettingsActivity.getSoundNumber(getContext());
    // Plays the selected sound and remembers it until OK is pressed
    DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        // which is the tapped row; only rows 0 to 4 have a sample, and any extra row does nothing.
        switch (which)
        {
        case 0:
          // Full volume on both channels, priority 0, no loop, normal rate.
          BombSoundListPreference.this.soundPool.play(BombSoundListPreference.this.soundIds[0], 1.0F, 1.0F, 0, 0, 1.0F);
          BombSoundListPreference.this.soundName = "bomsound1";
          break;
        case 1:
          BombSoundListPreference.this.soundPool.play(BombSoundListPreference.this.soundIds[1], 1.0F, 1.0F, 0, 0, 1.0F);
          BombSoundListPreference.this.soundName = "bomsound2";
          break;
        case 2:
          BombSoundListPreference.this.soundPool.play(BombSoundListPreference.this.soundIds[2], 1.0F, 1.0F, 0, 0, 1.0F);
          BombSoundListPreference.this.soundName = "bomsound3";
          break;
        case 3:
          BombSoundListPreference.this.soundPool.play(BombSoundListPreference.this.soundIds[3], 1.0F, 1.0F, 0, 0, 1.0F);
          BombSoundListPreference.this.soundName = "bomsound4";
          break;
        case 4:
          BombSoundListPreference.this.soundPool.play(BombSoundListPreference.this.soundIds[4], 1.0F, 1.0F, 0, 0, 1.0F);
          BombSoundListPreference.this.soundName = "bomsound5";
          break;
        default:
          break;
        }
      }
    };
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        // commit writes synchronously. If no row was tapped, the name reset when the dialog was
        // built is written back unchanged.
        BombSoundListPreference.this.prefs.edit().putString("soundNumber", BombSoundListPreference.this.soundName).commit();
        // Updating soundIndex makes the next dialog check the row just saved.
        BombSoundListPreference.this.applySound(BombSoundListPreference.this.soundName);
      }
    };
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        dialog.cancel();
      }
    };
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
    {
      @Override
      public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
      {
        // setCancelable(false) below also disables Back, so this cancels by hand. Returning false
        // leaves the key event unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          dialog.cancel();
        }
        return false;
      }
    };
    builder.setTitle(getTitle()).setCancelable(false).setSingleChoiceItems(getEntries(), this.soundIndex, itemListener).setPositiveButton(getPositiveButtonText(), okListener).setNegativeButton(getNegativeButtonText(), cancelListener).setOnKeyListener(keyListener).create();
  }
}
