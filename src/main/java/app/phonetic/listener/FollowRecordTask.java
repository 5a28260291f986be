/*
 * Handles the end of a follow-along recording for one exercise row. It converts the recorded PCM
 * to WAV, sends the WAV with the reference audio for scoring, stores the user's audio path and
 * plays the WAV on the UI thread. The score comes back through a ScoreRequest listener, which
 * writes a whole-number score into the row data and refreshes the adapter. Each stage checks the
 * follow screen's stopped flag, so work that finishes after the screen stops leaves the row and
 * views untouched.
 */
package app.phonetic.listener;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.AudioRecorder;
import app.media.ScoreRequest;

import android.text.TextUtils;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.columns.phonetic.PhoneticFollow;
import com.nordetor.mjxxyydd.userdata.ExerData;

public class FollowRecordTask implements AudioRecorder.EvaluationListener {
    public final PhoneticFollow.PhoneticAdapter adapter;
    public final String audioName;
    public final ExerData data;
    public final String audioPath;
    public final ImageView icon;

    public FollowRecordTask(
        PhoneticFollow.PhoneticAdapter phoneticAdapter,
        String audioName,
        ExerData data,
        String audioPath,
        ImageView iv
    ) {
        adapter = phoneticAdapter;
        this.audioName = audioName;
        this.data = data;
        this.audioPath = audioPath;
        icon = iv;
    }

    @Override
    public void onRecordFinished() {
        // Returns before any file work if the screen is already stopped.
        if (adapter.follow.stopped) return;
        // Convert the recorded PCM to WAV, then score it and play it back
        String pcmPath = ((AppUtils) null).appendToString(new StringBuilder(), audioName, "_out.pcm");
        // The WAV file is named by appending ".wav" to audioName.
        String wavPath = audioName + ".wav";
        ((AudioConverter) null).pcmToWav(pcmPath, wavPath, true);
        // Stops here if conversion produced no WAV file; the row can record again.
        if (!((AppUtils) null).fileExists(wavPath)) {
            data.is_recording = false;
            // Adapter changes must run on the UI thread, so the refresh is posted through the
            // activity.
            adapter.follow.activity.runOnUiThread(adapter::notifyDataSetChanged);
            return;
        }
        new ScoreRequest(
            data.question,
            audioPath,
            wavPath,
            0,
            "pcm",
            new ScoreRequest.ScoreListener() {
                @Override
                public void onResult(int type, String result, int mode, String referenceText) {
                    if (adapter.follow.stopped) return;
                    // An empty result counts as "0.0"; otherwise the text is parsed and floored,
                    // so "87.6" stores 87, and non-numeric text throws NumberFormatException.
                    String score = TextUtils.isEmpty(result) ? "0.0" : result;
                    data.score100 = (int) Math.floor(Float.parseFloat(score));
                    adapter.notifyDataSetChanged();
                }
            }
        );

        // The row points at the new WAV before playback is posted, so it already refers to that
        // recording when playback starts.
        data.useraudio = wavPath;
        adapter.follow.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PhoneticFollow phoneticFollow = adapter.follow;
                // Checked again because the screen may stop between posting this Runnable and
                // running it.
                if (phoneticFollow.stopped) return;
                data.is_recording = false;
                PhoneticFollow.playAudio(phoneticFollow, wavPath, icon);
            }
        });
    }
}
