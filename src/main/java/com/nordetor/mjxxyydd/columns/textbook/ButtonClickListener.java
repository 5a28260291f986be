/*
 * Implements TextbookMain's controls in one class whose selector picks the action; run() forwards
 * to onClick(null), so an instance can be posted as a Runnable. Sentence moves go through playAt,
 * which stops playback, plays and binds the chosen row, and scrolls to it. Recording (selector 6)
 * keeps its state in the fragment's recordState and sectionTimer. The fragment's recordListener
 * (selector 7) takes the end of recording, turns the PCM into a WAV and, for sentences with a
 * positive totalScore, asks ScoreRequest for a score that onResult stores in the sentence. Section
 * paging walks unitInfo.m_textlist by groupId.
 */
package com.nordetor.mjxxyydd.columns.textbook;

import android.view.View;
import android.widget.Toast;

import com.nordetor.mjxxyydd.application.MainApp;

import java.io.IOException;
import java.util.HashMap;

import app.base.core.tools.media.AudioConverter;
import app.common.util.text.AppUtils;
import app.media.AudioRecorder;
import app.media.HttpRequestTask;
import app.media.ScoreRequest;
import model.TextInfo;

/**
 * TextbookMain's buttons, chosen by selector: 0 previous sentence, 1 next sentence, 2 next section,
 * 3 play own recording, 4 previous section, 5 follow-read on/off (off asks 119 for the unit's
 * result), 6 record / stop recording, 7 the recorder's and the scorer's listener, 8 play the
 * current sentence again, 9 play / pause, 10 play the next sentence (run after a sentence in
 * continuous mode).
 */
public class ButtonClickListener implements View.OnClickListener, Runnable, AudioRecorder.EvaluationListener, ScoreRequest.ScoreListener {
    public final TextbookMain fragment;
    public final int selector;
    /** Selector 7: the sentence being recorded and scored. */
    public TextInfo item;

    public ButtonClickListener(TextbookMain fragment, int selector) {
        this.fragment = fragment;
        this.selector = selector;
    }

    @Override
    public void run() {
        // A null view does no harm, because onClick never reads its argument.
        onClick(null);
    }

    /** Plays the sentence at index of the shown section and shows it in the follow-read panel. */
    public static void playAt(TextbookMain f, int index) {
        // Out-of-range indexes do nothing. This is how selector 0 stops at the first sentence and
        // selector 1 at the last.
        if (index < 0 || index >= f.sentenceItems.size()) return;
        f.stopPlayback();
        TextbookMain.playSentence(f, index);
        TextbookMain.bindSentence(f, f.sentenceItems.get(index));
        f.sentenceAdapter.notifyDataSetChanged();
        f.sentenceList.smoothScrollToPosition(index);
    }

    /**
     * This base path is shared by the recorder, the converter and the player; callers add
     * "_out.pcm" or ".wav" to it.
     */
    public static String recordBase(TextbookMain f, int sectionNum) {
        return AppUtils.appendToString(new StringBuilder().append(f.audioDir).append(MainApp.userInfo.m_UserID).append("_"), sectionNum, "");
    }

    @Override
    public void onClick(View v) {
        TextbookMain f = fragment;
        // No action runs while mediaPlayer is null, and this includes delayed runs of selector 10.
        if (f.mediaPlayer == null) return;
        switch (selector) {
            case 0:
                playAt(f, f.currentIndex - 1);
                break;
            case 1:
                playAt(f, f.currentIndex + 1);
                break;
            case 10:
                // This is the continuous-play step; it ends quietly after the last sentence.
                if (f.currentIndex + 1 < f.sentenceItems.size()) playAt(f, f.currentIndex + 1);
                break;
            case 8:
                playAt(f, f.currentIndex);
                break;
            case 9:
                // If audio is playing it stops. Otherwise it plays the current sentence, or the
                // first one when none is chosen (-1).
                if (f.mediaPlayer.isPlaying()) f.stopPlayback();
                else playAt(f, f.currentIndex < 0 ? 0 : f.currentIndex);
                break;
            case 2:
                TextbookMain.loadNextSection(f);
                break;
            case 4:
                loadPreviousSection(f);
                break;
            case 5:
                // The button's tag holds the on/off state as a Boolean, so it must be set before
                // the first tap.
                boolean on = !((Boolean) f.pronunButton.getTag());
                f.pronunButton.setTag(on);
                f.pronunLayout.setVisibility(on ? View.VISIBLE : View.GONE);
                f.pronunButton.setText(on ? "结束跟读" : "跟读");
                if (on) {
                    // Entering follow-read with no sentence chosen selects the first sentence and
                    // shows it without playing.
                    if (f.currentIndex < 0 && f.sentenceItems.size() > 0) {
                        f.sentenceAdapter.selectedPosition = 0;
                        f.currentIndex = 0;
                        TextbookMain.bindSentence(f, f.sentenceItems.get(0));
                        f.sentenceAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Leaving follow-read asks for the unit's reading result (119).
                    HttpRequestTask task = new HttpRequestTask(f.activity);
                    HashMap<String, String> params = AppUtils.mapOf("funcid", String.valueOf(119), "bookid", String.valueOf(MainApp.bookInfo.m_BookID));
                    AppUtils.putAndAttach(f.unitInfo._id, params, "unitid", task, params);
                    task.mode = 1;
                    task.url = "https://app.example/v3/bookdata/sentanceresult";
                    task.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);
                }
                break;
            case 3:
                // This needs a shown section and the idle record state. It returns silently when
                // no recording of that section exists yet.
                if (f.currentSectionNum < 0 || f.recordState != 0) return;
                String wav = recordBase(f, f.currentSectionNum) + ".wav";
                if (!AppUtils.fileExists(wav)) return;
                f.stopPlayback();
                try {
                    // prepare() is synchronous, so the WAV is loaded before seekTo and playback.
                    // An IOException is only logged and leaves the player reset.
                    f.mediaPlayer.reset();
                    f.currentAudioPath = wav;
                    f.mediaPlayer.setDataSource(wav);
                    f.mediaPlayer.prepare();
                    f.mediaPlayer.seekTo(0);
                    f.startPlayback(f.setPlayRange(0, 0));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                if (f.recordState == 1) {
                    // A second tap ends the recording early.
                    if (f.recorder != null) f.recorder.stop();
                    // The timer is cancelled as well, so its onFinish cannot call stop on the
                    // recorder a second time.
                    if (f.sectionTimer != null) {
                        f.sectionTimer.cancel();
                        f.sectionTimer = null;
                    }
                    return;
                }
                // Any state other than 0 or 1 ignores the tap.
                if (f.recordState != 0) return;
                if (f.currentIndex < 0 || f.currentIndex >= f.sentenceItems.size()) {
                    Toast.makeText(f.activity, "请先选择一个句子。", Toast.LENGTH_SHORT).show();
                    return;
                }
                f.stopPlayback();
                // The sentence is stored on the shared listener before starting, because the
                // recording and scoring callbacks read item later, the first on the recording
                // thread.
                f.recordListener.item = f.sentenceItems.get(f.currentIndex);
                f.recordState = 1;
                f.recordButtonIcon.setImageLevel(0);
                f.recorder = AudioRecorder.RecorderBuilder.instance;
                f.recorder.start(recordBase(f, f.recordListener.item.sectionNum), f.recordListener);
                // The limit is durationSeconds; for example, 8 gives an 8000 ms timer that ticks
                // each second and updates the countdown text.
                f.sectionTimer = new com.nordetor.mjxxyydd.columns.abdc.SectionTimer(f, f.durationSeconds * 1000L, 1000);
                f.sectionTimer.start();
                break;
        }
    }

    /** Selector 7, on the recording thread: the recording becomes a WAV, then it is scored. */
    @Override
    public void onRecordFinished() {
        TextbookMain f = fragment;
        // The name is built from item's section number, so it matches the file written even if the
        // shown section has changed since.
        String base = recordBase(f, item.sectionNum);
        AudioConverter.pcmToWav(base + "_out.pcm", base + ".wav", true);
        // UI work is posted to the main thread. recordState only returns to 0 there, so a new
        // recording cannot start until the conversion is done.
        f.activity.runOnUiThread(() -> {
            f.recordState = 0;
            if (f.mediaPlayer == null) return;
            f.recordButtonIcon.setImageLevel(1);
            if (!AppUtils.fileExists(base + ".wav")) return;
            f.playRecordIcon.setImageLevel(1);
            // Only sentences with a positive totalScore are sent for scoring; the others just keep
            // their recording for playback.
            if (item.totalScore > 0) {
                f.scoreProgress.setVisibility(View.VISIBLE);
                f.scoreText.setText("正在评分，请稍候");
                new ScoreRequest(item.sentenceText, MainApp.userInfo.m_UserID + "_" + item.sectionNum, base + ".wav",
                        f.unitInfo._id, "pcm", this);
            }
        });
    }

    /** Selector 7: the score of item; stars fill the shields. */
    @Override
    public void onResult(int result, String score, int stars, String message) {
        TextbookMain f = fragment;
        if (f.mediaPlayer == null) return;
        f.scoreProgress.setVisibility(View.INVISIBLE);
        // A non-zero result shows its message and leaves item's earlier score unchanged.
        if (result != 0) {
            f.scoreText.setText(message);
            return;
        }
        item.score = stars;
        item.scoreValue = score;
        item.scoreUnit = "分 " + message;
        // The panel is redrawn only if item's section is still shown. Otherwise the score stays in
        // item until that sentence is bound again.
        if (f.currentSectionNum == item.sectionNum) TextbookMain.bindSentence(f, item);
    }

    /** Shows the section before the shown one: the run of rows of one group ending right before it. */
    public static void loadPreviousSection(TextbookMain f) {
        if (f.sentenceItems == null || f.sentenceItems.size() == 0) return;
        // A row's index is its place in m_textlist, so the previous section ends just before the
        // first shown row. An index of 0 means the first section is already shown.
        int end = f.sentenceItems.get(0).index;
        if (end <= 0) return;
        f.stopPlayback();
        int groupId = f.unitInfo.m_textlist.get(end - 1).groupId;
        int start = end - 1;
        while (start > 0 && f.unitInfo.m_textlist.get(start - 1).groupId == groupId) start--;
        f.sentenceItems.clear();
        for (int i = start; i < end; i++) {
            TextInfo textInfo = f.unitInfo.m_textlist.get(i);
            textInfo.showDetail = f.showTextDetail;
            textInfo.showTextMode = f.showTextMode;
            f.sentenceItems.add(textInfo);
        }
        f.sectionTitleText.setText(f.unitInfo.m_textlist.get(start).groupTitle);
        // The previous button hides when the new section begins at row 0. The next button shows
        // because the section just left lies after it.
        f.prevSectionButton.setVisibility(start > 0 ? View.VISIBLE : View.INVISIBLE);
        f.nextSectionButton.setVisibility(View.VISIBLE);
        // The new section starts with nothing selected. -1 is the no-selection value that
        // selectors 6 and 9 and follow-read check.
        f.currentIndex = -1;
        f.currentSectionNum = -1;
        f.currentPlayIcon = null;
        f.sentenceAdapter.selectedPosition = -1;
        f.sentenceAdapter.notifyDataSetChanged();
    }
}
