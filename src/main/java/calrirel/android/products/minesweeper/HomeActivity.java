/*
 * Runs the home screen: five buttons in a font loaded from assets all route to one onClick, which
 * opens the manual, the score or settings screen, a web page, or a difficulty list. Difficulty
 * rows launch the game with the row index as the "difficulty" extra. Row 3 needs the
 * "playveryhard" flag, row 5 needs the "continue" flag, and row 4 opens a custom-board dialog
 * instead. That dialog keeps width and height between 10 and 30 and bombs between 10% and 80% of
 * the cells. Its seek bars, plus/minus buttons and updateBombBounds share those fields, and they
 * work only after onCreateDialog(0) has assigned the views.
 */
package calrirel.android.products.minesweeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.logging.l;

import calrirel.android.products.minesweeper.game.GameActivity;

public class HomeActivity extends Activity
  implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MinesweeperColumns
{
  /**
   * Views of the custom-board dialog, null until onCreateDialog(0) assigns them.
   */
  private TextView textX;
  private TextView textY;
  private TextView textBombs;
  private TextView textMinBombs;
  private TextView textMaxBombs;
  private SeekBar seekBarX;
  private SeekBar seekBarY;
  private SeekBar seekBarBombs;
  /**
   * Board width, always 10 plus the seekBarX progress, so 10 to 30; sizeY follows seekBarY the
   * same way.
   */
  private int sizeX;
  private int sizeY;
  /**
   * Bomb count, kept equal to minBombs plus the seekBarBombs progress.
   */
  private int bombCount;
  /**
   * Bounds set by updateBombBounds; the bomb seek bar covers only the maxBombs - minBombs steps
   * between them.
   */
  private int minBombs;
  private int maxBombs;

  /**
   * Recomputes the bomb bounds from the board size and clamps the count into them. The int casts
   * round down: a 13 by 11 board has 143 cells, giving min 14 (from 14.3) and max 114 (from
   * 114.4), so the seek bar max is 100.
   */
  private void updateBombBounds()
  {
    this.minBombs = ((int)(this.sizeX * this.sizeY * 0.1D));

    if (this.minBombs < 10) {
      this.minBombs = 10;
    }

    this.maxBombs = ((int)(this.sizeX * this.sizeY * 0.8D));

    this.textMinBombs.setText(String.valueOf(this.minBombs));
    this.textMaxBombs.setText(String.valueOf(this.maxBombs));

    this.seekBarBombs.setMax(this.maxBombs - this.minBombs);

    // Clamping keeps a count from an earlier size valid; shrinking from 30 by 30 with 500 bombs to
    // 10 by 10 lowers it to 80.
    if (this.bombCount < this.minBombs)
      this.bombCount = this.minBombs;
    else if (this.bombCount > this.maxBombs) {
      this.bombCount = this.maxBombs;
    }

    // Progress is rewritten because the range just shifted, so the same count now sits at a
    // different offset from minBombs.
    this.seekBarBombs.setProgress(this.bombCount - this.minBombs);
    this.textBombs.setText(String.valueOf(this.bombCount));
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId()) {
    case R.id.dialog_minusBom_button:
      // The new count is taken from the seek bar progress one step down, and the bar is moved to
      // match; the guard stops at minBombs. With min 30 and progress 5, the count goes from 35 to
      // 34.
      if (this.bombCount > this.minBombs) {
        this.bombCount = (this.minBombs + this.seekBarBombs.getProgress() - 1);
        this.textBombs.setText(String.valueOf(this.bombCount));
        this.seekBarBombs.setProgress(this.bombCount - this.minBombs);
      }
      break;
    case R.id.other_apps_button:
    {
      // Opens a web page with ACTION_VIEW and leaves the choice of app to the system.
      Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer");
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
      break;
    }
    case R.id.dialog_minusX_button:
      // Width steps by one between 10 and 30, matching the seek bar max of 20, and the bomb bounds
      // are recomputed after every size change.
      if (this.sizeX > 10) {
        this.sizeX = (10 + this.seekBarX.getProgress() - 1);
        this.textX.setText(String.valueOf(this.sizeX));
        this.seekBarX.setProgress(this.sizeX - 10);
        updateBombBounds();
      }
      break;
    case R.id.dialog_minusY_button:
      // Height uses the same steps and bounds as width.
      if (this.sizeY > 10) {
        this.sizeY = (10 + this.seekBarY.getProgress() - 1);
        this.textY.setText(String.valueOf(this.sizeY));
        this.seekBarY.setProgress(this.sizeY - 10);
        updateBombBounds();
      }
      break;
    case R.id.dialog_plusBom_button:
      // Mirror of the minus case: one step up, capped at maxBombs.
      if (this.bombCount < this.maxBombs) {
        this.bombCount = (this.minBombs + this.seekBarBombs.getProgress() + 1);
        this.textBombs.setText(String.valueOf(this.bombCount));
        this.seekBarBombs.setProgress(this.bombCount - this.minBombs);
      }
      break;
    case R.id.dialog_plusX_button:
      if (this.sizeX < 30) {
        this.sizeX = (10 + this.seekBarX.getProgress() + 1);
        this.textX.setText(String.valueOf(this.sizeX));
        this.seekBarX.setProgress(this.sizeX - 10);
        updateBombBounds();
      }
      break;
    case R.id.dialog_plusY_button:
      if (this.sizeY < 30) {
        this.sizeY = (10 + this.seekBarY.getProgress() + 1);
        this.textY.setText(String.valueOf(this.sizeY));
        this.seekBarY.setProgress(this.sizeY - 10);
        updateBombBounds();
      }
      break;
    case R.id.score_button:
      startActivity(new Intent(this, ScoreActivity.class));
      break;
    case R.id.settings_button:
      startActivity(new Intent(this, SettingsActivity.class));
      break;
    case R.id.start_button:
    {
      DialogInterface.OnClickListener difficultyListener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // which is the row index in R.array.difficulty. Gated rows return before the launch
          // below, and all others fall through to it.
          if (which == 3) {
            // The hardest level must be unlocked first
            if (!PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).getBoolean("playveryhard", false)) {
              Toast.makeText(HomeActivity.this, HomeActivity.this.getResources().getText(R.string.not_condition).toString(), Toast.LENGTH_SHORT).show();
              return;
            }
          } else {
            if (which == 4) {
              // showDialog runs onCreateDialog only the first time and reuses that dialog
              // afterwards, so the chosen sizes persist between openings.
              HomeActivity.this.showDialog(0);
              return;
            }
            // Row 5 launches only when the "continue" flag is set.
            if (which == 5 && !PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).getBoolean("continue", false)) {
              Toast.makeText(HomeActivity.this, HomeActivity.this.getResources().getText(R.string.nosavedata_message).toString(), Toast.LENGTH_SHORT).show();
              return;
            }
          }
          // Rows 0 to 2, an unlocked row 3 and row 5 with saved data reach here and pass their
          // index as "difficulty".
          Intent intent = new Intent(HomeActivity.this, GameActivity.class);
          intent.putExtra("difficulty", which);
          HomeActivity.this.startActivity(intent);
        }
      };
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.new_game_title).setItems(R.array.difficulty, difficultyListener);
      builder.show();
      break;
    }
    case R.id.title_button:
    {
      // Joins the manual lines into one message, each line followed by a newline.
      String[] manualLines = getResources().getStringArray(R.array.manual);
      StringBuilder str = new StringBuilder();
      for (int j = 0; j < manualLines.length; j++) {
        str.append(manualLines[j] + "\n");
      }
      // The button only dismisses the dialog; nothing else happens.
      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
        }
      };
      AlertDialog.Builder manualBuilder = new AlertDialog.Builder(this).setPositiveButton(R.string.ok_label, okListener).setTitle(R.string.manual_label).setMessage(str);
      manualBuilder.create();
      manualBuilder.show();
      break;
    }
    default:
      break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    super.onConfigurationChanged(configuration);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The theme is set before setContentView so the inflated views pick it up.
    setTheme(R.style.NoBarTheme);
    setContentView(R.layout.main);

    // One typeface is loaded and shared by all five buttons.
    Typeface buttonFont = Typeface.createFromAsset(getAssets(), "fonts/SUPERHERO.ttf");

    Button titleButton = (Button)findViewById(R.id.title_button);
    titleButton.setTypeface(buttonFont);
    titleButton.setOnClickListener(this);

    Button startButton = (Button)findViewById(R.id.start_button);
    startButton.setTypeface(buttonFont);
    startButton.setOnClickListener(this);

    Button scoreButton = (Button)findViewById(R.id.score_button);
    scoreButton.setTypeface(buttonFont);
    scoreButton.setOnClickListener(this);

    Button settingsButton = (Button)findViewById(R.id.settings_button);
    settingsButton.setTypeface(buttonFont);
    settingsButton.setOnClickListener(this);

    Button otherAppsButton = (Button)findViewById(R.id.other_apps_button);
    otherAppsButton.setTypeface(buttonFont);
    otherAppsButton.setOnClickListener(this);
  }

  /**
   * Builds the custom-board dialog for id 0; any other id returns null.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    AlertDialog alertDialog = null;
    switch (id) {
    case 0:
    {
      View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
      this.seekBarX = ((SeekBar)dialogView.findViewById(R.id.dialog_seekbarX));
      this.seekBarX.setOnSeekBarChangeListener(this);
      // Max 20 gives widths of 10 to 30; the starting size comes from whatever progress the layout
      // sets.
      this.seekBarX.setMax(20);
      this.sizeX = (10 + this.seekBarX.getProgress());

      this.seekBarY = ((SeekBar)dialogView.findViewById(R.id.dialog_seekbarY));
      this.seekBarY.setOnSeekBarChangeListener(this);
      this.seekBarY.setMax(20);
      this.sizeY = (10 + this.seekBarY.getProgress());

      this.seekBarBombs = ((SeekBar)dialogView.findViewById(R.id.dialog_seekbarBom));
      this.seekBarBombs.setOnSeekBarChangeListener(this);

      this.textX = ((TextView)dialogView.findViewById(R.id.dialog_valueX));
      this.textY = ((TextView)dialogView.findViewById(R.id.dialog_valueY));
      this.textBombs = ((TextView)dialogView.findViewById(R.id.dialog_valueBom));
      this.textMinBombs = ((TextView)dialogView.findViewById(R.id.dialog_textviewMinBom));
      this.textMaxBombs = ((TextView)dialogView.findViewById(R.id.dialog_textviewMaxBom));

      // Called only after all the views above are found, since it writes to them. bombCount is
      // still 0 on the first build, so it is raised to minBombs, for example 10 on a 10 by 10
      // board.
      updateBombBounds();

      ((Button)dialogView.findViewById(R.id.dialog_minusX_button)).setOnClickListener(this);
      ((Button)dialogView.findViewById(R.id.dialog_plusX_button)).setOnClickListener(this);
      ((Button)dialogView.findViewById(R.id.dialog_minusY_button)).setOnClickListener(this);
      ((Button)dialogView.findViewById(R.id.dialog_plusY_button)).setOnClickListener(this);
      ((Button)dialogView.findViewById(R.id.dialog_minusBom_button)).setOnClickListener(this);
      ((Button)dialogView.findViewById(R.id.dialog_plusBom_button)).setOnClickListener(this);

      DialogInterface.OnClickListener startListener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Intent intent = new Intent(HomeActivity.this, GameActivity.class);
          // Difficulty 4 is the custom row's index, sent along with the three custom values.
          intent.putExtra("difficulty", 4);
          intent.putExtra("customX", HomeActivity.this.sizeX);
          intent.putExtra("customY", HomeActivity.this.sizeY);
          intent.putExtra("customBom", HomeActivity.this.bombCount);
          HomeActivity.this.startActivity(intent);
        }
      };
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_manage).setTitle(R.string.dialog_label).setView(dialogView).setPositiveButton(R.string.ok_label, startListener);
      DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          dialog.cancel();
        }
      };
      // The dialog is not cancelable, so the key listener below handles Back itself.
      builder.setNegativeButton(R.string.cancel_label, cancelListener).setCancelable(false);
      DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
      {
        @Override
        public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
          switch (keyCode)
          {
          case KeyEvent.KEYCODE_BACK:
            dialog.cancel();
            break;
          default:
            break;
          }
          return false;
        }
      };
      alertDialog = builder.setOnKeyListener(keyListener).create();
      break;
    }
    default:
      break;
    }
    return alertDialog;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Only drags by the user update the fields. Progress set in code by updateBombBounds and
    // onClick also arrives here with fromUser false and is ignored, so those handlers stay the
    // only writers while they run.
    if (fromUser) {
      switch (seekBar.getId()) {
      case R.id.dialog_seekbarBom:
        // No bound recompute here, since the bomb bar never changes the board size.
        this.bombCount = (this.minBombs + this.seekBarBombs.getProgress());
        this.textBombs.setText(String.valueOf(this.bombCount));
        break;
      case R.id.dialog_seekbarX:
        this.sizeX = (10 + this.seekBarX.getProgress());
        this.textX.setText(String.valueOf(this.sizeX));
        updateBombBounds();
        break;
      case R.id.dialog_seekbarY:
        this.sizeY = (10 + this.seekBarY.getProgress());
        this.textY.setText(String.valueOf(this.sizeY));
        updateBombBounds();
        break;
      default:
        break;
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Paired with the no-argument call in onStop, so the two calls bracket the time the activity
    // is started.
    l.a((Context) this).a(this);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    l.a((Context) this).a();
  }
}
