/*
 * Shows one picture-book word, the one at DataSave.hb_select_wordposition in the shared word list,
 * with its English text, Chinese meaning, phonetic and picture, and presses the audio button once
 * the view is laid out. A press either spells the word or plays its recording directly. Spelling
 * joins per-letter clips cut from Letter.data into a temp file while HighlightTimer enlarges one
 * character per tick, then plays the recording through AudioCallback. Previous lowers the shared
 * index and reopens this same destination, next opens the reading screen, and onDestroyView
 * releases the player and cancels the timer.
 */
package com.nordetor.mjxxyydd.columns.huiben;

import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.media.PassMovieRes;
import app.ui.dialog.PlayRecordTask;
import app.ui.dialog.SoundSettingsDialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.HBWord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class hbWordMain extends HostFragment {

    /**
     * This is the same list object as DataSave.hb_wordlist, so it is read through the shared
     * index; onViewCreated resets an out-of-range index to 0 before use.
     */
    public final ArrayList<HBWord> wordList=DataSave.hb_wordlist;
    public HBWord currentWord;
    public MediaPlayer player;
    public HighlightTimer highlightTimer;
    /**
     * Holds the whole contents of Letter.data, or null when the file is missing, empty or
     * unreadable; null turns off spelling and makes every press play the recording directly.
     */
    public byte[]letterData;
    /**
     * playerReady is false only while a spelling sequence runs and blocks further presses until
     * its callback sets it back; the two flags come from shared preferences and default to true.
     */
    public boolean playerReady,wordAnimateEnabled,letterSoundEnabled;
    /**
     * Set only during spelling; the completion listener calls it when it is non-null, and onFinish
     * clears it first so the recording's own completion does not start it again.
     */
    public AudioCallback audioCallback;

    public interface AudioCallback {
        void onFinish();
    }
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // At index 0 the press is ignored (the button is also hidden then); otherwise the
            // lowered index is picked up by reopening this same destination, which rebuilds the
            // view.
            if (v == prevButton){
                if(DataSave.hb_select_wordposition<=0) return;
                activity.stopPlaying();
                DataSave.hb_select_wordposition--;
                activity.navController.navigate(R.id.id_huibenwordmain);
            }else if(v== nextButton){
                activity.stopPlaying();
                activity.navController.navigate(R.id.id_huibenwordread);
            }
        }
    }
    public class AudioClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // No playback once onDestroyView has released the player, or while a spelling sequence
            // is still running.
            if(player==null)return;
            if(!playerReady)return;
            // Stops any current playback and shows the idle icon level 1 before starting again.
            if(player.isPlaying()){
                player.stop();
                audioIcon.setImageLevel(1);
            }
            rotateWordImage(hbWordMain.this);
            // Spelling needs the preference on, loaded letter data and a word of two or more
            // characters; a one-letter word goes straight to its recording.
            if(letterSoundEnabled&&letterData!=null&&wordEnView.getText().toString().length()>1) {//play letter sound
                // Picks the slower clip set only for the ivAudio1 view; the automatic press passes
                // ivAudio0, so it uses index 1.
                final int index = v.getId() == R.id.ivAudio1 ? 0 : 1;
                playerReady=false;
                final String word = wordEnView.getText().toString();
                // One highlight tick per character plus 100 ms; for "cat" with index 1 this gives
                // 700*3+100 = 2200 ms, with index 0 it gives 1100*3+100 = 3400 ms. Spaces and
                // hyphens count here even though they get no clip.
                int timerInterval=index==0?1100:700,timerTotal=timerInterval*word.length()+100;
                audioCallback=new AudioCallback() {
                    @Override
                    public void onFinish() {
                        audioCallback=null;
                        playerReady=true;
                        if(player!=null){
                            try {
                                player.reset();
                                String audioFullPath=MainApp.videoCachePath+MainApp.bookInfo.m_BookID+"_"+currentWord.audio;
                                File audioFile=new File(audioFullPath);
                                // Falls back to the proxy URL when the cached recording is missing
                                // or zero length; the same lookup appears in the direct branch
                                // below.
                                if(!audioFile.exists()||audioFile.length()<=0)
                                    audioFullPath= MainApp.getProxyServer().getProxyUrl(currentWord.audiourl+"&filename="+currentWord.audio);
                                player.setDataSource(audioFullPath);
                                player.prepare();
                                player.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                highlightTimer=new HighlightTimer(timerTotal,timerInterval);
                //play letter sound instead audio
                String pureWord=word.replaceAll("[^a-zA-Z]","").toUpperCase();
                // Fixed capacity of 320000 bytes; start counts how many are filled, and only that
                // many are written out.
                byte[]totalData=new byte[320000];
                char[]chars=pureWord.toCharArray();
                int start=0;
                // The timer starts before the clips are joined and written, so highlighting runs
                // alongside the file preparation.
                highlightTimer.start();
                for(int i=0;i<chars.length;i++) {
                    char chLetter = chars[i];
                    // letterOffsets holds sets of 26 boundaries; the set is index*2, plus 1 for
                    // the last letter, and a clip spans entry s*26+k to the next entry. With index
                    // 1 and final 'T' that is entries 97 to 98.
                    int finalIndex=index*2;
                    if(i==chars.length-1)
                        finalIndex++;//the last letter uses its own sound set
                    int frameStart=PassMovieRes.letterOffsets[finalIndex*26+chLetter-'A'];
                    int frameEnd=PassMovieRes.letterOffsets[finalIndex*26+chLetter-'A'+1];
                    System.arraycopy(letterData,frameStart,totalData,start,frameEnd-frameStart);
                    start+=(frameEnd-frameStart);
                }
                try {
                    // The same temp file is overwritten on every press and is marked for deletion
                    // when the process exits.
                    File tempFile = new File(MainApp.filesPath+"/TempLetter");
                    tempFile.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    fos.write(totalData,0,start);
                    fos.close();
                    // Posted to the current thread's looper, so playback begins after this click
                    // handler returns; the callback is passed along with the file.
                    new Handler().post(new PlayRecordTask(hbWordMain.this,tempFile,audioCallback));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A write failure runs the callback at once, so playerReady is restored and
                    // the recording still plays while the highlight timer keeps running.
                    audioCallback.onFinish();
                }
            }else {//play audio
                // Clears any leftover callback so completion of this recording does not trigger a
                // second playback.
                audioCallback=null;
                playerReady=true;
                if (player != null) {
                    try {
                        player.reset();
                        String audioFullPath=MainApp.videoCachePath+MainApp.bookInfo.m_BookID+"_"+currentWord.audio;
                        File audioFile=new File(audioFullPath);
                        if(!audioFile.exists()||audioFile.length()<=0)
                            audioFullPath= MainApp.getProxyServer().getProxyUrl(currentWord.audiourl+"&filename="+currentWord.audio);
                        player.setDataSource(audioFullPath);
                        player.prepare();
                        player.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {activity.stopPlaying();
            SoundSettingsDialog settingsDialog=new SoundSettingsDialog(activity,letterSoundEnabled,wordAnimateEnabled);
            Dialog dialog=settingsDialog.dialog;
            if(dialog!=null&&dialog.getWindow()!=null){
                settingsDialog.dialog.getWindow().setContentView(settingsDialog.view);
                // The dialog width is 0.88 of MainApp.screenWidth.
                settingsDialog.dialog.getWindow().setLayout((int)(MainApp.screenWidth*0.88),ViewGroup.LayoutParams.WRAP_CONTENT);
                // The dialog cannot be dismissed with back or an outside touch.
                settingsDialog.dialog.setCancelable(false);
                settingsDialog.dialog.show();
            }
        }
    }

    public TextView wordEnView;
    public ImageView audioIcon,wordImage;
    public Button prevButton,nextButton;

    /**
     * Highlights the letters of the word one by one
     */
    public class HighlightTimer extends CountDownTimer {
        /**
         * Counts ticks; each tick highlights the character at this index, and once it passes the
         * text length nothing is highlighted.
         */
        public int highlightIndex=0;
        public HighlightTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Reading the text back as a plain String drops the previous tick's spans, so only one
            // character is ever highlighted.
            String originalText = wordEnView.getText().toString();
            Spannable spannableText = new SpannableString(originalText);
            for (int i = 0; i < originalText.length(); i++) {
                if (i == highlightIndex) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GREEN);
                    spannableText.setSpan(colorSpan, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
                    spannableText.setSpan(sizeSpan, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            wordEnView.setText(spannableText);
            highlightIndex++;
        }

        @Override
        public void onFinish() {
            // When the host's stopped flag is set the text is left as it is; otherwise it is reset
            // to plain text without spans.
            if(stopped)return;
            String originalText = wordEnView.getText().toString();
            wordEnView.setText(originalText);
        }
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath="HBWordMain";
        return inflater.inflate(R.layout.fragment_hbwordmain, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles( DataSave.hb_select_bookname,"绘本单词");
        String wordImageSavePath=MainApp.filesPath+"/book"+MainApp.bookInfo.m_BookID+"/img/";
        File wordImageSaveDir=new File(wordImageSavePath);
        if(!wordImageSaveDir.exists()){
            // If the image folder cannot be created, setup ends here, leaving the views unbound
            // and no player created.
            if(!wordImageSaveDir.mkdirs())return;
        }
        // Any out-of-range saved index falls back to the first word.
        if(DataSave.hb_select_wordposition>=wordList.size()||DataSave.hb_select_wordposition<0)
            DataSave.hb_select_wordposition=0;
        playerReady=true;
        SharedPreferences sharedPreferences=activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        letterSoundEnabled=sharedPreferences.getBoolean("HBLetterSound",true);
        wordAnimateEnabled=sharedPreferences.getBoolean("HBWordAnimate",true);

        player = new MediaPlayer();
        // Icon level 0 is shown once a source is prepared, and completion switches it back to 1.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {audioIcon.setImageLevel(0);}});
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After the host's stopped flag is set, completions change nothing; otherwise a
                // pending spelling callback runs here.
                if(stopped)return;
                if(mp!=null&&rootView!=null)
                    audioIcon.setImageLevel(1);
                if(audioCallback!=null){
                    audioCallback.onFinish();
                }
            }
        });
        TextView txtTitle = rootView.findViewById(R.id.tvTitle);
        wordEnView= rootView.findViewById(R.id.tvWorden);
        TextView wordCnView= rootView.findViewById(R.id.tvWordcn);
        TextView wordPhoneticView= rootView.findViewById(R.id.tvPhonetic);
        // Only ivAudio0 is looked up and wired, so presses from this fragment always take the
        // index 1 clip set.
        audioIcon= rootView.findViewById(R.id.ivAudio0);//default icon,one audio icon
        wordImage= rootView.findViewById(R.id.ivWord);
        prevButton= rootView.findViewById(R.id.btPre);
        nextButton= rootView.findViewById(R.id.btNxt);
        currentWord=wordList.get(DataSave.hb_select_wordposition);
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        AudioClickListener audioClickListener=new AudioClickListener();
        NavClickListener navClickListener= new NavClickListener();
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                activity.stopPlaying();
                activity.navController.navigate(R.id.id_huibenwordlist);
            }});
        int totalCount=wordList.size();
        // Shows a 1-based position, for example index 2 of 10 words reads 第3/10个.
        txtTitle.setText(String.format(Locale.CHINESE,"趣背单词（第%d/%d个）",DataSave.hb_select_wordposition+1,totalCount));
        if(DataSave.hb_select_wordposition==0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        nextButton.setText("继续");
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        wordEnView.setText(currentWord.worden);
        // Meanings separated by '|' are turned into HTML line breaks so each shows on its own
        // line.
        wordCnView.setText(Html.fromHtml(currentWord.wordzh.replace("|","<br>")));
        wordPhoneticView.setText(currentWord.phonetic);
        // The audio button is enabled and wired only when the word has an audio file name.
        if(!TextUtils.isEmpty(currentWord.audio)){
            audioIcon.setImageLevel(1);
            audioIcon.setOnClickListener(audioClickListener);
            audioIcon.setEnabled(true);
        }else{
            audioIcon.setImageLevel(0);
            audioIcon.setEnabled(false);
        }
        LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) wordImage.getLayoutParams();
        // Height is (screenWidth-40)*0.56. For example, a screenWidth of 1040 gives 560.
        layoutParams.height= (int) ((MainApp.screenWidth-40)*0.56);
        wordImage.setLayoutParams(layoutParams);

        String wordImageSaveFullPath=wordImageSavePath+currentWord.photo;
        File wordImageSaveFile=new File(wordImageSaveFullPath);
        // Uses the saved picture when it exists and is non-empty; otherwise BitmapLoader fetches
        // it from photourl on the shared pool with the save path.
        if(wordImageSaveFile.exists()&&wordImageSaveFile.length()>0){
            Bitmap bitmap= BitmapFactory.decodeFile(wordImageSaveFullPath);
            wordImage.setImageBitmap(bitmap);
        }else{
            new BitmapLoader(new BitmapLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    wordImage.setImageBitmap(bitmap);
                }
            },true).executeOnExecutor(HttpRequestTask.cachedPool,currentWord.photourl,wordImageSaveFullPath);
        }
        try {
            String letterFullPath=MainApp.filesPath+"/Letter.data";
            File dataFile=new File(letterFullPath);
            if(dataFile.exists()){
                FileInputStream fileInputStream=new FileInputStream(dataFile);
                try {
                    // A zero-size file counts as no data; otherwise the whole file is read with
                    // one read call into a buffer sized by available().
                    if(fileInputStream.getChannel().size()==0)
                        letterData=null;
                    else {
                        byte buf[] = new byte[fileInputStream.available()];
                        int length = fileInputStream.read(buf);
                        // A read returning 0 or -1 also leaves letterData null.
                        letterData = length>0?buf:null;
                    }
                } finally {
                    fileInputStream.close();
                }
            }else
                letterData=null;
        } catch (IOException e) {
            e.printStackTrace();
            letterData=null;
        }
        nextButton.setText("继续");
        prevButton.setText("上一个");
        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateWordImage(hbWordMain.this);
            }});
        // Posting the press waits until the view is laid out, so the word is heard as soon as the
        // page opens, but only when it has audio.
        if(audioIcon.isEnabled()){
            audioIcon.post(new Runnable() {
                @Override
                public void run() {
                    audioClickListener.onClick(audioIcon);
                }});
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting the player to null makes the click listener and spelling callback skip playback
        // after the view is gone.
        if(player!=null){
            if(player.isPlaying())
                player.stop();
            player.release();
            player =null;
        }
        // Cancelling stops further ticks from touching the destroyed text view.
        if(highlightTimer!=null)highlightTimer.cancel();
    }

    /**
     * When animation is enabled, spins the picture one full turn around its vertical axis over
     * 2000 ms; the large camera distance keeps the turn from looking stretched.
     */
    public static void rotateWordImage(hbWordMain wordMain) {
        if(wordMain.wordAnimateEnabled){
            wordMain.wordImage.setCameraDistance(60000*1f);
            ObjectAnimator animator = ObjectAnimator.ofFloat(wordMain.wordImage, "rotationY", 0f, 360f);
            animator.setDuration(2000);
            animator.start();
        }
    }
}
