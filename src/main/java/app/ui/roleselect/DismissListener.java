/*
 * Tears down a RecordDialog when its dialog closes and hands the last score back to the list.
 * Clearing owner.dialog makes the owner's timers and callbacks skip their view work. Both players,
 * the recorder and the timers are then stopped or released. A non-negative score becomes the
 * item's star count before the adapter refreshes and ScoreUpdateTask is posted to the list view.
 */
package app.ui.roleselect;

import android.content.DialogInterface;

import com.nordetor.mjxxyydd.columns.diandu.DianduMain;

// 实现DialogInterface.OnDismissListener
public class DismissListener implements DialogInterface.OnDismissListener {
    public final RecordDialog owner;
    public DismissListener(RecordDialog owner){
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The teardown runs once: after the first pass owner.dialog is null, so a repeated dismiss
        // returns here.
        if(owner.dialog==null || owner.dialog.getWindow()==null){
            return;
        }
        owner.dialog=null;
        if(owner.playbackPlayer!=null) {
            if (owner.playbackPlayer.isPlaying()) {
                owner.playbackPlayer.stop();
            }
            owner.playbackPlayer.release();
            owner.playbackPlayer = null;
        }
        if(owner.recordPlayer!=null){
            if(owner.recordPlayer.isPlaying()){
                owner.recordPlayer.stop();
            }
            owner.recordPlayer.stop();
            owner.recordPlayer.release();
            owner.recordPlayer = null;
        }
        if(owner.recorder!=null){
            owner.recorder.release();
            owner.recorder = null;
        }
        if(owner.recordTimer!=null) {
            owner.recordTimer.cancel();
            owner.recordTimer = null;
        }
        if(owner.playbackTimer!=null) {
            owner.playbackTimer.cancel();
        }
        // 根据评分更新条目星级并刷新列表
        double score = owner.score;
        // The owner's listener is the DialogListener that DianduMain hands to the RecordDialog.
        DianduMain.DialogListener dialogListener =
                (DianduMain.DialogListener) owner.listener;
        // Bounds are strict, as in ScoreCallback: 80 gives 2 stars and 81 gives 3. A score of -1,
        // set when recording starts, changes nothing. The default 0 from a dialog where nothing
        // was recorded gives 0 stars.
        if (score > 80) {
            dialogListener.item.starCount = 3;
        } else if (score > 60) {
            dialogListener.item.starCount = 2;
        } else if (score > 30) {
            dialogListener.item.starCount = 1;
        } else if (score >= 0) {
            dialogListener.item.starCount = 0;
        }
        if (score >= 0) {
            DianduMain.DialogItem item = dialogListener.item;
            item.side = 0;
            item.studyMode = 2;
            dialogListener.main.adapter.notifyDataSetChanged();
            dialogListener.main.contentListView.post(new ScoreUpdateTask(dialogListener));
        }
    }
}
