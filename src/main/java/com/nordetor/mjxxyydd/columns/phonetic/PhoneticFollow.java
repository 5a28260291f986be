/*
 * Shows the follow-along reading exercises of the current phonetic lesson as a list. Each row can
 * play a model pronunciation, record the learner for a set time and, once scored, replay that
 * recording with a star rating. onViewCreated picks the qtype 1 exercises of the first entry in
 * DataSave.phonetic_words and hands them to the inner adapter, whose rows call playAudio and
 * startRecording. All rows share one MediaPlayer, one recorder and one countdown timer held on the
 * fragment, so starting a recording pauses playback and stops any other row's recording first.
 * onDestroyView releases the player and recorder and cancels the timer.
 */
package com.nordetor.mjxxyydd.columns.phonetic;

import app.common.util.text.AppUtils;
import app.media.AudioRecorder;
import app.media.HostFragment;
import app.phonetic.listener.FollowPlayCompletionListener;
import app.phonetic.listener.FollowPlayErrorListener;
import app.phonetic.listener.FollowPlayPreparedListener;
import app.phonetic.listener.FollowRecordTask;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.ExerData;
import com.nordetor.mjxxyydd.userdata.WordData;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class PhoneticFollow extends HostFragment {
    /**
     * Single player reused by every row; playAudio creates it on first use and resets it on later
     * calls.
     */
    public MediaPlayer player = null;
    /**
     * Icon of the row whose audio was last started; playAudio sets it back to its idle image and
     * clears it before starting new audio.
     */
    @Nullable
    public ImageView playingIcon;

    /**
     * The adapter holds this same list object, so the is_recording flags that startRecording sets
     * on its items are what getView draws.
     */
    public ArrayList<ExerData> exercises;
    /**
     * Row last passed to startRecording; -1 from view creation until the first record tap.
     */
    public int position;
    /**
     * Ends in a slash, so startRecording appends a file name to it directly.
     */
    public String recordDir;
    /**
     * Set back to null after each stop in this class, so the next recording takes a recorder
     * again.
     */
    public AudioRecorder recorder = null;

    /**
     * startRecording cancels the previous timer before it replaces it with a new one.
     */
    public PhoneticFollowTimer timer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "PhoneticFollow";
        return inflater.inflate(R.layout.fragment_phoneticfollow, container, false);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Each field is set back to null after release, so a later playAudio or startRecording
        // builds or takes a new object instead of using a released one.
        if(player != null) {
            if(player.isPlaying()){
                player.stop();
            }
            player.release();
            player = null;
        }
        if(recorder != null){
            recorder.release();
            recorder = null;
        }
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标","练一练");

        // 录音存储路径
        recordDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/ybrecord/");
        // 录音目录，如果不存在的话，创建
        File saveDir = new File(recordDir);
        // If the directory is missing and cannot be created, setup stops here: the list gets no
        // adapter and the continue button gets no listener.
        if(!saveDir.exists() && !saveDir.mkdirs()) {
            return;
        }

        Button bt = rootView.findViewById(R.id.continue_bt);
        ListView listView = rootView.findViewById(R.id.lvPhoneticFollow);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navController.navigate(R.id.id_phoneticexercise);
            }
        });

        // 填充数据
        ArrayList<WordData> list = DataSave.phonetic_words;
        // With no words loaded, a toast is shown and the screen navigates to the id_phoneticread
        // destination.
        if (list == null || list.size() <= 0) {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticread);
            return;
        }
        exercises = new ArrayList<>();
        // Only the first word's exercises are used, and only those whose qtype is 1; a missing or
        // empty exercise list leaves the screen with no rows.
        if(list.get(0).exercise != null && list.get(0).exercise.size()>0){
            for(int j=0;j<list.get(0).exercise.size();j++){
                if(list.get(0).exercise.get(j).qtype == 1){
                    exercises.add(list.get(0).exercise.get(j));
                }
            }
        }

        listView.setAdapter(new PhoneticAdapter(activity, exercises));
        position = -1;
    }

    /**
     * Binds each exercise to a row and handles record taps; it reaches the fragment's shared
     * player, recorder, timer and position through getOuter.
     */
    public class PhoneticAdapter extends BaseAdapter {
        public final PhoneticFollow follow = PhoneticFollow.this;
        public LayoutInflater inflater;
        public ArrayList<ExerData> exercises;

        public PhoneticAdapter(Context context, ArrayList<ExerData> exercises){
            this.exercises = exercises;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return exercises.size();
        }

        @Override
        public Object getItem(int position) {
            return exercises.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Stored in the row's tag so a recycled row skips the findViewById lookups.
         */
        public class ViewHolder {
            public TextView question;
            public TextView recordingLabel;
            public ImageView starLow;
            public ImageView starMid;
            public ImageView starHigh1;
            public ImageView starHigh2;
            public ImageView starHigh3;
            public ImageView replayIcon;
            public LinearLayout clickArea;
            public LinearLayout scoreLayout;
            public ImageView playButton;
            public ImageView recordButton;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled, so the code below sets every visibility and listener again for
            // the exercise at this position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_phonetic_follow, parent, false);
                holder = new ViewHolder();
                holder.question = convertView.findViewById(R.id.tv1);
                holder.recordingLabel = convertView.findViewById(R.id.tvRecording);
                holder.starLow = convertView.findViewById(R.id.iv_s1);
                holder.starMid = convertView.findViewById(R.id.iv_s2);
                holder.starHigh1 = convertView.findViewById(R.id.iv_s4);
                holder.starHigh2 = convertView.findViewById(R.id.iv_s5);
                holder.starHigh3 = convertView.findViewById(R.id.iv_s6);
                holder.replayIcon = convertView.findViewById(R.id.hf_iv);
                holder.clickArea = convertView.findViewById(R.id.ll2);
                holder.scoreLayout = convertView.findViewById(R.id.score_ll);
                holder.playButton = convertView.findViewById(R.id.plays_iv);
                holder.recordButton = convertView.findViewById(R.id.fayin_iv);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            ExerData ed = exercises.get(position);

            // The question text is HTML and is shown with its markup rendered.
            holder.question.setText(Html.fromHtml(ed.question));

            // A row counts as scored only when it has a recording and a non-negative score;
            // otherwise the stars, score area and replay icon are hidden.
            if(ed.useraudio != null && ed.score100 >= 0){
                    holder.starLow.setVisibility(View.GONE);
                    holder.starMid.setVisibility(View.GONE);
                    holder.starHigh1.setVisibility(View.GONE);
                    holder.starHigh2.setVisibility(View.GONE);
                    holder.starHigh3.setVisibility(View.GONE);
                    // Each band shows three star views in a different mix. For example, a score of
                    // 72 fails the first test and passes the second, showing starHigh1, starHigh2
                    // and starLow.
                    if (ed.score100 >= 80) {
                        holder.starHigh1.setVisibility(View.VISIBLE);
                        holder.starHigh2.setVisibility(View.VISIBLE);
                        holder.starHigh3.setVisibility(View.VISIBLE);
                    } else if (ed.score100 >= 60) {
                        holder.starHigh1.setVisibility(View.VISIBLE);
                        holder.starHigh2.setVisibility(View.VISIBLE);
                        holder.starLow.setVisibility(View.VISIBLE);
                    } else {
                        holder.starHigh1.setVisibility(View.VISIBLE);
                        holder.starLow.setVisibility(View.VISIBLE);
                        holder.starMid.setVisibility(View.VISIBLE);
                    }
                    holder.scoreLayout.setVisibility(View.VISIBLE);
                    holder.replayIcon.setVisibility(View.VISIBLE);
                    // Tapping the score area replays the learner's own recording, with the replay
                    // icon as the playing indicator.
                    holder.clickArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            playAudio(PhoneticFollow.this, ed.useraudio, holder.replayIcon);
                        }
                    });
            } else {
                // Unscored rows keep the space of the star views (INVISIBLE), while the score area
                // and replay icon are removed from the layout (GONE).
                holder.starLow.setVisibility(View.INVISIBLE);
                holder.starMid.setVisibility(View.INVISIBLE);
                holder.starHigh1.setVisibility(View.INVISIBLE);
                holder.starHigh2.setVisibility(View.INVISIBLE);
                holder.starHigh3.setVisibility(View.INVISIBLE);
                holder.scoreLayout.setVisibility(View.GONE);
                holder.replayIcon.setVisibility(View.GONE);
            }

            // While this row records, its record button shows the pause image and acts as the stop
            // button, and the recording label is shown.
            if(ed.is_recording){
                holder.recordButton.setImageResource(R.drawable.ic_pause_accent);
                holder.recordingLabel.setVisibility(View.VISIBLE);
            } else {
                holder.recordButton.setImageResource(R.drawable.ic_record_accent);
                holder.recordingLabel.setVisibility(View.GONE);
            }

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model audio is first looked for in the cache as bookID_media; for
                    // example, book 12 and media a.mp3 give videoCachePath + "12_a.mp3".
                    String audioFileSrc = MainApp.videoCachePath + MainApp.bookInfo.m_BookID + "_" + ed.media;
                    File file = new File(audioFileSrc);
                    // A missing or empty cache file falls back to a URL from the local proxy
                    // server, built from mediaurl with the file name appended as a query
                    // parameter.
                    if (!file.exists() || file.length() <= 0){
                        audioFileSrc = MainApp.getProxyServer().getProxyUrl(ed.mediaurl + "&filename=" + ed.media);
                    }
                    // 播放音标示范读音
                    playAudio(PhoneticFollow.this, audioFileSrc, holder.playButton);
                }
            });
            holder.recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the microphone permission is already granted, recording starts at once.
                    // Otherwise the row and icon are kept in a callback on BaseActivity and the
                    // permission is requested with code 9, which that callback checks.
                    if(activity.hasPermission(Manifest.permission.RECORD_AUDIO)){
                        startRecording(position, holder.replayIcon);
                    } else {
                        BaseActivity.permissionCallback = new RecordPermissionCallback(position, holder.replayIcon);
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 9);
                    }
                }
            });

            return convertView;
        }

        /**
         * 开始录音或停止录音
         */
        public void startRecording(int position, ImageView icon) {
            // 开始录音或停止录音的position(全局)
            getOuter().position = position;
            // The fragment's position is stored before this bounds check, so it keeps an
            // out-of-range value when the method returns early.
            if(position >= getOuter().exercises.size()) {
                return;
            }

            // 停止播放示范读音
            if(getOuter().player != null && getOuter().player.isPlaying()){
                getOuter().player.pause();
            }

            ExerData ed = getOuter().exercises.get(getOuter().position);

            // 停止当前录音
            if(ed.is_recording){
                // An IllegalStateException from stop is only logged, and the recorder is cleared
                // either way.
                if(getOuter().recorder != null) {
                    try {
                        getOuter().recorder.stop();
                    } catch (IllegalStateException e){
                        e.printStackTrace();
                    }
                    getOuter().recorder = null;
                }
            } else {  // 录音
                // 停止其他行正在进行的录音
                for (ExerData other : getOuter().exercises) {
                    // Only one row may record at a time. Each flagged row is cleared, and the
                    // shared recorder is stopped at the first one, after which it is null for the
                    // rest of the loop.
                    if (other.is_recording) {
                        other.is_recording = false;
                        if (getOuter().recorder != null) {
                            try {
                                getOuter().recorder.stop();
                            } catch (IllegalStateException e){
                                e.printStackTrace();
                            }
                            getOuter().recorder = null;
                        }
                    }
                }
                ed.is_recording = true;
                // The row is flagged before the redraw, so getView shows the pause image and
                // recording label right away.
                notifyDataSetChanged();
                // 录音文件路径
                String millis = String.valueOf(new Date().getTime());
                // The file is named by the current time in milliseconds inside recordDir, with no
                // extension.
                final String path = AppUtils.appendToString(new StringBuilder(), getOuter().recordDir, millis);
                // 录音时长(s)
                final int duration = 2 + ed.question.length()/8;
                if(getOuter().recorder == null) {
                    // When no recorder is held, the shared instance from
                    // AudioRecorder.RecorderBuilder is taken.
                    getOuter().recorder = AudioRecorder.RecorderBuilder.instance;
                }
                // prepare gets the file path and a FollowRecordTask built from this adapter, the
                // path, the exercise, the time stamp and the replay icon.
                getOuter().recorder.prepare(path, new FollowRecordTask(this, path, ed, millis, icon));
                // An earlier recording's timer must not stop this one.
                if(getOuter().timer != null) getOuter().timer.cancel();
                // Recording time in seconds is 2 plus one second per 8 characters of the raw
                // question string, markup included. A 20-character question gives 2 + 20/8 = 4 s,
                // so the timer runs 4000 ms with 1 s ticks.
                getOuter().timer = getOuter().new PhoneticFollowTimer(duration * 1000L, 1000L);
                getOuter().timer.start();
                getOuter().recorder.start(null);
            }
        }

        /**
         * Keeps the row and icon of a record tap made without permission, so that a granted result
         * starts that same recording.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback{
            public final int position;
            public final ImageView icon;

            public RecordPermissionCallback(int position, ImageView icon) {
                this.position = position;
                this.icon = icon;
            }

            @Override
            public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
                // Results for other request codes are ignored. A granted first result starts the
                // recording, and anything else, including an empty result array, shows a toast.
                if(requestCode == 9){
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startRecording(position, icon);
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }

        /**
         * Gives the adapter and its inner classes a short way to reach the enclosing fragment's
         * shared state.
         */
        final private PhoneticFollow getOuter(){
            return PhoneticFollow.this;
        }
    }

    /**
     * Plays a local path or URL on the fragment's shared player; the icon is handed to the
     * prepared and completion listeners.
     */
    public static void playAudio(PhoneticFollow obj, String audioFileSrc, ImageView icon){
        if(obj.playingIcon != null){
            // The previous indicator gets its idle image back: the replay icon (id hf_iv) uses
            // ic_playdd, and any other icon uses ic_play_accent.
            obj.playingIcon.setImageResource(obj.playingIcon.getId() == R.id.hf_iv?R.drawable.ic_playdd: R.drawable.ic_play_accent);
            obj.playingIcon = null;
        }
        if(obj.player == null) {
            obj.player = new MediaPlayer();
        } else {
            // reset stops whatever the player was doing and returns it to idle, so a new data
            // source can be set.
            obj.player.reset();
        }
        try {
            obj.player.setDataSource(audioFileSrc);
            // Preparation runs asynchronously; the prepared and completion listeners get the
            // fragment and icon, while the error listener gets only the fragment.
            obj.player.prepareAsync();
            obj.player.setOnPreparedListener(new FollowPlayPreparedListener(obj, icon));
            obj.player.setOnCompletionListener(new FollowPlayCompletionListener(obj, icon));
            obj.player.setOnErrorListener(new FollowPlayErrorListener(obj));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the end of the countdown matters; the tick callback does nothing.
     */
    public class PhoneticFollowTimer extends CountDownTimer{

        public PhoneticFollowTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // On expiry the recorder is stopped and cleared, but only while the activity is not
            // finishing, stopped is false and a recorder is held. An IllegalStateException from
            // stop is only logged.
            if(!activity.isFinishing() && !stopped && recorder != null){
                try {
                    recorder.stop();
                } catch (IllegalStateException e){
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

}
