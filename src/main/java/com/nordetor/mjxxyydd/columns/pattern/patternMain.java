/*
 * Shows one sentence pattern from the current unit, chosen by StudyingIndex, with its text,
 * picture, notes and reference audio, and lets the learner record it, hear the recording back and
 * get a score. onViewCreated resolves local file paths under the book's pattern directory, starts
 * downloads for missing audio, photo and media, and wires the listeners. A single MediaPlayer
 * serves both reference playback and recording playback, and recordState acts as the lock between
 * them: recording and playback start only from state 0, and completion or errors return it to 0.
 * After a recording, scoring and playback run side by side, and scoreReceived and resultPending
 * decide which of them restores the record prompt.
 */
package com.nordetor.mjxxyydd.columns.pattern;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.AudioRecorder;
import app.media.BitmapLoader;
import app.media.DownloadTask;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.media.ScoreRequest;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.PatternData;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class patternMain extends HostFragment
{
	/**
	 * Read once when the fragment is constructed, so this screen keeps using the unit that was
	 * current at that moment.
	 */
	public final BookInfo.UnitInfo unitInfo=MainApp.bookInfo.m_CurrentUnit;
	public PatternData patternData;
	public String mediaDir;

	public ImageView audioImage; //发音
	public ImageView wordImage;
	public TextView scoreText;
	public TextView commentText;

	public ImageView recordImage;
	public ImageView playRecordImage;
	public TextView recordText;

	public AudioRecorder audioRecorder;

	public MediaPlayer mediaPlayer;
	public RecordCountdown countdownTimer;
	/**
	 * Both click listeners return early unless this is 0, so a recording cannot start while audio
	 * plays, and playback cannot start while a recording is in progress.
	 */
	public int recordState =0; //0:准备 1:正在录音 2:录音结束、等待评测结果 3:正在播放录音
	/**
	 * Decides which play icon to restore when playback stops, completes or fails; it is set only
	 * after a successful prepare.
	 */
	public int lastClickedId; //上一次点击的发音id
	public int recordSeconds;
	/**
	 * Set by ScoreHandler and read by the completion listener; together with resultPending,
	 * whichever of score arrival or playback end happens second restores the record prompt.
	 */
	public boolean scoreReceived;
	/**
	 * Set when playback of the recording ends or fails; both flags are cleared in onRecordFinished
	 * before each new score request.
	 */
	public boolean resultPending;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		currentPath="PatternMain";
		return inflater.inflate(R.layout.fragment_patternmain, container, false);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The fields are nulled after release so that late callbacks see null: PlayClickListener
		// returns on a null player, and onTick returns on a null recorder.
		if(mediaPlayer!=null)// mediaPlayer Free
		{
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer=null;
		}
		if(audioRecorder!=null)
		{
			audioRecorder.release();
			audioRecorder =null;
		}
		if(countdownTimer !=null)
		{
			countdownTimer.cancel();
			countdownTimer =null;
		}
	}
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Assumes StudyingIndex is within m_patternlist; an out-of-range index throws here before
		// any view is set up.
		patternData=unitInfo.m_patternlist.get(unitInfo.StudyingIndex);
		activity.setTitles(unitInfo.unitname,patternData.pattern);

		SharedPreferences.Editor editor = AppUtils.editPrefs(activity, "YSMJFiles", 0);
		// The key is "ItemStudied" followed by activity.requestState, so each request state keeps
		// only its most recent studied pattern.
		editor.putString(AppUtils.newBuilder("ItemStudied").append(activity.requestState).toString(), AppUtils.newBuilder("您学习了句型 ").append(patternData.pattern).toString());
		editor.apply();

		// Later file paths are appended straight onto mediaDir, so it has to end with the
		// "/pattern/" separator.
		mediaDir=AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/pattern/");
		File dir=new File(mediaDir);
		if(!dir.exists())
		{
			// If the directory cannot be created, the method returns before any text, listener or
			// download is set up, and the screen stays blank.
			if(!dir.mkdirs())
				return;
		}

		// 初始化 view
		final TextView wordEnText=rootView.findViewById(R.id.tvWorden);
		final TextView wordCnText=rootView.findViewById(R.id.tvWordcn);
		audioImage=rootView.findViewById(R.id.ivAudio0);
		wordImage=rootView.findViewById(R.id.ivWord);

		final TextView notesText=rootView.findViewById(R.id.tvnotes);
		scoreText =rootView.findViewById(R.id.tvScore);
		commentText =rootView.findViewById(R.id.tvComment);
		final RelativeLayout recordLayout=rootView.findViewById(R.id.rlRecord);
		recordImage=rootView.findViewById(R.id.ivRecord);
		recordText =rootView.findViewById(R.id.tvRecordText);
		final RelativeLayout playRecordLayout =rootView.findViewById(R.id.rlPlayRecord);
		playRecordImage=rootView.findViewById(R.id.ivPlayrecord);
		final Button preButton=rootView.findViewById(R.id.btPre);
		final Button nextButton=rootView.findViewById(R.id.btNxt);

		// Integer division: a 30-character pattern gives 30/12 = 2, plus 2 = 4 seconds, and
		// anything under 12 characters gets the minimum of 2 seconds.
		recordSeconds=patternData.pattern.length()/12 + 2;
		String RecordStateText=String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",recordSeconds);
		recordText.setText(RecordStateText);
		recordState =0;
		mediaPlayer=new MediaPlayer();// 新建mediaPlayer
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer p1) {
				// The stopped flag keeps a completion that arrives after the screen is stopped
				// from touching the views.
				if(stopped)
					return;
				if(mediaPlayer!=null)
				{
					// reset() returns the player to idle so the next setDataSource is valid, and
					// state 0 unlocks both recording and playback.
					mediaPlayer.reset();
					recordState =0;
					recordImage.setImageResource(R.drawable.ic_record);
					if (lastClickedId==R.id.ivAudio0)
						audioImage.setImageResource(R.drawable.ic_playdd);
					else if(lastClickedId==R.id.ivPlayrecord || lastClickedId==R.id.rlPlayRecord || lastClickedId==R.id.tvPlayrecordText)
						markCachedImage(playRecordImage);
					// This marks playback as done; the prompt is restored here only if the score
					// has already arrived, otherwise ScoreHandler restores it when the score comes
					// in.
					resultPending=true;
					if(scoreReceived)
						recordText.setText(RecordStateText);
				}
			}
		});
		wordEnText.setText(patternData.pattern);
		wordCnText.setText(patternData.patterncn);

		final PlayClickListener playListener =new PlayClickListener();

		// When a non-empty local copy exists, its path becomes the tag and plays at once.
		// Otherwise the tag is first the URL, so a tap during the download plays from the URL
		// through setDataSource, and it switches to the local path when the file is complete.
		if(!TextUtils.isEmpty(patternData.audio))
		{
			audioImage.setImageResource(R.drawable.ic_playdd);
			audioImage.setOnClickListener(playListener);
			audioImage.setEnabled(true);
			final String audioPath=mediaDir+patternData.audio;
			File audioFile=new File(audioPath);
			if(audioFile.exists() && audioFile.length()>0)
			{
				audioImage.setTag(audioPath);
				playListener.onClick(audioImage);
			}
			else
			{
				audioImage.setTag(patternData.audiourl);
				new DownloadTask(new DownloadTask.DownloadListener() {
					@Override
					public void onProgress(Integer... values) {
					}
					@Override
					public void onFinished(String filePath) {
						// Only a finished download whose path matches audioPath switches the tag
						// and starts playback.
						if(filePath.equals(audioPath))
						{
							audioImage.setTag(audioPath);
							playListener.onClick(audioImage);
						}
					}
				}).executeOnExecutor(HttpRequestTask.cachedPool,patternData.audiourl,audioPath);
			}
		}
		else
		{
			// With no audio, the tag stays null, so taps on the picture that forward to
			// playListener stop at its null check.
			audioImage.setImageResource(R.drawable.ic_playdd_u);
			audioImage.setEnabled(false);
		}

		final String photoPath=mediaDir+patternData.photo;
		//如果镜像没有，下载
		File photoFile=new File(photoPath);
		// A cached photo is decoded here directly; otherwise BitmapLoader fetches photoUrl into
		// photoPath and sets the bitmap in its callback.
		if(photoFile.exists() && photoFile.length()>0)
			wordImage.setImageBitmap(BitmapFactory.decodeFile(photoPath));
		else
		{
			BitmapLoader.BitmapCallback phtoCallback=new BitmapLoader.BitmapCallback() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					wordImage.setImageBitmap(bitmap);
				}
			};
			new BitmapLoader(phtoCallback,true).executeOnExecutor(HttpRequestTask.cachedPool,patternData.photoUrl,photoPath);
		}

		// The media file is only prefetched into the video cache, under a name prefixed with the
		// book ID; nothing on this screen waits for it.
		if(!TextUtils.isEmpty(patternData.media))
		{
			final String mediaPath=MainApp.videoCachePath+MainApp.bookInfo.m_BookID+"_"+patternData.media;
			//如果镜像没有，下载
			File mediaFile=new File(mediaPath);
			if(!mediaFile.exists() || mediaFile.length()<=0)
			{
				new DownloadTask(new DownloadTask.DownloadListener() {
					@Override
					public void onProgress(Integer... values) {
					}
					@Override
					public void onFinished(String filePath) {

					}
				}).executeOnExecutor(HttpRequestTask.cachedPool, patternData.mediaUrl,mediaPath);
			}
		}

		if(TextUtils.isEmpty(patternData.notes))
			notesText.setVisibility(View.GONE);
		else
		{
			notesText.setVisibility(View.VISIBLE);
			notesText.setText(Html.fromHtml(patternData.notes));
		}

		//录音文件
		String PatternRecordWav =AppUtils.appendToString(new StringBuilder().append(mediaDir).append(MainApp.userInfo.m_UserID).append("_"), patternData._id, ".wav");
		File audioWavFile = new File(PatternRecordWav);
		if(audioWavFile.exists() && audioWavFile.isFile() && audioWavFile.length()>0)
			playRecordImage.setImageLevel(1);
		else
			playRecordImage.setImageLevel(0);

		// Both views carry the path, but only the layout gets the click listener; lastClickedId
		// then becomes rlPlayRecord.
		playRecordLayout.setTag(PatternRecordWav);
		playRecordImage.setTag(PatternRecordWav);
		playRecordLayout.setOnClickListener(playListener);
		recordLayout.setOnClickListener(new RecordClickListener());
		// Passes audioImage rather than the picture, so the reference audio replays and
		// lastClickedId becomes ivAudio0, which also triggers the flip animation.
		wordImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				playListener.onClick(audioImage);
			}
		});
		{
			// The previous button is hidden on the first pattern, which matches the index>0 guard
			// in PreNextClickListener.
			if(unitInfo.StudyingIndex == 0)
			{
				preButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				preButton.setVisibility(View.VISIBLE);
			}
			String nextText="";
			if(TextUtils.isEmpty(patternData.media) || TextUtils.isEmpty(patternData.mediaUrl))
			{
				if(unitInfo.StudyingIndex ==unitInfo.m_patternlist.size()-1)
					nextText="";
			}
			nextButton.setText(nextText);
		}
		PreNextClickListener navListener = new PreNextClickListener();
		preButton.setOnClickListener(navListener);
		nextButton.setOnClickListener(navListener);
	}

	//录音
	public class RecordClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// State 1 is set before the permission check, so repeated taps while the permission
			// dialog is open are ignored.
			if(recordState !=0)
				return;
			recordState =1;
			if (activity.hasPermission(Manifest.permission.RECORD_AUDIO))
			{
				startRecording();
			}
			else
			{
				PermissionResultListener listener=this.new PermissionResultListener();
				// The callback is held in a static field on BaseActivity, and request code 9 is
				// what onPermissionResult matches against.
				BaseActivity.permissionCallback=listener;
				ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.RECORD_AUDIO},9);
			}
		}
		public class PermissionResultListener implements BaseActivity.PermissionCallback
		{
			@Override
			public void onPermissionResult(int requestCode, @NonNull int[] grantResults)
			{
				if(requestCode==9)
				{
					// An empty result array, as when the request is cancelled, counts as a denial
					// and unlocks the state again.
					if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
						startRecording();
					else {
						recordState =0;
						Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		public final void startRecording()
		{
			// Level 0 clears the marker for an existing recording while a new one is being made.
			playRecordImage.setImageLevel(0);
			recordImage.setImageResource(R.drawable.ic_record_u);
			// The recorder writes under recordFile; onRecordFinished expects recordFile +
			// "_out.pcm" and converts it to recordFile + ".wav", which is the path onViewCreated
			// checks.
			String fileKey=MainApp.userInfo.m_UserID+"_"+patternData._id;
			String recordFile= AppUtils.appendToString(new StringBuilder(), mediaDir,fileKey);

			if(audioRecorder ==null)
				audioRecorder =AudioRecorder.RecorderBuilder.instance;
			audioRecorder.prepare(recordFile, new AudioRecorder.EvaluationListener()
			{
				@Override
				public void onRecordFinished() {
					if(activity.isFinishing() || stopped)
						return;
					String pcmFile= AppUtils.appendToString(new StringBuilder(), recordFile,"_out.pcm");
					String wavFile= recordFile +".wav";
					AudioConverter.pcmToWav(pcmFile,wavFile,true);

					// State 2 covers the time between conversion and playback; the UI-thread
					// runnable below moves it to 3.
					recordState =2;
					scoreReceived=false;
					resultPending=false;
					if(AppUtils.fileExists(wavFile))
					{
						// The pattern text, fileKey and wav path go into the score request, and
						// the result is delivered to a new ScoreHandler.
						new ScoreRequest(patternData.pattern,fileKey,wavFile,0,"pcm",new ScoreHandler());

						// Player and view work is posted to the UI thread; it is checked again
						// there in case the screen stopped in the meantime.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(activity.isFinishing() || stopped)
									return;
								recordState =3;
								recordText.setText("正在播放您的录音。");
								if(mediaPlayer.isPlaying())
									mediaPlayer.stop();
								mediaPlayer.reset();
								try{
									mediaPlayer.setDataSource(wavFile);
									mediaPlayer.prepare();
								}
								catch(IOException e)
								{e.printStackTrace();
									// On failure the lock is released, and resultPending is set so
									// that a score arriving later still restores the prompt.
									mediaPlayer.reset();
									recordState =0;
									recordImage.setImageResource(R.drawable.ic_record);
									resultPending=true;
									return;}

								if (!mediaPlayer.isPlaying())
								{
									// Setting rlPlayRecord lets the completion listener restore
									// the playRecordImage marker when this playback ends.
									lastClickedId=R.id.rlPlayRecord;
									mediaPlayer.start();
								}
							}
						});
					}
					else
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// No recording: ready to record again.
								recordState =0;
								recordImage.setImageResource(R.drawable.ic_record);
								recordText.setText(String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",recordSeconds));
							}
						});
				}
			});
			// No other code here stops the recorder; for example, 4 seconds gives a 4000 ms timer
			// ticking every 1000 ms, and onFinish stops it.
			countdownTimer =new RecordCountdown(recordSeconds*1000, 1000);
			countdownTimer.start();
			audioRecorder.start(null);
		}
	}
	public class ScoreHandler implements ScoreRequest.ScoreListener
	{
		@Override
		public void onResult(int code, String result,int schresult,String markssLevelResult) {
			// Results that arrive after the screen is finishing or stopped are dropped.
			if(activity.isFinishing() || stopped)
				return;
			String scoreContent=String.format(Locale.CHINESE,"得分：%s",result);
			scoreText.setText(scoreContent);
			commentText.setText(markssLevelResult);
			scoreReceived=true;
			// If playback has already ended, this score arrival is the second event, so the
			// prompt, record icon and recording marker are restored here.
			if(resultPending)
			{
				String RecordStateText=String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",recordSeconds);
				recordText.setText(RecordStateText);
				recordImage.setImageResource(R.drawable.ic_record);
				markCachedImage(playRecordImage);
			}
		}
	}
	//录音倒计时，结束时停止录音
	public class RecordCountdown extends CountDownTimer {
		public final int totalSeconds;
		public RecordCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// For example, 4000 ms gives 4; onTick uses this as the upper bound of the seconds it
			// displays.
			totalSeconds=(int)(millisInFuture/1000);
		}
		@Override
		public void onTick(long millisUntilFinished)
		{
			if(activity.isFinishing() || stopped || audioRecorder ==null)
				return;
			if(recordState ==1)
			{
				// The division truncates, so 2500 ms remaining shows 2.
				int seconds=(int)(millisUntilFinished/1000);
				if(seconds>=0 && seconds<=totalSeconds)
				{
					String showSeconds=String.format(Locale.CHINESE,"%d秒后结束",seconds);
					recordText.setText(showSeconds);
				}
			}
		}
		@Override
		public void onFinish() {
			if(activity.isFinishing() || stopped)
				return;
			if(audioRecorder !=null)
			{
				try{
					// An IllegalStateException from stop() is caught, and the field is still
					// nulled so onTick stops updating the text.
					audioRecorder.stop();
				}
				catch(IllegalStateException e)
				{e.printStackTrace();}
				audioRecorder =null;
			}
		}
	}

	//播放录音
	//播放。全局只可播放一个
	public class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View p1)
		{
			if(mediaPlayer==null)
				return;
			if(recordState!=0)
				return;
			// The tag holds either a local path or a URL; a null tag means there is nothing to
			// play yet.
			String filename=(String)p1.getTag();
			if(filename==null)
				return;

			// State 3 is set before prepare; the catch block puts it back to 0.
			recordState =3;
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				if(lastClickedId==R.id.ivAudio0)
					audioImage.setImageResource(R.drawable.ic_playdd);
				else if(lastClickedId==R.id.ivPlayrecord || lastClickedId==R.id.rlPlayRecord || lastClickedId==R.id.tvPlayrecordText)
					markCachedImage(playRecordImage);
			}

			try{
				// prepare() is synchronous, so a URL tag blocks here until the stream is ready.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(filename);
				mediaPlayer.prepare();
			}
			catch(IOException e)
			{
				recordImage.setImageResource(R.drawable.ic_record);
				if(lastClickedId==R.id.ivAudio0)
					audioImage.setImageResource(R.drawable.ic_playdd);
				else if(lastClickedId==R.id.ivPlayrecord || lastClickedId==R.id.rlPlayRecord || lastClickedId==R.id.tvPlayrecordText)
					markCachedImage(playRecordImage);
				resultPending=true;
				recordState =0;
				String RecordStateText=String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",recordSeconds);
				recordText.setText(RecordStateText);
				return;
			}

			lastClickedId=p1.getId();
			if(lastClickedId==R.id.ivAudio0)
			{
				// The picture flips once around its vertical axis over 2 seconds while the
				// reference audio plays.
				wordImage.setCameraDistance(60000);
				ObjectAnimator animator = ObjectAnimator.ofFloat(wordImage, "rotationY",0,360);
				animator.setDuration(2000);
				animator.start();

				audioImage.setImageResource(R.drawable.ic_pausedd);
				markCachedImage(playRecordImage);
			}
			else if(lastClickedId==R.id.ivPlayrecord || lastClickedId==R.id.rlPlayRecord || lastClickedId==R.id.tvPlayrecordText)
			{
				// Level 0 is shown while the recording plays; the completion listener marks it
				// again when playback ends.
				playRecordImage.setImageLevel(0);
				audioImage.setImageResource(R.drawable.ic_playdd);
			}
			mediaPlayer.start();
		}
	}

	//下一步、上一步
	public class PreNextClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View p1)
		{
			if (p1.getId() == R.id.btPre )
			{
				// The index is decremented, and navigating to this same destination rebuilds the
				// screen with the previous pattern.
				if(unitInfo.StudyingIndex>0)
				{
					activity.dismissOverlays();
					unitInfo.StudyingIndex--;
					activity.navController.navigate(R.id.id_patternmain);
				}
			}
			if (p1.getId() == R.id.btNxt )
			{
				activity.dismissOverlays();
				// With media and a media URL, the follow screen opens and the index is left
				// unchanged; on the last pattern the list opens; otherwise the index advances and
				// this screen reloads.
				if(!TextUtils.isEmpty(patternData.media) && !TextUtils.isEmpty(patternData.mediaUrl))
					activity.navController.navigate(R.id.id_patternfollow);
				else if(unitInfo.StudyingIndex==unitInfo.m_patternlist.size()-1)
				{
					activity.navController.navigate(R.id.id_patternlist);
				}
				else
				{
					unitInfo.StudyingIndex++;
					activity.navController.navigate(R.id.id_patternmain);
				}
			}
		}
	}
}
