/*
 * Animation listener that sets the portrait player's controls view to GONE when its animation
 * ends, so hidden controls stop taking layout space.
 */
package app.quanovia.listeners;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.mjxxyydd.columns.quanovia.FilmPlayPortrait;

public class HideControlsAnimListener
  extends FilmPlayPortrait.AnimationEndAdapter
{
  public void onAnimationEnd(Animation animation)
  {

      portrait.controlsView.setVisibility(View.GONE);
  }

    public final FilmPlayPortrait portrait;

    public HideControlsAnimListener(FilmPlayPortrait portrait){
        super(null);
        this.portrait = portrait;

    }
}
