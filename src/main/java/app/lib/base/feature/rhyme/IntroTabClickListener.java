/*
 * Switches rhymeMain to its intro tab: the intro tab takes the white-on-dark highlight and the
 * lyric tab the plain colours. The intro view is then shown and the lyric list hidden.
 * LyricTabClickListener does the mirror image, so the two must keep setting the same four colours.
 */
package app.lib.base.feature.rhyme;

import android.view.View;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.rhyme.rhymeMain;

/**
 * The intro tab of rhymeMain: shows the intro in place of the lyric lines.
 */
public class IntroTabClickListener implements View.OnClickListener {
    public final rhymeMain rhyme;

    public IntroTabClickListener(rhymeMain rhyme) {
        this.rhyme = rhyme;
    }

    @Override
    public void onClick(View v) {
        rhyme.introTab.setTextColor(rhyme.getResources().getColor(R.color.colorWhite));
        rhyme.introTab.setBackgroundColor(rhyme.getResources().getColor(R.color.colorPrimaryDark));
        rhyme.introView.setVisibility(View.VISIBLE);
        rhyme.lyricTab.setTextColor(rhyme.getResources().getColor(R.color.colorLightBlack));
        rhyme.lyricTab.setBackgroundColor(rhyme.getResources().getColor(R.color.colorWhite));
        rhyme.listView.setVisibility(View.GONE);
    }
}
