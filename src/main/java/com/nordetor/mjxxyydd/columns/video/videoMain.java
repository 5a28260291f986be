/*
 * Plays one video or audio entry of the current unit beside a highlighted sentence list, and lets
 * the user record, score and replay a reading of the selected sentence. onViewCreated sets up
 * views and state, then requests the video list (message 80) or calls loadStudyingVideo, which
 * requests the sentence track (message 81) and starts playback; onDataReceived turns replies into
 * SentenceInfo rows. ProgressTicker polls every 27 ms to move the highlight and seek bar. The
 * listeners, RecordTimer and the package's callback classes coordinate through the shared
 * playState, currentIndex and recordToken fields, which onViewCreated must initialise first.
 */
package com.nordetor.mjxxyydd.columns.video;

import app.common.util.text.AppUtils;
import app.core.base.PurchaseDialog;
import app.base.core.tools.media.AudioConverter;
import app.media.AudioRecorder;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.media.ScoreRequest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.utilitis.AutoSwitchImageView;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;
import com.nordetor.mjxxyydd.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class videoMain extends HostFragment {
	/**
	 * One timed line of the track. textMode 0 shows both texts, 1 only englishText, 2 only
	 * chineseText; an endTime below 0.001 s counts as running to the end of the video; scoreable 0
	 * disables scoring. Times are in seconds and are multiplied by 1000 wherever the player is
	 * involved.
	 */
	public static class SentenceInfo {
		public int		sentenceId;
		public String	englishText, chineseText, audioUrl;
		public int		textMode;
		public boolean	highlighted;
		public int		shieldCount;
		public String	scoreValue;
		public String	scoreSuffix;
		public String	audioPath;
		public double	startTime, endTime;
		public int		scoreable;
		
		public SentenceInfo() {
			sentenceId = 0;
			englishText = "";
			chineseText = "";
			audioUrl = "";
			textMode = 0;
			highlighted = false;
			// -1 marks an unscored sentence: the adapter hides its score row and showSentence
			// shows a blank score.
			shieldCount = -1;
			scoreValue = "";
			scoreSuffix = "";
			audioPath = "";
			startTime = endTime = 0.0;
			scoreable = 0;
		}
	}
	/**
	 * Values of playState. The usual cycle is PLAYING, RECORDING (startRecording),
	 * RECORD_EVALUATING (RecordDoneCallback), RECORD_PLAYING (PlayRecordingRunnable or
	 * RecordPlayListener), and back to PLAYING through the replay completion listener,
	 * ScoreCallback or stopRecording; most controls act only in PLAYING.
	 */
	static class PlayState {
		static final int PLAYING = 0;
		static final int RECORDING = 1;
		static final int RECORD_EVALUATING = 2;
		static final int RECORD_PLAYING = 3;
	}
	/**
	 * Frames cycled by imageSwitcher in startVideo when mediaType is 1, in place of the video
	 * picture.
	 */
	public static final int[]				singingImages = {R.drawable.pic_singing_1, R.drawable.pic_singing_2, R.drawable.pic_singing_3, R.drawable.pic_singing_4, R.drawable.pic_singing_5, R.drawable.pic_singing_6, R.drawable.pic_singing_7, R.drawable.pic_singing_8};
	public final BookInfo.UnitInfo	unitInfo;
	public ProgressTicker					progressTicker;
	public RecordTimer						recordTimer;
	public ArrayList<SentenceInfo>			sentences;
	public PlayClickListener				playClickListener;
	public SeekBarListener					seekListener;
	public MediaPlayer						audioPlayer;
	public CustomVideoView					videoView;
	public ListView						sentenceList;
	public String	audioDir, recordToken;
	public Handler							uiHandler;
	public SentenceAdapter					sentenceAdapter;
	/**
	 * currentIndex is the highlighted sentence or -1; recordDuration is the recording length in ms
	 * set by showSentence (0 until a sentence is shown, then at least 1000); resumePosition is the
	 * player position saved by onPause or onActivityResult, -1 when unset.
	 */
	public int	currentIndex,
			sentenceCount,
			playState,
			showTextMode,
			onCompleteMode,
			recordDuration,
			mediaType,
			resumePosition;
	/**
	 * resuming makes ProgressTicker re-locate the sentence by end time after a seek;
	 * pausedForRecord, set by playSentence, arms a single pause at the next sentence boundary;
	 * recordPaused and fullScreenLaunched keep the ticker idle until cleared.
	 */
	public boolean	readAlongMode,
			seeking,
			originalSound,
			readContinue,
			pausedForRecord,
	resuming, fullScreenLaunched, recordPaused;
	
	/**
	 * Adapter over the shared sentences list; the row at selectedIndex (-1 for none) gets the
	 * highlighted background.
	 */
	@SuppressWarnings("RedundantSuppression")
	public class SentenceAdapter extends BaseAdapter {
		public int						selectedIndex;
		public final ArrayList<SentenceInfo>	items;
		
		public SentenceAdapter(ArrayList<SentenceInfo> list) {
			super();
			selectedIndex = -1;
			items = list;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int i) {
			return null;
		}
		
		@Override
		public long getItemId(int i) {
			return i;
		}
		
		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_video, parent, false);
				holder = new ViewHolder();
				holder.scoreLayout = convertView.findViewById(R.id.llScore);
				holder.englishView = convertView.findViewById(R.id.tven);
				holder.chineseView = convertView.findViewById(R.id.tvcn);
				holder.shieldView1 = convertView.findViewById(R.id.ivShield1);
				holder.shieldView2 = convertView.findViewById(R.id.ivShield2);
				holder.shieldView3 = convertView.findViewById(R.id.ivShield3);
				holder.shieldView4 = convertView.findViewById(R.id.ivShield4);
				holder.shieldView5 = convertView.findViewById(R.id.ivShield5);
				holder.scoreView = convertView.findViewById(R.id.tvScore);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(selectedIndex == position)
				convertView.setBackgroundResource(R.drawable.shape_wordquestion);
			else
				convertView.setBackgroundResource(0);
			SentenceInfo info = items.get(position);
			holder.englishView.setText(Html.fromHtml(info.englishText));
			// Highlighted rows use ic_icon_indicator_d; the icon is forced to a 24dp square before
			// being placed left of the text.
			Drawable drawable = ContextCompat.getDrawable(activity, info.highlighted ? R.drawable.ic_icon_indicator_d : R.drawable.ic_icon_indicator);
			if(drawable != null) {
				drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
				holder.englishView.setCompoundDrawables(drawable, null, null, null);
				holder.englishView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
			}
			holder.chineseView.setText(Html.fromHtml(info.chineseText));
			// Unknown textMode values land on default, which shares case 0 and shows both texts.
			switch(info.textMode) {
				case 1:
					holder.englishView.setVisibility(View.VISIBLE);
					holder.chineseView.setVisibility(View.GONE);
				break;
				case 2:
					holder.englishView.setVisibility(View.GONE);
					holder.chineseView.setVisibility(View.VISIBLE);
				break;
				default:
				case 0:
					holder.englishView.setVisibility(View.VISIBLE);
					holder.chineseView.setVisibility(View.VISIBLE);
				break;
			}
			if(info.shieldCount < 0)
				holder.scoreLayout.setVisibility(View.INVISIBLE);
			else {
				// Shield k is filled when shieldCount is at least k; shieldCount 3 gives full_d
				// for shields 1 to 3 and full_u for 4 and 5.
				if(info.shieldCount < 1)
					holder.shieldView1.setImageResource(R.drawable.ic_shield_full_u);
				else
					holder.shieldView1.setImageResource(R.drawable.ic_shield_full_d);
				if(info.shieldCount < 2)
					holder.shieldView2.setImageResource(R.drawable.ic_shield_full_u);
				else
					holder.shieldView2.setImageResource(R.drawable.ic_shield_full_d);
				if(info.shieldCount < 3)
					holder.shieldView3.setImageResource(R.drawable.ic_shield_full_u);
				else
					holder.shieldView3.setImageResource(R.drawable.ic_shield_full_d);
				if(info.shieldCount < 4)
					holder.shieldView4.setImageResource(R.drawable.ic_shield_full_u);
				else
					holder.shieldView4.setImageResource(R.drawable.ic_shield_full_d);
				if(info.shieldCount < 5)
					holder.shieldView5.setImageResource(R.drawable.ic_shield_full_u);
				else
					holder.shieldView5.setImageResource(R.drawable.ic_shield_full_d);
				holder.scoreView.setText(String.format(Locale.CHINESE, "得分：%s", info.scoreValue));
				holder.scoreLayout.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
		public class ViewHolder {
			public LinearLayout	scoreLayout;
			public TextView		englishView;
			public TextView		chineseView;
			public ImageView		shieldView1;
			public ImageView		shieldView2;
			public ImageView		shieldView3;
			public ImageView		shieldView4;
			public ImageView		shieldView5;
			public TextView		scoreView;
		}
	}
	
	public class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			playSentence(videoMain.this, position);
		}
	}
	
	public class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// playButton's tag holds the play state: -1 ended or not started, 0 playing, 1 paused;
			// every branch updates icon and tag together.
			int state = (int) view.getTag();
			// From the ended state playback restarts at the first sentence, or at position 0 when
			// there are no sentences.
			if(state == -1) {
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				if(sentenceCount <= 0)
					videoView.seekTo(0);
				else
					playSentence(videoMain.this, 0);
			} else if(state == 0) {
				playButton.setImageResource(R.drawable.ic_bottom_play);
				playButton.setTag(1);
				videoView.pause();
			} else if(state == 1) {
				// Clearing recordPaused lets ProgressTicker run again after the pause it took at a
				// sentence boundary.
				recordPaused = false;
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				videoView.start();
			}
		}
	}
	
	/**
	 * All three callbacks ignore the bar unless a player exists, playState is PLAYING and the
	 * video is not preparing.
	 */
	public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(videoView.mediaPlayer == null)
				return;
			if(playState != PlayState.PLAYING)
				return;
			if(videoView.preparing)
				return;
			updateProgress(videoView.duration, progress);
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if(videoView.mediaPlayer == null)
				return;
			if(playState != PlayState.PLAYING)
				return;
			if(videoView.preparing)
				return;
			// seeking keeps ProgressTicker from pulling the bar back to the player position while
			// the user drags.
			seeking = true;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(!seeking)
				return;
			if(videoView.mediaPlayer == null)
				return;
			if(playState != PlayState.PLAYING)
				return;
			if(videoView.preparing)
				return;
			seeking = false;
			int pos = seekBar.getProgress();
			// Without sentences the drop only seeks.
			if(sentenceCount <= 0) {
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				videoView.seekTo(pos);
				return;
			}
			SentenceInfo info = null;
			int targetIndex = -1;
			// Picks the first sentence that ends after the drop position, treating an endTime of 0
			// as the video duration. With sentences ending at 2.5 s and 5.0 s, pos 3000 skips 2500
			// and stops at index 1.
			for(int i = 0; i < sentenceCount; ++i) {
				SentenceInfo item = sentences.get(i);
				int st = item.endTime < 0.001 ? videoView.duration : (int) (item.endTime * 1000.0);
				if(pos < st) {
					info = item;
					targetIndex = i;
					break;
				}
			}
			playButton.setImageResource(R.drawable.ic_pause);
			playButton.setTag(0);
			videoView.seekTo(pos);
			// Dropping inside the current sentence, or past every sentence, only seeks.
			if(info == null || targetIndex == currentIndex)
				return;
			// resuming makes the ticker confirm the player has reached this sentence before it
			// advances by start times again.
			resuming = true;
			if(currentIndex >= 0 && currentIndex < sentenceCount) {
				SentenceInfo item = sentences.get(currentIndex);
				if(item != null && item.highlighted)
					item.highlighted = false;
			}
			currentIndex = targetIndex;
			info.highlighted = true;
			sentenceList.setSelectionFromTop(currentIndex, 0);
			sentenceAdapter.selectedIndex = currentIndex;
			sentenceAdapter.notifyDataSetInvalidated();
			// In read-along mode the practice panel follows the new sentence.
			if(readAlongMode)
				showSentence(info);
		}
	}
	
	/**
	 * Polling loop posted on uiHandler: it reads the player only while plain playback is running,
	 * and reposts itself every 27 ms until onDestroyView removes it.
	 */
	public class ProgressTicker implements Runnable {
		@Override
		public void run() {
			if(playState == PlayState.PLAYING && !recordPaused && !videoView.isStopped &&
			   !videoView.completed && !videoView.preparing && !seeking && !fullScreenLaunched) {
				int pos = videoView.getCurrentPosition();
				SentenceInfo info = null;
				int targetIndex = -1;
				if(sentenceCount > 0) {
					// After a seek the sentence is found by end time, as in SeekBarListener, and
					// resuming stays set until it matches currentIndex; no sentence change is
					// triggered meanwhile.
					if(resuming) {
						for(int i = 0; i < sentenceCount; ++i) {
							SentenceInfo item = sentences.get(i);
							int st = item.endTime < 0.001 ? videoView.duration : (int) (item.endTime * 1000.0);
							if(pos < st) {
								info = item;
								targetIndex = i;
								break;
							}
						}
						if(currentIndex == targetIndex) {
							resuming = false;
							Log.i("Video", "Pos:" + pos + "Want:" + currentIndex + "#####NOW:" + targetIndex + "#######");
						}
					} else {
						// Normal playback scans forward from the sentence after currentIndex and
						// keeps the last one whose start time has passed. With starts at 0, 2.0
						// and 4.0 s, currentIndex 0 and pos 4100, both 1 and 2 qualify and
						// targetIndex becomes 2.
						for(int i = currentIndex + 1; i < sentenceCount; ++i) {
							SentenceInfo item = sentences.get(i);
							if(pos < item.startTime * 1000.0)
								break;
							info = item;
							targetIndex = i;
						}
						if(info != null && targetIndex != currentIndex) {
							// The first boundary reached after a playSentence call pauses the
							// video instead of advancing when readContinue is off; recordPaused
							// then idles the ticker until the play button clears it.
							if(pausedForRecord && !readContinue) {
								pausedForRecord = false;
								recordPaused = true;
								playButton.setImageResource(R.drawable.ic_bottom_play);
								playButton.setTag(1);
								videoView.pause();
							} else {
								Log.i("Video", "POS:" + pos + "GO:" + targetIndex + "###################");
								playSentence(videoMain.this, targetIndex);
							}
						}
					}
				}
				updateProgress(videoView.duration, pos);
			}
			// Reposted even when the guard fails, so tracking resumes by itself once playback runs
			// again.
			uiHandler.postDelayed(this, 27);
		}
	}
	
	/**
	 * Receives the score for a recording. It is dropped when no sentence is selected or when token
	 * no longer equals recordToken, which changes with each new recording and is cleared by
	 * read-along toggling and by playSentence in read-along mode. The score is stored on the
	 * sentence at currentIndex when the result arrives.
	 */
	public class ScoreCallback implements ScoreRequest.ScoreListener {
		public final String token;
		
		public ScoreCallback(String token) {
			this.token = token;
		}
		
		@Override
		public void onResult(int resultCode, String score, int shieldCount, String scoreSuffix) {
			if(currentIndex < 0 || currentIndex >= sentenceCount)
				return;
			if(!token.equals(recordToken))
				return;
			SentenceInfo sentence = sentences.get(currentIndex);
			// resultCode 0 is success: the score is kept on the SentenceInfo so the list row and a
			// later showSentence show it again; any other code hides the shields.
			if(resultCode == 0) {
				sentence.shieldCount = shieldCount;
				sentence.scoreValue = score;
				sentence.scoreSuffix = scoreSuffix;
				scoreText.setText(AppUtils.concat(String.format(Locale.CHINESE, "得分：%s", score), " ", scoreSuffix));
				scoreProgress.setVisibility(View.INVISIBLE);
				if(shieldCount >= 1)
					shield1.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield1.setImageResource(R.drawable.ic_shield_full_u);
				if(shieldCount >= 2)
					shield2.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield2.setImageResource(R.drawable.ic_shield_full_u);
				if(shieldCount >= 3)
					shield3.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield3.setImageResource(R.drawable.ic_shield_full_u);
				if(shieldCount >= 4)
					shield4.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield4.setImageResource(R.drawable.ic_shield_full_u);
				if(shieldCount >= 5)
					shield5.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield5.setImageResource(R.drawable.ic_shield_full_u);
				shieldLayout.setVisibility(View.VISIBLE);
			} else {
				shieldLayout.setVisibility(View.INVISIBLE);
			}
			// Success and failure both end evaluation: the controls reset, playState returns to
			// PLAYING and the list redraws the row's shields.
			recordText.setText("点击录音");
			recordIcon.setImageLevel(1);
			// Replay is offered only if the sentence's WAV exists and is non-empty.
			File audioFile = new File(sentence.audioPath);
			if(audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
				playRecordText.setText("播放录音");
				playRecordIcon.setImageLevel(1);
			} else {
				playRecordText.setText("无录音");
				playRecordIcon.setImageLevel(0);
			}
			playState = PlayState.PLAYING;
			sentenceAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Countdown for one recording: durationMs is the full length, each tick moves the progress
	 * bar, and onFinish stops the recorder when the time is used up. It nulls recordTimer itself
	 * so other code can tell no timer is active.
	 */
	public class RecordTimer extends CountDownTimer {
		public final int durationMs;
		
		public RecordTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			durationMs = (int) millisInFuture;
		}
		
		@Override
		public void onFinish() {
			///录音时间到，结束录音...
			if(activity.isFinishing()) {
				return;
			}
			recordTimer = null;
			if(recorder != null) {
				try {
					recorder.stop();
				} catch(IllegalStateException e) {
					e.printStackTrace();
				}
				recorder = null;
			}
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			if(playState == PlayState.RECORDING) {
				if(activity.isFinishing())
					return;
				if(recorder == null) {
					cancel();
					recordTimer = null;
					return;
				}
				// elapsed counts up from the countdown: with durationMs 3100 and 2000 ms left, the
				// bar shows 1100 of recordDuration.
				int elapsed = (int) (durationMs - millisUntilFinished);
				if(elapsed > 0)
					updateProgress(recordDuration, elapsed);
			} else {
				cancel();
				recordTimer = null;
				if(recorder != null) {
					recorder.release();
					recorder = null;
				}
			}
		}
	}
	
	/**
	 * Record button: a tap while RECORDING stops the recording early; otherwise a recording starts
	 * only from PLAYING once showSentence has set recordDuration, which is 0 before that and at
	 * least 1000 after.
	 */
	public class RecordClickListener implements View.OnClickListener {
		public RecordClickListener() {
			super();
		}
		@Override
		public void onClick(View view) {
			if(playState == PlayState.RECORDING) {
				//停止录音...
				if(recordTimer != null) {
					recordTimer.cancel();
					recordTimer = null;
				}
				if(recorder != null) {
					try {
						recorder.stop();
					} catch(IllegalStateException e) {
						e.printStackTrace();
					}
					recorder = null;
				}
				return;
			}
			if(playState != PlayState.PLAYING)
				return;
			if(recordDuration < 100)
				return;
			// Without microphone permission, the request goes out with code 9 and PermissionResult
			// calls startRecording if it is granted.
			if(!activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
				BaseActivity.permissionCallback = new PermissionResult();
				ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.RECORD_AUDIO}, 9);
				return;
			}
			startRecording();
		}
		
		/**
		 * Requires a selected sentence. It enters RECORDING, pauses the video and any replay,
		 * discards an earlier timer or recorder, resets the score display, then prepares the
		 * shared recorder with a RecordDoneCallback and starts a RecordTimer for recordDuration
		 * ms.
		 */
		public final void startRecording() {
			if(sentenceCount <= 0)
				return;
			if(currentIndex < 0 || currentIndex >= sentenceCount) {
				Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
				return;
			}
			SentenceInfo sentence = sentences.get(currentIndex);
			if(sentence == null) {
				Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
				return;
			}
			playState = PlayState.RECORDING;
			videoView.pause();
			playButton.setImageResource(R.drawable.ic_bottom_play);
			playButton.setTag(1);
			if(audioPlayer != null && audioPlayer.isPlaying())
				audioPlayer.stop();
			if(recordTimer != null) {
				recordTimer.cancel();
				recordTimer = null;
			}
			if(recorder != null) {
				try {
					recorder.stop();
				} catch(IllegalStateException e) {
					e.printStackTrace();
				}
				recorder = null;
			}
			recordText.setText("点击停止");
			recordIcon.setImageLevel(0);
			playRecordText.setText("正在录音");
			playRecordIcon.setImageLevel(0);
			resetShields();
			scoreText.setText("");
			updateProgress(recordDuration, 0);
			// The base path is audioDir plus userId_sentenceId, e.g. 42_7 for user 42 and sentence
			// 7, so RecordDoneCallback's ".wav" output is exactly this sentence's audioPath.
			String basename = MainApp.userInfo.m_UserID + "_" + sentence.sentenceId;
			String audioPath = audioDir + basename;
			recorder = AudioRecorder.RecorderBuilder.instance;
			// A fresh token for each recording lets ScoreCallback ignore scores that belong to
			// earlier recordings.
			recordToken = AudioConverter.randomString(8);
			recorder.prepare(audioPath, new RecordDoneCallback(videoMain.this, audioPath, sentence, basename));
			recorder.start(null);
			recordTimer = new RecordTimer(recordDuration, 27);
			recordTimer.start();
		}
		
		public class PermissionResult implements BaseActivity.PermissionCallback {
			@Override
			public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
				// Only the answer to the code 9 request sent above is handled.
				if(requestCode != 9)
					return;
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					//用户允许该权限，0：PERMISSION_GRANTED
					startRecording();
				} else {
					//用户不允许该权限，-1：PERMISSION_DENIED
					Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Toggles replay of the current sentence's saved recording: from PLAYING it pauses the video
	 * and plays the WAV; from RECORD_PLAYING it stops playback. Taps during recording or
	 * evaluation are ignored.
	 */
	public class RecordPlayListener implements View.OnClickListener {
		public RecordPlayListener() {
			super();
		}
		@Override
		public void onClick(View view) {
			if(playState == PlayState.RECORDING)
				return;
			if(playState == PlayState.RECORD_EVALUATING)
				return;
			if(audioPlayer == null)
				return;
			if(sentenceCount <= 0)
				return;
			if(playState == PlayState.PLAYING) {
				if(currentIndex < 0 || currentIndex >= sentenceCount)
					return;
				SentenceInfo sentence = sentences.get(currentIndex);
				File audioFile = new File(sentence.audioPath);
				if(!audioFile.exists())
					return;
				playButton.setImageResource(R.drawable.ic_bottom_play);
				playButton.setTag(1);
				videoView.pause();
				stopRecording();
				// Set after stopRecording, because stopRecording resets playState to PLAYING.
				playState = PlayState.RECORD_PLAYING;
				audioPlayer.reset();
				try {
					audioPlayer.setDataSource(sentence.audioPath);
					audioPlayer.prepare();
				} catch(IOException e) {
					e.printStackTrace();
					playState = PlayState.PLAYING;
					return;
				}
				audioPlayer.start();
				playRecordText.setText("点击停止");
				playRecordIcon.setImageLevel(0);
			} else if(playState == PlayState.RECORD_PLAYING) {
				stopRecording();
				playRecordText.setText("播放录音");
				playRecordIcon.setImageLevel(1);
			}
		}
	}
	
	/**
	 * Switches read-along mode, whose current value is kept in the button's tag. Both directions
	 * clear recordToken so a pending score is ignored, and stop any recording or replay.
	 */
	public class PronunToggleListener implements View.OnClickListener {
		public PronunToggleListener() {
			super();
		}
		@Override
		public void onClick(View v) {
			if(sentenceCount <= 0)
				return;
			readAlongMode = (boolean) v.getTag();
			// The assignment flips readAlongMode; this branch runs when it has just been turned
			// off, and loadSettings restores readContinue, which turning the mode on forces to
			// false.
			if(!(readAlongMode = !readAlongMode)) {
				recordToken = "";
				stopRecording();
				loadSettings();
				pronunLayout.setVisibility(View.GONE);
				pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
				pronunButton.setText("跟读");
			} else {
				recordToken = "";
				stopRecording();
				pronunLayout.setVisibility(View.VISIBLE);
				pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
				pronunButton.setText("关闭");
				// With readContinue false, ProgressTicker pauses at the next boundary after each
				// played sentence.
				readContinue = false;
				int position = currentIndex;
				if(position >= 0 && position < sentenceCount) {
					SentenceInfo sentence = sentences.get(position);
					showSentence(sentence);
				}
			}
			pronunButton.setTag(readAlongMode);
		}
	}
	/* ----------------------------------------------------------------------------------------------------------------------------------------------- */
	
	public videoMain() {
		super();
		// The unit is fixed at construction; loadStudyingVideo reads its m_videolist and
		// StudyingIndex.
		unitInfo = MainApp.bookInfo.m_CurrentUnit;
	}
	/**
	 * Handles replies by message type: 81 carries the sentence track, 80 the unit's video list,
	 * and 106 the result of the favorite button's request.
	 */
	@Override
	public void onDataReceived(int msgType, String funcId, JSONArray dataArray, String status, byte[] binaryData) {
		if(msgType == 81) {
			if(dataArray != null) {
				for(int i = 0; i < dataArray.length(); ++i) {
					// Each row is an array of id, start seconds, end seconds, English text, audio
					// URL, Chinese text and scoreable flag; missing fields fall back to 0 or "".
					JSONArray obj = dataArray.optJSONArray(i);
					int sentenceId = obj.optInt(0, 0);
					double startTime = obj.optDouble(1, 0.0);
					double endTime = obj.optDouble(2, 0.0);
					String englishText = obj.optString(3, "");
					String audioUrl = obj.optString(4, "");
					String chineseText = obj.optString(5, "");
					int scoreable = obj.optInt(6, 0);
					SentenceInfo sentence = new SentenceInfo();
					sentence.sentenceId = sentenceId;
					sentence.englishText = englishText;
					sentence.audioUrl = audioUrl;
					sentence.chineseText = chineseText;
					sentence.startTime = startTime;
					sentence.endTime = endTime;
					sentence.scoreable = scoreable;
					sentence.textMode = showTextMode;
					sentence.audioPath = audioDir + MainApp.userInfo.m_UserID + "_" + sentence.sentenceId + ".wav";
					sentences.add(sentence);
				}
			}
			// sentenceCount is the size the rest of the class relies on, refreshed here from
			// sentences.size().
			if((sentenceCount = sentences.size()) > 0) {
				sentenceAdapter.notifyDataSetChanged();
				pronunButton.setVisibility(View.VISIBLE);
			} else {
				// With no sentences, the video gets a height of 0.67 × MainApp.screenWidth and
				// read-along is hidden.
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
				layoutParams.height = (int) (MainApp.screenWidth * 0.67);
				videoView.setLayoutParams(layoutParams);
				videoView.videoWidth = layoutParams.width;
				videoView.videoHeight = layoutParams.height;
				pronunButton.setVisibility(View.GONE);
			}
		} else if(msgType == 80) {
			if(dataArray == null)
				return;
			if(dataArray.length() > 0) {
				JSONArray videoArray = dataArray.optJSONArray(0);
				int videoId = videoArray.optInt(0, 0);
				String videoName = videoArray.optString(1, "");
				String fileName = videoArray.optString(2, "");
				String fileUrl = videoArray.optString(3, "");
				int mediaType = videoArray.optInt(4, 0);
				String script = videoArray.optString(5, "");
				int part = videoArray.optInt(6, 0);
				String subName = videoArray.optString(7, "");
				videoArray.optInt(8, 0);
				// UserType is 102 when ads are disabled, 101 when the book is activated, 1 when
				// unitInfo.freecount is positive, else 0; the video completion handler shows
				// PurchaseDialog for 0 or below.
				int userType = MainApp.adsDisabled ? 102 : MainApp.bookInfo.m_actived ? 101
						: unitInfo.freecount > 0 ? 1 : 0;
				
				HashMap<String, Object> videoInfo = new HashMap<>();
				videoInfo.put("VideoID", videoId);
				videoInfo.put("VideoName", videoName);
				videoInfo.put("SubName", subName);
				videoInfo.put("FileName", fileName);
				videoInfo.put("FileURL", fileUrl);
				videoInfo.put("MediaType", mediaType);
				videoInfo.put("UserType", userType);	//用于判断使用权限
				videoInfo.put("Script", script);
				videoInfo.put("Part", part);
				unitInfo.m_videolist.add(videoInfo);
				// The received video becomes the studied entry; an empty list goes back to the
				// unit screen.
				unitInfo.StudyingIndex = 0;
				loadStudyingVideo();
			} else {
				activity.navController.navigate(R.id.id_videounit);
			}
		} else if(msgType == 106) {
			String text;
			// The same _id test that labels the favorite button chooses which action the toast
			// names.
			if(unitInfo._id == -200) {
				text = "取消收藏";
			} else {
				text = "收藏";
			}
			// On "OK" MainApp.bookInfo.m_videobookrefresh is set; the toast adds a success or
			// retry phrase to the action text.
			if(status.equals("OK")) {
				MainApp.bookInfo.m_videobookrefresh = true;
				text = AppUtils.newBuilder(text).append("成功。").toString();
			} else {
				text = AppUtils.joinBuilder("未能正确", text).append("，请稍后再试。").toString();
			}
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Fills the read-along panel for one sentence and derives recordDuration as its length plus
	 * 100 ms, at least 1000 ms. Start 2.0 s and end 4.5 s give 2600; 10.0 s to 10.3 s gives 400,
	 * raised to 1000; an endTime of 0 runs to the video's duration.
	 */
	public final void showSentence(SentenceInfo sentence) {
		pronunText.setText(sentence.englishText);
		recordText.setText("点击录音");
		recordIcon.setImageLevel(1);
		int sentenceDuration;
		if(sentence.endTime < 0.001) {
			sentenceDuration = (int) (videoView.duration - sentence.startTime * 1000.0);
		} else {
			sentenceDuration = (int) ((sentence.endTime - sentence.startTime) * 1000.0);
		}
		sentenceDuration += 100;
		recordDuration = sentenceDuration < 1000 ? 1000 : sentenceDuration;
		scoreProgress.setVisibility(View.INVISIBLE);
		// Non-scoreable sentences show empty shields and a fixed message, scored ones their stored
		// result, and unscored ones a blank score.
		if(sentence.scoreable == 0) {
			resetShields();
			scoreText.setText("本句不打分。");
		} else if(sentence.shieldCount >= 0) {
			scoreText.setText(AppUtils.joinBuilder(String.format(Locale.CHINESE, "得分：%s", sentence.scoreValue), " ").append(sentence.scoreSuffix).toString());
			shieldLayout.setVisibility(View.VISIBLE);
			if(sentence.shieldCount >= 1)
				shield1.setImageResource(R.drawable.ic_shield_full_d);
			else
				shield1.setImageResource(R.drawable.ic_shield_full_u);
			if(sentence.shieldCount >= 2)
				shield2.setImageResource(R.drawable.ic_shield_full_d);
			else
				shield2.setImageResource(R.drawable.ic_shield_full_u);
			if(sentence.shieldCount >= 3)
				shield3.setImageResource(R.drawable.ic_shield_full_d);
			else
				shield3.setImageResource(R.drawable.ic_shield_full_u);
			if(sentence.shieldCount >= 4)
				shield4.setImageResource(R.drawable.ic_shield_full_d);
			else
				shield4.setImageResource(R.drawable.ic_shield_full_u);
			if(sentence.shieldCount >= 5)
				shield5.setImageResource(R.drawable.ic_shield_full_d);
			else
				shield5.setImageResource(R.drawable.ic_shield_full_u);
		} else {
			resetShields();
			scoreText.setText("");
		}
		File audioFile = new File(sentence.audioPath);
		if(audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
			playRecordText.setText("播放录音");
			playRecordIcon.setImageLevel(1);
		} else {
			playRecordText.setText("无录音");
			playRecordIcon.setImageLevel(0);
		}
	}
	/**
	 * Seeks to a sentence and makes it current. It does nothing unless a prepared player exists,
	 * playState is PLAYING and sentences exist; an index past the end only redraws the list.
	 * pausedForRecord arms the single pause in ProgressTicker, and resuming makes the ticker wait
	 * until the player reaches this sentence.
	 */
	public static void playSentence(@NonNull videoMain videoMain, int index) {
		if(videoMain.videoView.mediaPlayer == null)
			return;
		if(videoMain.playState != PlayState.PLAYING)
			return;
		if(videoMain.videoView.preparing)
			return;
		if(videoMain.sentenceCount <= 0)
			return;
		if(index < 0)
			return;
		if(index >= videoMain.sentenceCount) {
			videoMain.sentenceAdapter.notifyDataSetInvalidated();
			return;
		}
		SentenceInfo info = videoMain.sentences.get(index);
		if(info == null)
			return;
		videoMain.pausedForRecord = true;
		videoMain.recordPaused = false;
		// In read-along mode any recording or replay stops, a pending score is dropped through the
		// cleared token, and the panel moves to this sentence.
		if(videoMain.readAlongMode) {
			videoMain.recordToken = "";
			videoMain.stopRecording();
			videoMain.showSentence(info);
		}
		videoMain.playButton.setImageResource(R.drawable.ic_pause);
		videoMain.playButton.setTag(0);
		videoMain.resuming = true;
		videoMain.videoView.seekTo((int) (info.startTime * 1000.0));
		if(videoMain.currentIndex >= 0 && videoMain.currentIndex < videoMain.sentenceCount) {
			SentenceInfo item = videoMain.sentences.get(videoMain.currentIndex);
			if(item != null && item.highlighted)
				item.highlighted = false;
		}
		videoMain.currentIndex = index;
		info.highlighted = true;
		videoMain.sentenceList.setSelectionFromTop(videoMain.currentIndex, 0);
		videoMain.sentenceAdapter.selectedIndex = videoMain.currentIndex;
		videoMain.sentenceAdapter.notifyDataSetInvalidated();
		/* 上面是移动到句子*/
		/* 下面是播放跟读录音*/
		String audioPath = "";
		// Outside read-along mode, unless originalSound is on, the user's recording replaces the
		// soundtrack: the video is muted and audioPlayer plays the WAV alongside it. With no
		// recording, or if preparing fails, the video volume goes back to full.
		if(!videoMain.readAlongMode && !videoMain.originalSound) {
			File audioFile = new File(info.audioPath);
			if(audioFile.exists() && audioFile.isFile() && audioFile.length() > 0)
				audioPath = audioFile.getAbsolutePath();
		}
		MediaPlayer videoPlayer = videoMain.videoView.mediaPlayer;
		if(!TextUtils.isEmpty(audioPath)) {
			videoPlayer.setVolume(0.0f, 0.0f);
			videoMain.audioPlayer.reset();
			try {
				videoMain.audioPlayer.setDataSource(audioPath);
				videoMain.audioPlayer.prepare();
			} catch(IOException e) {
				e.printStackTrace();
				videoPlayer.setVolume(1.0f, 1.0f);
				return;
			}
			videoMain.audioPlayer.start();
		} else
			videoPlayer.setVolume(1.0f, 1.0f);
	}
	/**
	 * Common reset used before seeking, toggling modes and replaying: back to PLAYING, timer
	 * cancelled, recorder stopped, audio playback stopped and the record button restored. It
	 * leaves recordToken as is; callers clear it when a pending score should be ignored.
	 */
	public final void stopRecording() {
		playState = PlayState.PLAYING;
		if(recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
		if(recorder != null) {
			try {
				recorder.stop();
			} catch(IllegalStateException e) {
				e.printStackTrace();
			}
			recorder = null;
		}
		if(audioPlayer != null && audioPlayer.isPlaying())
			audioPlayer.stop();
		recordText.setText("点击录音");
		recordIcon.setImageLevel(1);
	}
	/**
	 * Starts playback of a local path or proxy URL. mediaType 1 shows the image slideshow with
	 * loop and random set and gives the video view a recorded size of 1 by 1; other types show the
	 * video. Progress is refreshed now and again when the player is prepared and its duration is
	 * known.
	 */
	public final void startVideo(String path) {
		if(mediaType == 1) {
			imageSwitcher.setVisibility(View.VISIBLE);
			videoView.videoWidth = 1;
			videoView.videoHeight = 1;
			imageSwitcher.setImages(singingImages);
			imageSwitcher.loop = true;
			imageSwitcher.random = true;
			imageSwitcher.startSwitch();
		} else {
			imageSwitcher.setVisibility(View.INVISIBLE);
			videoView.setVisibility(View.VISIBLE);
			imageSwitcher.stopSwitch();
		}
		videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				updateProgress(videoView.duration, 0);
			}
		});
		videoView.setVideoPath(path);
		videoView.requestFocus();
		videoView.start();
		playButton.setImageResource(R.drawable.ic_pause);
		playButton.setTag(0);	//设置为正在播放
		updateProgress(videoView.duration, 0);
		// ProgressTicker is created and posted only once per view, so another video reuses the
		// running loop instead of doubling it.
		if(progressTicker == null) {
			progressTicker = new ProgressTicker();
			uiHandler.postDelayed(progressTicker, 0);
		}
		
	}
	/**
	 * Loads the entry at unitInfo.StudyingIndex: a missing list or out-of-range index goes back to
	 * the unit screen; otherwise it requests the sentence track (message 81), records a studied
	 * note in preferences, starts the video and wires the intro tabs, favorite and full-screen
	 * buttons.
	 */
	public final void loadStudyingVideo() {
		if(unitInfo.m_videolist == null) {
			activity.navController.navigate(R.id.id_videounit);
			return;
		}
		if(unitInfo.StudyingIndex < 0 || unitInfo.StudyingIndex >= unitInfo.m_videolist.size()) {
			activity.navController.navigate(R.id.id_videounit);
			return;
		}
		HashMap<String, Object> videoInfo = unitInfo.m_videolist.get(unitInfo.StudyingIndex);
		final int videoId = AudioConverter.parseInt(String.valueOf(videoInfo.get("VideoID")), 0);
		mediaType = AudioConverter.parseInt(String.valueOf(videoInfo.get("MediaType")), 0);
		String videoName = (String) videoInfo.get("VideoName");
		activity.setTitles(unitInfo.unitname, videoName);
		new HttpRequestTask(activity).loadVideoTrack(String.valueOf(81), String.valueOf(videoId));
		SharedPreferences.Editor editor = AppUtils.editPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
		// The preferences key is "ItemStudied" followed by activity.requestState.
		editor.putString(AppUtils.newBuilder("ItemStudied").append(activity.requestState).toString(), "您学习了歌曲 " + videoName);
		editor.apply();
		
		/*  这里视频的加载完全交给VideoView来处理。*/
		/* start local video */
		String fileName = (String) videoInfo.get("FileName");
		// A cached file at the cache path plus book id, "_" and FileName is played if non-empty;
		// otherwise FileURL with "&filename=" and the name appended goes through MainApp's proxy
		// server. A FileName of 2 characters or fewer starts nothing.
		if(fileName != null && fileName.length() > 2) {
			String localPath = AppUtils.appendToString(new StringBuilder().append(MainApp.videoCachePath), MainApp.bookInfo.m_BookID, "_", fileName);
			File localFile = new File(localPath);
			if(localFile.exists() && localFile.isFile() && localFile.length() > 0) {
				startVideo(localPath);
			} else {
				/// 请求加载的是远程路径
				String fileUrl = (String) videoInfo.get("FileURL");
				if(!TextUtils.isEmpty(fileUrl)) {
					String fileName2 = (String) videoInfo.get("FileName");
					if(!TextUtils.isEmpty(fileUrl) && !TextUtils.isEmpty(fileName2)) {
						StringBuilder sb = new StringBuilder();
						sb.append(fileUrl).append("&filename=").append(fileName2);
						String proxyUrl = MainApp.getProxyServer().getProxyUrl(sb.toString());
						///远程视频通过代理服务器播放。
						startVideo(proxyUrl);
					}
				}
			}
		}
		/*-- end local video */
		
		if(MainApp.adsDisabled && !MainApp.bookInfo.m_actived) {
			introText.setVisibility(View.GONE);
			introTab.setVisibility(View.GONE);
		} else {
			// The intro tab appears only when the entry has a Script; its HTML is shown with
			// LinkMovementMethod so links in it respond to taps.
			introText.setMovementMethod(LinkMovementMethod.getInstance());
			String script = (String) videoInfo.get("Script");
			if(!TextUtils.isEmpty(script)) {
				introText.setText(Html.fromHtml(script));
				introTab.setVisibility(View.VISIBLE);
				// The two tabs swap colors and show either introText or sentenceList, never both.
				introTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						introTab.setTextColor(getResources().getColor(R.color.colorWhite));
						introTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
						introText.setVisibility(View.VISIBLE);
						lyricTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
						lyricTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
						sentenceList.setVisibility(View.GONE);
					}
				});
				lyricTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						lyricTab.setTextColor(getResources().getColor(R.color.colorWhite));
						lyricTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
						sentenceList.setVisibility(View.VISIBLE);
						introTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
						introTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
						introText.setVisibility(View.GONE);
					}
				});
			} else {
				introTab.setVisibility(View.GONE);
			}
		}
		
		Drawable drawable;
		if(unitInfo._id == -200) {
			addSongButton.setText("取消");
			drawable = getResources().getDrawable(R.drawable.ic_remove_word);
		} else {
			addSongButton.setText("收藏");
			drawable = getResources().getDrawable(R.drawable.ic_add_word);
		}
		//noinspection DuplicatedCode
		drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
		addSongButton.setCompoundDrawables(null, drawable, null, null);
		addSongButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sent only for a positive video id; funcid 106 matches the message type
				// onDataReceived handles for this request.
				if(videoId > 0) {
					HttpRequestTask requestTask = new HttpRequestTask(activity);
					String funcid = String.valueOf(106);
					String videoid = String.valueOf(videoId);
					String unitid = String.valueOf(unitInfo._id);
					HashMap<String, String> params = AppUtils.mapOf("funcid", funcid, "videoid", videoid);
					params.put("unitid", unitid);
					requestTask.addCommonParams(params);
					requestTask.mode = 1;
					requestTask.url = "https://api.example/v2/userdata/addvideo";
					requestTask.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);
				}
			}
		});
		
		fullScreenLaunched = false;
		fullScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// fullScreenLaunched blocks a second launch and idles ProgressTicker until
				// onActivityResult clears it; a positive position is passed as "time" with request
				// code 11.
				if(fullScreenLaunched)
					return;
				if(TextUtils.isEmpty(videoView.videoPath)) {
					return;
				}
				fullScreenLaunched = true;
				Intent intent = new Intent(activity, FilmPlayOnActivity.class);
				intent.putExtra("title", videoName);
				intent.putExtra("url", videoView.videoPath);
				if(videoView.getCurrentPosition() > 0) {
					intent.putExtra("time", videoView.getCurrentPosition());
				}
				startActivityForResult(intent, 11);
			}
		});
	}
	/**
	 * Resumes from the full-screen player's "result" position, applied only when more than 100 ms
	 * from both ends: for a 60000 ms video, 50 and 59950 are ignored and 30000 is used. The
	 * sentence is then located by end time exactly as SeekBarListener does.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		fullScreenLaunched = false;
		int curTime = 0;
		if(data != null) {
			Bundle bundle = data.getExtras();
			if(bundle != null) {
				curTime = bundle.getInt("result", 0);
			}
		}
		if(curTime > 100 && curTime < (videoView.duration - 100)) {
			resumePosition = curTime;
			if(sentenceCount <= 0) {
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				videoView.seekTo(curTime);
			} else {
				SentenceInfo info = null;
				int targetIndex = -1;
				for(int i = 0; i < sentenceCount; ++i) {
					SentenceInfo item = sentences.get(i);
					int st = item.endTime < 0.001 ? videoView.duration : (int) (item.endTime * 1000.0);
					if(curTime < st) {
						info = item;
						targetIndex = i;
						break;
					}
				}
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				videoView.seekTo(curTime);
				if(info == null || targetIndex == currentIndex)
					return;
				resuming = true;
				if(currentIndex >= 0 && currentIndex < sentenceCount) {
					SentenceInfo item = sentences.get(currentIndex);
					if(item != null && item.highlighted)
						item.highlighted = false;
				}
				currentIndex = targetIndex;
				info.highlighted = true;
				sentenceList.setSelectionFromTop(currentIndex, 0);
				sentenceAdapter.selectedIndex = currentIndex;
				sentenceAdapter.notifyDataSetInvalidated();
				if(readAlongMode)
					showSentence(info);
			}
		}
	}
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is kept for SentenceAdapter.getView.
		this.inflater = inflater;
		currentPath = "VideoMain";
		return inflater.inflate(R.layout.fragment_videomain, container, false);
	}
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		sentenceList = rootView.findViewById(R.id.lvTracklist);
		shieldLayout = rootView.findViewById(R.id.llShield);
		pronunLayout = rootView.findViewById(R.id.llPronun);
		pronunButton = rootView.findViewById(R.id.btPronun);
		pronunText = rootView.findViewById(R.id.tvPronunText);
		recordIcon = rootView.findViewById(R.id.ivRecord);
		recordText = rootView.findViewById(R.id.tvRecord);
		playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
		playRecordText = rootView.findViewById(R.id.tvPlayrecord);
		scoreText = rootView.findViewById(R.id.tvScore);
		shield1 = rootView.findViewById(R.id.ivShield1);
		shield2 = rootView.findViewById(R.id.ivShield2);
		shield3 = rootView.findViewById(R.id.ivShield3);
		shield4 = rootView.findViewById(R.id.ivShield4);
		shield5 = rootView.findViewById(R.id.ivShield5);
		scoreProgress = rootView.findViewById(R.id.pbGetscore);
		playButton = rootView.findViewById(R.id.ibtPalyAudio);
		progressText = rootView.findViewById(R.id.tvProgress);
		endText = rootView.findViewById(R.id.tvEnd);
		seekBar = rootView.findViewById(R.id.sbVideo);
		startText = rootView.findViewById(R.id.tvStart);
		ImageButton previousButton = rootView.findViewById(R.id.ibtPrevious);
		ImageButton nextButton = rootView.findViewById(R.id.ibtNext);
		LinearLayout recordLayout = rootView.findViewById(R.id.llRecord);
		LinearLayout playRecordLayout = rootView.findViewById(R.id.llPlayrecord);
		videoView = rootView.findViewById(R.id.vvVideo);
		imageSwitcher = rootView.findViewById(R.id.aiImage);
		lyricTab = rootView.findViewById(R.id.tab_tvlyric);
		introTab = rootView.findViewById(R.id.tab_tvintro);
		introText = rootView.findViewById(R.id.tv_introduce);
		addSongButton = rootView.findViewById(R.id.btAddsong);
		fullScreenButton = rootView.findViewById(R.id.btFullScreen);
		
		// imageSwitcher is sized to 0.45 of the screen width; this same LayoutParams object is
		// given to videoView further down, so both views share it, and onDataReceived sets its
		// height to 0.67 of the width when a track has no sentences.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageSwitcher.getLayoutParams();
		layoutParams.height = (int) (MainApp.screenWidth * 0.45);
		imageSwitcher.setLayoutParams(layoutParams);
		imageSwitcher.setMaxWidth(layoutParams.width);
		imageSwitcher.setMaxHeight(layoutParams.height);
		
		// Recordings live in the book's audiotemp directory, which onDestroyView deletes; if it
		// cannot be created, setup stops here and nothing below is wired.
		audioDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/audiotemp/";
		File audioDirFile = new File(audioDir);
		if(!audioDirFile.exists()) {
			if(!audioDirFile.mkdirs())
				return;
		}
		// Initial state: no sentence selected, no saved position, an unplayed video and read-along
		// off.
		currentIndex = -1;
		resumePosition = -1;
		resuming = false;
		seeking = false;
		pausedForRecord = false;
		recordPaused = false;
		audioPlayer = new MediaPlayer();
		pronunButton.setTag(false);
		sentences = new ArrayList<>();
		sentenceCount = 0;
		playButton.setTag(-1);
		// Replay completion ends RECORD_PLAYING and re-enables both record controls.
		audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				playState = PlayState.PLAYING;
				playRecordText.setText("播放录音");
				playRecordIcon.setImageLevel(1);
				recordText.setText("点击录音");
				recordIcon.setImageLevel(1);
			}
		});
		// Returning false makes MediaPlayer also call the completion listener above after this
		// reset.
		audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				playState = PlayState.PLAYING;
				playRecordText.setText("无录音");
				playRecordIcon.setImageLevel(0);
				recordText.setText("点击录音");
				recordIcon.setImageLevel(1);
				audioPlayer.reset();
				return false;
			}
		});
		pronunLayout.setVisibility(View.GONE);
		scoreProgress.setVisibility(View.INVISIBLE);
		
		Button btSettings = rootView.findViewById(R.id.btSettings);
		btSettings.setOnClickListener(new SettingsClickListener(this, btSettings));
		loadSettings();
		pronunButton.setOnClickListener(new PronunToggleListener());
		recordLayout.setOnClickListener(new RecordClickListener());
		playRecordLayout.setOnClickListener(new RecordPlayListener());
		sentenceList.setOnItemClickListener(new ItemClickListener());
		playButton.setOnClickListener(playClickListener = new PlayClickListener());
		seekBar.setOnSeekBarChangeListener(seekListener = new SeekBarListener());
		// Consuming touches outside PLAYING keeps the bar from being dragged during recording,
		// evaluation or replay.
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return playState != PlayState.PLAYING;
			}
		});
		///上一句
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without sentences, previous and next jump by a twentieth of the duration: 10000
				// ms for a 200000 ms video.
				if(sentenceCount <= 0) {
					int curPosition = videoView.getCurrentPosition() - videoView.duration / 20;
					playButton.setImageResource(R.drawable.ic_pause);
					playButton.setTag(0);
					videoView.seekTo(curPosition);
				} else {
					if(currentIndex - 1 < 0)
						return;
					playSentence(videoMain.this, currentIndex - 1);
				}
			}
		});
		///下一句
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(sentenceCount <= 0) {
					int curPosition = videoView.getCurrentPosition() + videoView.duration / 20;
					playButton.setImageResource(R.drawable.ic_pause);
					playButton.setTag(0);
					videoView.seekTo(curPosition);
				} else {
					// sentenceList.getCount() is the adapter's count, the size of sentences.
					if(currentIndex + 1 >= sentenceList.getCount())
						return;
					playSentence(videoMain.this, currentIndex + 1);
				}
			}
		});
		ProgressBar progressBar = rootView.findViewById(R.id.pbLoading);
		videoView.setLoadingVisibility(progressBar, 0);
		videoView.setLayoutParams(layoutParams);
		videoView.videoWidth = layoutParams.width;
		videoView.videoHeight = layoutParams.height;
		// End of video: completed idles ProgressTicker, the current row loses its highlight and
		// the tag returns to -1. onCompleteMode 1 then replays through the play button's ended
		// branch; 2 moves to the next video, wrapping to 0, and shows PurchaseDialog when its
		// UserType is 0 or below, otherwise reloads this screen for it.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.completed = true;	//已播放到结束...
				int totalTime = videoView.duration;
				updateProgress(totalTime, totalTime);
				if(sentenceCount > 0 && currentIndex >= 0 && currentIndex < sentenceCount) {
					SentenceInfo sentence = sentences.get(currentIndex);
					if(sentence != null && sentence.highlighted) {
						sentence.highlighted = false;
						sentenceAdapter.notifyDataSetInvalidated();
					}
				}
				playButton.setImageResource(R.drawable.ic_bottom_play);
				playButton.setTag(-1);	//设置为播放结束了
				if(mediaType == 1)
					imageSwitcher.stopSwitch();
				if(onCompleteMode == 1) {
					playClickListener.onClick(playButton);
				} else if(onCompleteMode == 2) {
					int position = unitInfo.StudyingIndex + 1;
					if(position >= unitInfo.m_videolist.size())
						position = 0;
					HashMap<String, Object> videoInfo = unitInfo.m_videolist.get(position);
					if(videoInfo == null)
						return;	///得到下一个视频时需要权限检查
					int userType = AudioConverter.parseInt(String.valueOf(videoInfo.get("UserType")), 0);
					if(userType <= 0) {
						(new PurchaseDialog(activity)).show();
					} else {
						activity.stopPlaying();
						unitInfo.StudyingIndex = position;
						activity.navController.navigate(R.id.id_videomain);
					}
				}
			}
		});
		// A failing video at videoPath is deleted if it is a local file, so loadStudyingVideo
		// falls back to the remote URL next time; the player is then reset.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				File badFile = new File(videoView.videoPath);
				if(badFile.isFile() && badFile.exists()) {
					badFile.delete();
				}
				mp.reset();
				return false;
			}
		});
		// uiHandler and the adapter must exist before loadStudyingVideo runs, since startVideo
		// posts ProgressTicker to uiHandler and onDataReceived notifies the adapter.
		uiHandler = new Handler(Looper.getMainLooper());
		sentenceAdapter = new SentenceAdapter(sentences);
		sentenceList.setAdapter(sentenceAdapter);
		// Otherwise message 80 is requested; its reply sets StudyingIndex to 0 and calls
		// loadStudyingVideo.
		if(unitInfo.StudyingIndex < 0) {	//为-1时还没加载视频
			new HttpRequestTask(activity).loadVideoList(String.valueOf(80),
					String.valueOf(MainApp.bookInfo.m_BookID), String.valueOf(unitInfo._id));
		} else {
			loadStudyingVideo();
		}
	}
	/**
	 * Reads the four playback options from the "YSMJFiles" preferences; readContinue defaults to
	 * true, the others to 0 or false.
	 */
	public final void loadSettings() {
		SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
		showTextMode = preferences.getInt("VideoShowTextMode", 0);
		onCompleteMode = preferences.getInt("OnCompleteMode", 0);
		originalSound = preferences.getBoolean("VideoOriginalSound", false);
		readContinue = preferences.getBoolean("VideoReadTextContinue", true);
	}
	public ImageView shield1, shield2, shield3, shield4, shield5;
	/**
	 * Empties all five shields and shows their row; used before a new recording and for unscored
	 * or non-scoreable sentences.
	 */
	@SuppressLint("UseCompatLoadingForDrawables")
	public final void resetShields() {
		shield1.setImageResource(R.drawable.ic_shield_full_u);
		shield2.setImageResource(R.drawable.ic_shield_full_u);
		shield3.setImageResource(R.drawable.ic_shield_full_u);
		shield4.setImageResource(R.drawable.ic_shield_full_u);
		shield5.setImageResource(R.drawable.ic_shield_full_u);
		shieldLayout.setVisibility(View.VISIBLE);
	}
	public ProgressBar scoreProgress;
	public AutoSwitchImageView imageSwitcher;
	public TextView	recordText,
			playRecordText,
			pronunText,
			scoreText,
			progressText,
			endText,
			startText,
			lyricTab,
			introTab,
			introText;
	public ImageView	recordIcon,
			playRecordIcon;
	public ImageButton	playButton;
	public Button		pronunButton,
			addSongButton,
			fullScreenButton;
	public LinearLayout pronunLayout, shieldLayout;
	public LayoutInflater inflater;
	public SeekBar seekBar;
	public AudioRecorder recorder;
	/**
	 * Releases everything the view owns: the ticker loop, replay player, timer and recorder, then
	 * deletes audioDir with every recording made on this screen.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(uiHandler != null && progressTicker != null) {
			uiHandler.removeCallbacks(progressTicker);
			progressTicker = null;
		}
		if(audioPlayer != null) {
			if(audioPlayer.isPlaying())
				audioPlayer.stop();
			audioPlayer.release();
			audioPlayer = null;
		}
		if(recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
		if(recorder != null) {
			recorder.release();
			recorder = null;
		}
		AudioConverter.deleteDir(audioDir);
	}
	@Override
	public void onPause() {
		// The saved position is what onResume seeks back to; the tag marks the video as paused.
		super.onPause();
		resumePosition = videoView.getCurrentPosition();
		playButton.setImageResource(R.drawable.ic_bottom_play);
		playButton.setTag(1);	//设置为暂停
		videoView.pause();
	}
	@Override
	public void onResume() {
		// Seeks to the saved position and marks the button as playing; 0 or the unset -1 leaves
		// the player alone.
		super.onResume();
		if(resumePosition > 0) {
			playButton.setImageResource(R.drawable.ic_pause);
			playButton.setTag(0);	//设置为播放
			videoView.seekTo(resumePosition);
		}
	}
	/**
	 * Sets the bar's range to videoEnd and shows both times as m:ss.mmm: 125340 ms gives 2 min, 5
	 * s, 340 ms, "2:05.340". The listener is detached around setProgress so SeekBarListener does
	 * not react to this update.
	 */
	public final void updateProgress(int videoEnd, int position) {
		startText.setText("0:00.000");
		seekBar.setMax(videoEnd);
		int totalSeconds = videoEnd / 1000;
		int fractionMs = videoEnd % 1000;
		int totalMinutes = totalSeconds / 60;
		totalSeconds %= 60;
		String girl = String.format(Locale.CHINESE, "%d:%02d.%03d", totalMinutes, totalSeconds, fractionMs);
		endText.setText(girl);
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setProgress(position);
		seekBar.setOnSeekBarChangeListener(seekListener);
		totalSeconds = position / 1000;
		fractionMs = position % 1000;
		totalMinutes = totalSeconds / 60;
		totalSeconds %= 60;
		String boy = String.format(Locale.CHINESE, "%d:%02d.%03d", totalMinutes, totalSeconds, fractionMs);
		progressText.setText(boy);
	}
}
