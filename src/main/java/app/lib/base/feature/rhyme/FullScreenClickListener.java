package app.lib.base.feature.rhyme;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.nordetor.mjxxyydd.columns.rhyme.rhymeMain;
import com.nordetor.mjxxyydd.columns.video.FilmPlayOnActivity;

/**
 * The full-screen button of rhymeMain: plays the rhyme on in FilmPlayOnActivity (request 11) from
 * the current position; rhymeMain.onActivityResult takes the position back from its "result"
 * extra. suppressTick holds the line tracking and repeated clicks until then.
 */
public class FullScreenClickListener implements View.OnClickListener {
    public final rhymeMain rhyme;
    public final String title;

    public FullScreenClickListener(rhymeMain rhyme, String title) {
        this.rhyme = rhyme;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        if (rhyme.suppressTick || TextUtils.isEmpty(rhyme.videoView.videoPath))
            return;
        rhyme.suppressTick = true;
        Intent intent = new Intent(rhyme.activity, FilmPlayOnActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", rhyme.videoView.videoPath);
        if (rhyme.videoView.getCurrentPosition() > 0)
            intent.putExtra("time", rhyme.videoView.getCurrentPosition());
        rhyme.startActivityForResult(intent, 11);
    }
}
