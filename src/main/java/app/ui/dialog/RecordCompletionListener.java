/*
 * Completion listener for a played recording: it clears the example's if_playing_record flag, then
 * calls notifyDataSetChanged so the adapter redraws its rows with the flag off.
 */
package app.ui.dialog;

import android.media.MediaPlayer;

import com.nordetor.mjxxyydd.columns.huiben.hbMain;
import com.nordetor.mjxxyydd.userdata.HBContent;

public class RecordCompletionListener implements MediaPlayer.OnCompletionListener {
    public final hbMain.ExampleListAdapter adapter;
    public final HBContent.ExampleBean example;
    public RecordCompletionListener(hbMain.ExampleListAdapter adapter, HBContent.ExampleBean bean) {
        this.adapter = adapter;
        this.example = bean;
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        this.example.if_playing_record = false;
        adapter.notifyDataSetChanged();
    }
}
