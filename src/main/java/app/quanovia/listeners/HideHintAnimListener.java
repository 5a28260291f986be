/*
 * Animation listener that sets the portrait player's hint view to GONE when its animation ends, so
 * the hidden hint stops taking layout space.
 */
package app.quanovia.listeners;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.mjxxyydd.columns.quanovia.FilmPlayPortrait;

public class HideHintAnimListener
  extends FilmPlayPortrait.AnimationEndAdapter
{
  public void onAnimationEnd(Animation animation)
  {
      portrait.hintView.setVisibility(View.GONE);
  }

    public final FilmPlayPortrait portrait;


    public HideHintAnimListener(FilmPlayPortrait portrait){
        super(null);
        this.portrait = portrait;
    }

}
