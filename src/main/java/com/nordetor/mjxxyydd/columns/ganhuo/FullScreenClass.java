/*
 * Plays one lesson's audio or video full screen. Playback starts from a position passed in the
 * launching intent, and the activity hands back the position it reached as its result code when
 * the user leaves. Lesson type 0 plays through a plain MediaPlayer and shows slide images that
 * change at the times in the slide list; any other type plays in the custom video view. Both
 * players' prepared callbacks call seekAndPlay with the start time. ProgressRunnable polls the
 * main looper every 27 ms to refresh the labels and seek bar and, for audio, to turn slides. The
 * play button's tag carries the shared state: -1 stopped, 0 playing, 1 paused.
 */
package com.nordetor.mjxxyydd.columns.ganhuo;

import app.exercise.dialog.FullScreenBitmapTarget;
import app.media.BitmapLoader;
import app.media.HttpRequestTask;

import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.SlideData;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;
import com.nordetor.mjxxyydd.utilitis.CustomVideoView;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxxyydd.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FullScreenClass extends BaseActivity {
    /**
     * Captured when the activity is constructed; its StudyingIndex selects the lesson whose type
     * onCreate reads.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.bookInfo.m_CurrentUnit;

    public ImageView playButton;
    public TextView progressText;
    public TextView endText;
    public SeekBar seekBar;
    public TextView startText;
    public CustomVideoView videoView;
    public ImageView slideImage;
    public ProgressBar loadingBar;

    public String lessonDir;
    public String currentPhotoPath;

    public int lessonType;
    public String mediaUrl;
    public MediaPlayer audioPlayer; // Audio
    /**
     * Set by the completion listeners and cleared whenever playback is started again; while it is
     * true the poller stops moving the labels.
     */
    public boolean completed; // 是否播放完毕了
    public ArrayList<SlideData> slides;
    /**
     * Filled in by whichever prepared callback runs, then used as the seek bar maximum and the end
     * label.
     */
    public int duration; // 总播放时间长度ms
    public int startTime; // 开始播放时间ms
    public int slideIndex; // 即将显示放映片片序号
    public int nextSlideTime; // 下一页切换时间
    /**
     * Holds -1 when nothing is saved; onResume only seeks when the value is above 0, so a pause at
     * exactly 0 ms is not restored.
     */
    public int pausedPosition; // 如果播放时被停止了，记住当时播放到了那个点好开始播放

    public Handler handler; // 定时刷新播放进度
    /**
     * While true, the poller leaves the seek bar alone so a drag is not overwritten by the playing
     * position.
     */
    public boolean userSeeking; // user是否想 Seeking
    public ProgressRunnable progressTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreenclass);

        playButton = findViewById(R.id.ivPalyAudio);
        progressText = findViewById(R.id.tvProgress);
        endText = findViewById(R.id.tvEnd);
        seekBar = findViewById(R.id.sbVideo);
        startText = findViewById(R.id.tvStart);
        videoView = findViewById(R.id.vvVideo);
        slideImage = findViewById(R.id.ivSlide);
        loadingBar = findViewById(R.id.pbLoading);
        TextView fullScreen = findViewById(R.id.tvFullScreen);

        // The loading bar stays hidden until a video load begins further down.
        videoView.setLoadingVisibility(loadingBar, View.GONE);
        // Slide photo names are appended straight to this path, so it keeps its trailing slash.
        // For example, filesPath "/data/f" and book 12 give "/data/f/book12/lesson/", as classMain.
        lessonDir = String.format(Locale.CHINESE,"%s/book%s/lesson/",
                MainApp.filesPath, MainApp.bookInfo.m_BookID);

        // Extras are "url" for the media path, "slidlist" for a serialized slide list and
        // "currenttime" for the start in ms, which defaults to 0; without "url" mediaUrl stays
        // null and the empty check below closes the screen.
        Intent intent = getIntent(); // 取得Intent对象
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("url"))
                mediaUrl = bundle.getString("url");
                if (bundle.containsKey("slidlist"))
                slides = (ArrayList<SlideData>) bundle.getSerializable("slidlist");
                startTime = bundle.getInt("currenttime", 0);
            }
        }

        // The lesson maps are built by classList from the server reply, and "LessonType" is stored
        // there as an Integer.
        HashMap<String, Object> lesson = currentUnit.m_classlist.get(currentUnit.StudyingIndex);
        lessonType = (int) lesson.get("LessonType"); // =0 audio, >0 video
        if (TextUtils.isEmpty(mediaUrl)) { // 没有媒体文件，不应该被展开屏幕
            Toast.makeText(this, "没有媒体文件。", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 设定全局默认值
        slideIndex = 0;
        nextSlideTime = 0;
        pausedPosition = -1;
        playButton.setTag(-1); // 默认是停止状态

        // 媒体初始化
        if (lessonType == 0) {
            slideImage.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }
        else {
            slideImage.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        }

        // 初始化视频播放
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isFinishing()) return;

                completed = true;
                // 已经播放完毕，强制把播放器时间显示到满
                updateTimeLabels(FullScreenClass.this, duration, duration);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 播放出错时删除该视频文件
                File audioFile = new File(videoView.videoPath);
                if (audioFile.isFile() && audioFile.exists()) {
                    audioFile.delete();
                }
                mp.reset();
                return false;
            }
        });
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only video lessons respond here; audio lessons get their duration and start seek
                // from the audio player's own prepared listener.
                if (lessonType > 0) { //视频
                    duration = videoView.duration; // Video
                    seekAndPlay(FullScreenClass.this, startTime);

                    videoView.setLoadingVisibility(loadingBar, View.GONE);
                }
            }
        });

        if (lessonType == 0) {
            // The audio player exists only for type 0, so it stays null for video lessons, and
            // every audio call in this class is guarded by a lessonType check first.
            audioPlayer = new MediaPlayer();
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    completed = true;
                }
            });
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // With MediaPlayer, returning false from onError makes the completion listener
                    // run next, which sets completed and stops the audio updates.
                    mp.reset();
                    return false;
                }
            });
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    duration = mp.getDuration(); // Audio
                    seekAndPlay(FullScreenClass.this, startTime);
                }
            });
        }

        // 播放进度显示
        handler = new Handler(Looper.getMainLooper());
        userSeeking = false;
        // 开始播放
        if (lessonType == 0) {
            videoView.setVisibility(View.GONE);
            slideImage.setVisibility(View.VISIBLE);

            try {
                audioPlayer.setDataSource(mediaUrl);
                // prepare() blocks until the player is ready; if it throws IOException the screen
                // shows a toast and closes before start() is reached.
                audioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "媒体文件无法播放。", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            audioPlayer.start();
        }
        else {
            videoView.setLoadingVisibility(loadingBar, View.VISIBLE);

            // The video view is pointed at the same URL; its prepared listener later seeks to
            // startTime and hides the loading bar.
            videoView.setVideoPath(mediaUrl);
            videoView.requestFocus();
            videoView.start();
        }

        // The button is switched to the playing state as soon as playback is requested, before
        // either player reports that it is ready.
        playButton.setImageResource(R.drawable.ic_pause_accent);
        playButton.setTag(0);

        // 启动显示进度
        if (progressTask == null) {
            progressTask = new ProgressRunnable();
            handler.postDelayed(progressTask, 0);
        }
        // 播放按钮处理
        playButton.setOnClickListener(new PlayClickListener());
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());

        // 全屏按钮
        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击时暂停，并返回当前播放的时间
                int pause =  -1;
                if (lessonType == 0) {
                    audioPlayer.pause(); // Audio
                    pause = audioPlayer.getCurrentPosition();
                }
                else {
                    videoView.pause(); // Video
                    pause = videoView.getCurrentPosition();
                }
                setResult(pause, null);
                finish();
            }
        });
    }

    // Back leaves as the exit button does, returning the position instead of RESULT_CANCELED (0).
    @Override
    public void onBackPressed() {
        findViewById(R.id.tvFullScreen).performClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 停止进度定时器
        if (handler != null && progressTask != null) {
            handler.removeCallbacks(progressTask);
            progressTask = null;
        }
        // 释放音频播放器
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only video is paused here, saving its position first; an audio lesson's player is left
        // running until onDestroy.
        if (lessonType > 0) { // 视频暂停并记住当前位置
            pausedPosition = videoView.getCurrentPosition();
            playButton.setImageResource(R.drawable.ic_play_accent);
            playButton.setTag(1);
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (lessonType > 0) {  //视频应恢复从原来暂停的地方开始播放
            // This moves the video back to the saved point and shows the pause icon; the view is
            // not started again in this method.
            if (pausedPosition > 0) {
                playButton.setImageResource(R.drawable.ic_pause_accent);
                playButton.setTag(0);
                videoView.seekTo(pausedPosition);
            }
        }
    }

    /**
     * Shared by both prepared listeners. For audio it seeks, starts, clears completed and
     * re-derives the slide state from the new position. For video it only seeks, and it does
     * nothing while the view has no player or is still preparing.
     */
    public static void seekAndPlay(FullScreenClass screen, int position) {
        // 拖拽放开，或者从头开始播放
        if (screen.lessonType == 0) { // Audio
            screen.playButton.setImageResource(R.drawable.ic_pause_accent);
            screen.playButton.setTag(0);
            screen.audioPlayer.seekTo(position);
            screen.audioPlayer.start();
            screen.completed = false;
            // 更新显示翻页片图即翻页时间
            if (screen.slides != null) {
                // After the loop, lastChange is the last slide whose time is at or before
                // position, and slideIndex/nextSlideTime point at the first later slide. With
                // times 0, 5000 and 12000 and position 7000, the slide at 5000 is shown,
                // slideIndex becomes 2 and nextSlideTime becomes 12000. If position is past every
                // slide, slideIndex and nextSlideTime point at the last slide.
                SlideData lastChange = null;
                for (int i = 0; i < screen.slides.size(); i++) {
                    SlideData slide = screen.slides.get(i);
                    if (slide.slidetime > position) {
                        screen.slideIndex = i;
                        screen.nextSlideTime = slide.slidetime;
                        break;
                    }
                    lastChange = slide;
                    screen.slideIndex = i;
                    screen.nextSlideTime = slide.slidetime;
                }
                if (lastChange != null) {
                    // The image is reloaded only when the slide's photo path differs from the one
                    // on screen. A missing local file is downloaded from photourl to that path on
                    // the shared pool, and FullScreenBitmapTarget receives the result.
                    if (screen.currentPhotoPath == null || !screen.currentPhotoPath.equals(screen.lessonDir + lastChange.photo)) {
                        screen.currentPhotoPath = screen.lessonDir + lastChange.photo;
                        File imageFile = new File(screen.currentPhotoPath);
                        if (imageFile.exists()) {
                            screen.slideImage.setImageURI(Uri.fromFile(imageFile));
                        }
                        else {
                            BitmapLoader loader = new BitmapLoader(new FullScreenBitmapTarget(screen), true);
                            loader.executeOnExecutor(HttpRequestTask.cachedPool, lastChange.photourl, screen.currentPhotoPath);
                        }
                    }
                }
            }
        }
        else { // Video
            if (screen.videoView.mediaPlayer != null && !screen.videoView.preparing) {
                screen.playButton.setImageResource(R.drawable.ic_pause_accent);
                screen.playButton.setTag(0);
                screen.videoView.seekTo(position);
                screen.completed = false;
            }
        }
    }

    /**
     * Formats times as minutes, two-digit seconds and one tenths digit. For example, 125432 ms
     * gives seconds 125, minutes 2 and tenths (125432 / 100) % 10 = 4, which prints "2:05.4". The
     * bar maximum is reset on every call, so it follows whichever duration was stored last.
     */
    public static void updateTimeLabels(FullScreenClass screen, int totalTime, int currentTime) {
        screen.startText.setText("0:00.0");
        screen.seekBar.setMax(totalTime);
        int seconds = totalTime / 1000;
        int minutes = seconds / 60;
        int ms = (totalTime / 100) % 10;
        String work = String.format(Locale.CHINESE,"%d:%02d.%01d", minutes, seconds - (minutes * 60), ms);
        screen.endText.setText(work);
        // 设置进度条位置
        screen.seekBar.setProgress(currentTime);
        // 播放进程时间显示
        seconds = currentTime / 1000;
        minutes = seconds / 60;
        ms = (currentTime / 100) % 10;
        work = String.format(Locale.CHINESE,"%d:%02d.%01d", minutes, seconds - (minutes * 60), ms);
        screen.progressText.setText(work);
    }

    /**
     * Toggles between tag 0 (playing) and tag 1 (paused) and drives the player that matches the
     * lesson type; a tag of -1 leaves the click with no effect.
     */
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int state = (int)v.getTag();
            if (state == 0) { // playing, click to pause
                playButton.setImageResource(R.drawable.ic_play_accent);
                playButton.setTag(1);
                // playing then pause
                if (lessonType == 0) {
                    audioPlayer.pause(); // Audio
                } else {
                    videoView.pause(); // Video
                }
            } else if (state == 1) { // paused, click to play
                playButton.setImageResource(R.drawable.ic_pause_accent);
                playButton.setTag(0);
                completed = false;
                // paused then playing
                if (lessonType == 0) {
                    audioPlayer.start(); // Audio
                } else {
                    videoView.start(); // Video
                }
            }
        }
    }

    /**
     * Handles the seek bar for both players. For video, each callback returns early while the view
     * has no player or is still preparing.
     */
    public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // 进度改变时更新时间显示
            if (lessonType == 0) { // Audio
            } else {
                if (videoView.mediaPlayer == null) return;
                if (videoView.preparing) return;
            }
            updateTimeLabels(FullScreenClass.this, duration, progress);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // seekBar开始拖放了
            if (lessonType == 0) { // Audio
            } else {
                if (videoView.mediaPlayer == null) return;
                if (videoView.preparing) return;
            }
            // Because the video guards return before this line, a drag that starts before the
            // video is ready never sets the flag, and the release is then ignored.
            userSeeking = true;
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 没有开始拖动就直接返回。
            if (!userSeeking) return;

            int position = seekBar.getProgress();
            // 拖拽放开或者从头开始播放
            if (lessonType == 0) { // Audio
                // The audio release repeats seekAndPlay's audio steps, except that the downloaded
                // slide bitmap is set straight on the image view.
                userSeeking = false; // 【停止拖动seek】，恢复标志位
                playButton.setImageResource(R.drawable.ic_pause_accent);
                playButton.setTag(0);
                audioPlayer.seekTo(position);
                audioPlayer.start();
                completed = false;
                // 更新显示翻页片图即翻页时间
                if (slides != null) {
                    SlideData lastChange = null;
                    for (int i = 0; i < slides.size(); i++) {
                        SlideData slide = slides.get(i);
                        if (slide.slidetime > position) {
                            slideIndex = i;
                            nextSlideTime = slide.slidetime;
                            break;
                        }
                        lastChange = slide;
                        slideIndex = i;
                        nextSlideTime = slide.slidetime;
                    }
                    if (lastChange != null) {
                        if (currentPhotoPath == null || !currentPhotoPath.equals(lessonDir + lastChange.photo)) {
                            currentPhotoPath = lessonDir + lastChange.photo;
                            File imageFile = new File(currentPhotoPath);
                            if (imageFile.exists()) {
                                slideImage.setImageURI(Uri.fromFile(imageFile));
                            }
                            else {
                                BitmapLoader loader = new BitmapLoader(new BitmapLoader.BitmapCallback() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        slideImage.setImageBitmap(bitmap);
                                    }
                                }, true);
                                loader.executeOnExecutor(HttpRequestTask.cachedPool, lastChange.photourl, currentPhotoPath);
                            }
                        }
                    }
                }
            }
            else { // Video
                if (videoView.mediaPlayer == null) return;
                if (videoView.preparing) return;
                userSeeking = false; // 【停止拖动seek】，恢复标志位
                playButton.setImageResource(R.drawable.ic_pause_accent);
                playButton.setTag(0);
                videoView.seekTo(position);
                completed = false;
            }
        }
    }

    public class ProgressRunnable implements Runnable {
        @Override
        public void run() {
            // 播放进行中，定时更新进度
            int seconds;
            if (lessonType == 0) { // Audio
                // Nothing is updated after completion or during a drag, so the labels stay where
                // the completion handler or the drag left them.
                if (!completed && !userSeeking) {
                    seconds = audioPlayer.getCurrentPosition();
                    // nextSlideTime starts at 0, so the first tick past 0 ms shows slide 0. A
                    // slide reply with no entries shows none.
                    if (seconds > nextSlideTime) {
                        if (slides != null && slideIndex < slides.size()) {
                            SlideData slide = slides.get(slideIndex);
                            // 检查是否需要翻页，要翻就贴上图片
                            if (currentPhotoPath == null || !currentPhotoPath.equals(lessonDir + slide.photo)) {
                                currentPhotoPath = lessonDir + slide.photo;
                                File imageFile = new File(currentPhotoPath);
                                if (imageFile.exists()) {
                                    slideImage.setImageURI(Uri.fromFile(imageFile));
                                }
                                else {
                                    BitmapLoader loader = new BitmapLoader(new BitmapLoader.BitmapCallback() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap) {
                                            slideImage.setImageBitmap(bitmap);
                                        }
                                    }, true);
                                    loader.executeOnExecutor(HttpRequestTask.cachedPool, slide.photourl, currentPhotoPath);
                                }
                                // 取出下一个切换时间
                                if (slideIndex + 1 < slides.size()) {
                                    slideIndex++;
                                    SlideData nextSlide = slides.get(slideIndex);
                                    nextSlideTime = nextSlide.slidetime;
                                }
                            }
                        }
                    }
                    updateTimeLabels(FullScreenClass.this, duration, seconds);
                }
            }
            else { // Video
                // The video position is read only while the view is not stopped, not finished, not
                // preparing and not being dragged.
                if (!videoView.isStopped && !completed) {
                    if (!videoView.preparing && !userSeeking) {
                        seconds = videoView.getCurrentPosition();
                        updateTimeLabels(FullScreenClass.this, duration, seconds);
                    }
                }
            }
            // 27毫秒后再次更新进度
            handler.postDelayed(this, 27);
        }
    }
}
