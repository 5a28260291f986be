/*
 * Switches rhymeMain to its lyric tab: the lyric tab takes the white-on-dark highlight and the
 * intro tab the plain colours. The lyric list is then shown and the intro view hidden. This
 * mirrors IntroTabClickListener, and the two must stay in step.
 */
package app.lib.base.feature.rhyme;

import android.view.View;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.rhyme.rhymeMain;

/**
 * The lyric tab of rhymeMain: shows the lyric lines in place of the intro.
 */
public class LyricTabClickListener implements View.OnClickListener {
    public final rhymeMain rhyme;

    public LyricTabClickListener(rhymeMain rhyme) {
        this.rhyme = rhyme;
    }

    @Override
    public void onClick(View v) {
        rhyme.lyricTab.setTextColor(rhyme.getResources().getColor(R.color.colorWhite));
        rhyme.lyricTab.setBackgroundColor(rhyme.getResources().getColor(R.color.colorPrimaryDark));
        rhyme.listView.setVisibility(View.VISIBLE);
        rhyme.introTab.setTextColor(rhyme.getResources().getColor(R.color.colorLightBlack));
        rhyme.introTab.setBackgroundColor(rhyme.getResources().getColor(R.color.colorWhite));
        rhyme.introView.setVisibility(View.GONE);
    }
}
