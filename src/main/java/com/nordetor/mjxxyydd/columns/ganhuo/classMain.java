/*
 * Runs a lesson player screen: it lists the lessons of the current unit, plays the chosen lesson
 * either as audio with timed slide images or as video, and pauses playback at timed points to show
 * exercise dialogs. onViewCreated wires the views and listeners and ends by calling loadLesson.
 * loadLesson resets the per-lesson state, requests the slide and exercise lists, and starts
 * playback through startPlayback, sometimes after a starter clip. A ProgressTicker posted on a
 * main-thread Handler polls the player every 27 ms to swap slides, raise exercises and refresh the
 * time labels. Seeking, previous/next and the full-screen return all rebuild
 * slideIndex/nextSlideTime and exerIndex/exerTime so the ticker resumes from the new position.
 */
package com.nordetor.mjxxyydd.columns.ganhuo;

import app.core.base.PurchaseDialog;
import app.media.BitmapLoader;
import app.media.DownloadTask;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.exercise.dialog.ExerciseDialog;
import app.base.core.tools.media.AudioConverter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;
import com.nordetor.mjxxyydd.userdata.SlideData;
import com.nordetor.mjxxyydd.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class classMain extends HostFragment {
	public ListView lvLessonlist;
	public ImageButton ibtPalyAudio;
	public TextView tvStart, tvEnd, tvProgress, tvFullScreen, tvInfo;
	public SeekBar sbVideo;
	public ImageView ivSlide;
	public CustomVideoView vvVideo;
	public ProgressBar pbLoading;

	/**
	 * lessonType 0 selects the MediaPlayer-and-slides path; any value above 0 is handled as video.
	 * duration is in milliseconds and stays 0 until the matching prepared listener sets it.
	 */
	public int lessonType, duration;  //0:mp3,1:mp4
	public String fileUrl,fileName, lessonDir, localPath;
	public MediaPlayer audioPlayer;

	/**
	 * completed and userSeeking make the ticker skip its work and only reschedule itself.
	 * starterPlaying marks that the intro clip, not the lesson, is in vvVideo.
	 */
	public boolean completed, userSeeking, starterPlaying;
	public Handler handler;
	public ProgressTicker progressTask;

	public ArrayList<SlideData> slides;
	/**
	 * slideIndex is the slide to show once playback passes nextSlideTime, so the slide on screen
	 * is normally slideIndex-1. exerIndex starts at -1 with exerTime -1, which makes the first
	 * tick load the first exercise time instead of showing a dialog.
	 */
	public int slideIndex, nextSlideTime,exerIndex, exerTime;
	public String currentPhotoPath;
	public ArrayList<ExerData> exercises;
	public ExerciseDialog exerDialog;
	/**
	 * Playback position in ms saved when video is paused. It is reset to -1 per lesson, and
	 * onResume seeks only when it is above 0.
	 */
	public int savedPosition;
	/**
	 * Names of files already in lessonDir plus downloads started here. Exercise media whose name
	 * is in it are not fetched again. It must be filled by loadLesson before the exercise response
	 * is parsed.
	 */
	public List<String> downloadedFiles;
	/**
	 * Captured once when the fragment is constructed, so later lesson switches change
	 * StudyingIndex on this same unit object.
	 */
	public final BookInfo.UnitInfo unit = MainApp.bookInfo.m_CurrentUnit;

	public String lessonInfo, teacherInfo;


	/**
	 * Polls the active player and drives slides, exercises and labels. It reposts itself every 27
	 * ms until removeCallbacks is called in loadLesson or onDestroyView.
	 */
	public class ProgressTicker implements Runnable{
		@Override
		public void run() {
			int currentTime;
			if(lessonType==0){ //mp3
				if(completed||userSeeking) {
					handler.postDelayed(this, 27);
					return;
				}

				currentTime=audioPlayer.getCurrentPosition();
				// Only the audio path has slides. Once playback passes nextSlideTime the pending
				// slide is shown, unless its path equals the one already shown.
				if(currentTime>nextSlideTime && slides !=null && slideIndex<slides.size()) {
					SlideData slide=slides.get(slideIndex);
					if(currentPhotoPath==null||!currentPhotoPath.equals(lessonDir+ slide.photo)){
						currentPhotoPath=lessonDir+ slide.photo;
						File photo=new File(currentPhotoPath);
						if(photo.exists())
							ivSlide.setImageURI(Uri.fromFile(photo));
						else {
							// Missing images are fetched from photourl in the background, saved to
							// currentPhotoPath, and shown when the bitmap arrives.
							new BitmapLoader(bitmap -> ivSlide.setImageBitmap(bitmap), true).executeOnExecutor(HttpRequestTask.cachedPool, slide.photourl, currentPhotoPath);
						}
						// On the last slide slideIndex stays put, so the photo-path check above
						// stops the same image being reloaded on every tick.
						if(slideIndex+1<slides.size()) {
							slideIndex++;
							SlideData nslide = slides.get(slideIndex);
							nextSlideTime = nslide.slidetime;
						}
					}
				}
			}
			else{
				if(vvVideo.preparing||completed||vvVideo.errorState||userSeeking){
					handler.postDelayed(this, 27);
					return;
				}
				currentTime=vvVideo.getCurrentPosition();
			}

			// The first pass with exerIndex -1 only advances to index 0 and sets exerTime. Later
			// passes show the dialog once time passes exerTime. exerDialog being non-null blocks a
			// second dialog until ExerciseResultListener clears it.
			if(currentTime>exerTime&&exercises!=null){
				if(exerIndex>=0){
					if(exerDialog==null&&exerIndex<exercises.size()){ //display Exercise
						if(lessonType==0)
							audioPlayer.pause();
						else {
							// The video position is kept before pausing so it can be restored on
							// resume.
							savedPosition=vvVideo.getCurrentPosition();
							vvVideo.pause();
						}

						ExerData exer=exercises.get(exerIndex);
						exerDialog = new ExerciseDialog(activity, exer,new ExerciseResultListener());
						Dialog dialog = exerDialog.dialog;
						if(dialog!=null&&dialog.getWindow()!=null){
							dialog.getWindow().setContentView(exerDialog.rootView);
							// The dialog fills the width and 88% of the screen height, e.g. 1760
							// px on a 2000 px screen.
							dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (MainApp.screenHeight * 0.88));
							dialog.setCancelable(true);
							dialog.show();
						}
					}
				}
				else if(++exerIndex<exercises.size()) { //seek to next Exercise
					if (exerIndex >= 0) {
						ExerData exer = exercises.get(exerIndex);
						exerTime = exer.exertime;
					}
				}
			}
			updateTimeLabels(duration,currentTime);
			handler.postDelayed(this, 27);
		}
	}

	/**
	 * Order matters. The old ticker and audio player are torn down first, StudyingIndex is read to
	 * pick the lesson, downloadedFiles is listed before the exercise request goes out, and handler
	 * is created before startPlayback posts the ticker.
	 */
	public final void loadLesson(){
		if(handler!=null&&progressTask!=null) {
			handler.removeCallbacks(progressTask);
			progressTask=null;
		}
		if(audioPlayer!=null){
			if(audioPlayer.isPlaying())
				audioPlayer.stop();
			audioPlayer.release();
			audioPlayer=null;
		}
		lvLessonlist.setVisibility(View.VISIBLE);
		tvInfo.setVisibility(View.GONE);

		vvVideo.setLoadingVisibility(pbLoading,View.GONE);
		HashMap<String,Object> lesson = unit.m_classlist.get(unit.StudyingIndex);
		int lessonID;
		String lessonName;
		// Lists lessonDir so onDataReceived can skip media that already exist on disk.
		downloadedFiles= AudioConverter.listFileNames(lessonDir);
		fileName = (String) lesson.get("FileName");
		lessonID=(int)lesson.get("LessonID");
		lessonType=(int)lesson.get("LessonType");
		lessonName=(String)lesson.get("LessonName");
		fileUrl=(String)lesson.get("FileURL");
		activity.setTitles("",lessonName);
		slideIndex = 0;
		nextSlideTime = 0;
		// Rewinds slide and exercise tracking to the start of the new lesson, as described on the
		// fields above.
		exerIndex = -1;
		exerTime = -1;
		exerDialog = null;
		savedPosition = -1;

		// Button tag -1 means nothing is playing yet. PlayClickListener acts only on 0 (playing)
		// and 1 (paused), so taps before playback starts are ignored.
		ibtPalyAudio.setTag(Integer.valueOf(-1));
		ivSlide.setVisibility(View.GONE);
		vvVideo.setVisibility(View.VISIBLE);
		if(lessonType==0) {
			audioPlayer = new MediaPlayer();
			audioPlayer.setOnCompletionListener(mp -> {
				completed = true;
			});
			// Returning false from a MediaPlayer error listener makes the completion listener run,
			// so an audio error also sets completed and halts ticker updates.
			audioPlayer.setOnErrorListener((mp, what, extra) -> false);
			audioPlayer.setOnPreparedListener(mp -> duration = mp.getDuration());

			// Slides are requested only for audio lessons. The funcid values 147 and 148 pair with
			// the typeID branches in onDataReceived.
			HttpRequestTask mChapterTask = new HttpRequestTask(activity);
			HashMap<String,String> params = new HashMap<>();
			params.put("funcid", String.valueOf(147));
			params.put("lessonid", String.valueOf(lessonID));
			mChapterTask.addCommonParams(params);
			mChapterTask.mode = 1;
			mChapterTask.url = "https://api.lessons.example/v2/Lesson/slide";
			mChapterTask.executeOnExecutor(HttpRequestTask.cachedPool);
		}

		HttpRequestTask mChapterTask = new HttpRequestTask(activity);
		HashMap<String,String> params = new HashMap<>();
		params.put("funcid", String.valueOf(148));
		params.put("lessonid", String.valueOf(lessonID));
		params.put("typelist","");
		mChapterTask.addCommonParams(params);
		mChapterTask.mode = 1;
		mChapterTask.url = "https://api.lessons.example/v2/Lesson/slideexer";
		mChapterTask.executeOnExecutor(HttpRequestTask.cachedPool);

		tvFullScreen.setVisibility(View.GONE);

		handler = new Handler(Looper.getMainLooper());

		// play
		if(lessonType>0 && unit.StudyingIndex==0){
			if((new File(MainApp.filesPath +"/starter.mp4")).exists()) {
				starterPlaying=true;
				vvVideo.setVideoPath(MainApp.filesPath +"/starter.mp4");
				vvVideo.requestFocus();
				vvVideo.start();
			}
			else
				startPlayback();
		}
		else
			startPlayback();

		// Records a message naming the studied lesson under a key suffixed with the activity's
		// requestState.
		SharedPreferences.Editor ed= activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
		ed.putString("ItemStudied"+ activity.requestState,"您学习了课程 "+ lessonName);
		ed.apply();
		//course info,teach info
		this.lessonInfo =(String)lesson.get("LessonInfo");
		this.teacherInfo =(String)lesson.get("TeacherInfo");
	}

	/**
	 * Scans exercises from max(fromIndex,0) through toIndex and makes the first one whose time is
	 * after toTime the pending one. Example: times 3000, 9000, 15000 and toTime 10000 give
	 * exerIndex 2 and exerTime 15000. If none qualifies, exerIndex and exerTime are left
	 * unchanged.
	 */
	public final void seekExercise(int fromIndex,int toIndex,int toTime){
		if (exercises != null)
		{
			for (fromIndex = Math.max(fromIndex, 0); fromIndex <= toIndex && fromIndex < exercises.size(); fromIndex++) {
				ExerData exer = exercises.get(fromIndex);
				int exerTime = exer.exertime;
				if (exerTime > toTime) {
					this.exerIndex = fromIndex;
					this.exerTime = exerTime;
					break;
				}
			}
		}
	}

	/**
	 * Formats both times as m:ss.t with tenths taken from the hundreds digit. Example: 125430 ms
	 * gives min 2, sec 5 and (1254 % 10) = 4, shown as "2:05.4". The seek bar range and position
	 * use the same millisecond values.
	 */
	public final void updateTimeLabels(int duration,int timeMs) {
		tvStart.setText("0:00.0");
		sbVideo.setMax(duration);

		int min = duration / 1000 / 60;
		int sec = (duration / 1000) - (min * 60);
		int ms= (duration / 100)%10;
		String time = String.format(Locale.CHINESE, "%d:%02d.%01d", min, sec, ms);
		tvEnd.setText(time);

		sbVideo.setProgress(timeMs);

		min = timeMs / 1000 / 60;
		sec = (timeMs / 1000) - (min * 60);
		ms= (timeMs / 100)%10;
		time = String.format(Locale.CHINESE, "%d:%02d.%01d", min, sec, ms);
		tvProgress.setText(time);
	}

	/**
	 * Plays from a cached file named <bookID>_<fileName> when it exists and is non-empty.
	 * Otherwise it plays from the proxy URL, with the file name appended to the query. It needs
	 * handler set by loadLesson, and it posts the ticker only when none is running.
	 */
	public final void startPlayback(){
		tvFullScreen.setVisibility(View.VISIBLE);
		completed = false;
		if(lessonType==0){
			vvVideo.setVisibility(View.GONE);
			ivSlide.setVisibility(View.VISIBLE);
			try {
				localPath=MainApp.videoCachePath +MainApp.bookInfo.m_BookID+"_"+fileName;
				File cached=new File(localPath);
				if(!cached.exists()||cached.length()<=0)
					localPath= MainApp.getProxyServer().getProxyUrl(fileUrl+"&filename="+fileName);

				// prepare() is synchronous, so the prepared listener has already set duration
				// before start. On an IOException it returns early, leaving the button tag at -1
				// and no ticker posted.
				audioPlayer.setDataSource(localPath);
				audioPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			audioPlayer.start();
		}else{
			vvVideo.setLoadingVisibility(pbLoading,View.VISIBLE);
			localPath=MainApp.videoCachePath +MainApp.bookInfo.m_BookID+"_"+fileName;
			File cached=new File(localPath);
			if(!cached.exists()||cached.length()<=0)
				localPath= MainApp.getProxyServer().getProxyUrl(fileUrl+"&filename="+fileName);
			vvVideo.setVideoPath(localPath);
			vvVideo.requestFocus();
			vvVideo.start();
		}
		ibtPalyAudio.setImageResource(R.drawable.ic_pause);
		ibtPalyAudio.setTag(Integer.valueOf(0));

		updateTimeLabels(duration,0);

		// The null check stops a second ticker from being posted when startPlayback runs again
		// after the starter clip.
		if (progressTask == null) {
			progressTask = new ProgressTicker();
			handler.postDelayed(progressTask, 0);
		}
	}

	/**
	 * Renders each lesson row by UserType. A value of 0 or below is locked (dark background, lock
	 * icon). Values 1 to 99 show the free badge. Values of 100 or more show neither.
	 */
	public class LessonAdapter extends BaseAdapter {
		public final ArrayList<HashMap<String, Object>> items;
		public LayoutInflater inflater;

		public LessonAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
			this.items = items;
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the view tag instead of looking up the
			// child views again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_videosection, parent, false);
				holder = new ViewHolder();
				holder.rlSection = convertView.findViewById(R.id.rlSection);
				holder.tvSectionName = convertView.findViewById(R.id.tvSectionName);
				holder.tvSubName = convertView.findViewById(R.id.tvSubName);
				holder.tvFree = convertView.findViewById(R.id.tvFree);
				holder.ivLock = convertView.findViewById(R.id.ivLock);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, Object> item = items.get(position);
			String LessonName=(String) item.get("LessonName");
			String SubName=(String) item.get("SubName");
			int UserType=(int) item.get("UserType");

			holder.tvSectionName.setText(LessonName);
			holder.tvSubName.setText(SubName);
			if(UserType<=0) {
				holder.rlSection.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
				holder.ivLock.setVisibility(View.VISIBLE);
				holder.tvFree.setVisibility(View.GONE);
			}
			else {
				holder.rlSection.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				holder.ivLock.setVisibility(View.GONE);
				if( UserType<100) //free
					holder.tvFree.setVisibility(View.VISIBLE);
				else
					holder.tvFree.setVisibility(View.GONE);
			}

			return convertView;
		}

		public class ViewHolder {
			public RelativeLayout rlSection;
			public TextView tvSectionName, tvSubName,tvFree;
			public ImageView ivLock;
		}
	}

	public class LessonClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Locked lessons open the purchase dialog and leave the current lesson playing.
			// Otherwise playback is stopped, and StudyingIndex is set before loadLesson because
			// loadLesson reads it.
			HashMap<String,Object> lesson = unit.m_classlist.get(position);
			int UserType=(int) lesson.get("UserType");
			if(UserType<=0){
				PurchaseDialog suodlg=new PurchaseDialog(activity);
				suodlg.show();
				return;
			}

			activity.stopPlaying();
			unit.StudyingIndex=position;
			loadLesson();

		}
	}

	public class PlayClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {

			// Toggles between tag 0 (playing, pause icon) and 1 (paused, play icon). Any other
			// tag, such as -1 before playback starts, does nothing.
			int mTag = (int) v.getTag();
			if (mTag ==0) {
				ibtPalyAudio.setImageResource(R.drawable.ic_bottom_play);
				ibtPalyAudio.setTag(Integer.valueOf(1));
				if(lessonType==0) {
					audioPlayer.pause();
				}else{
					vvVideo.pause();
				}
			} else if (mTag==1) {
				ibtPalyAudio.setImageResource(R.drawable.ic_pause);
				ibtPalyAudio.setTag(Integer.valueOf(0));
				if(lessonType==0) {
					audioPlayer.start();
				}else{
					vvVideo.start();
				}
			}
		}
	}

	/**
	 * While the thumb is dragged, userSeeking freezes the ticker and onProgressChanged alone
	 * updates the labels. For video, each callback returns early if there is no MediaPlayer or the
	 * view is in an error state.
	 */
	public class SeekListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(lessonType!=0 && vvVideo.mediaPlayer==null)
				return;

			if (lessonType!=0 && vvVideo.errorState) return;

			updateTimeLabels(duration,progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if(lessonType!=0 && vvVideo.mediaPlayer==null)
				return;

			if (lessonType!=0 && vvVideo.errorState)return;

			userSeeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Ignores releases whose start was rejected, so userSeeking is only cleared by the
			// branch that performs the seek.
			if(!userSeeking)return;

			int newTime = seekBar.getProgress();
			if(lessonType==0){
				userSeeking = false;
				ibtPalyAudio.setImageResource(R.drawable.ic_pause);
				ibtPalyAudio.setTag(Integer.valueOf(0));
				audioPlayer.seekTo(newTime);
				audioPlayer.start();

				// Finds the first slide after newTime as the pending one and shows the last slide
				// at or before it. Example: slides at 0, 5000 and 12000 with newTime 7000 give
				// slideIndex 2, nextSlideTime 12000, and slide 1 on screen.
				if(slides!=null) {
					SlideData thisSlide=null;
					for(int i = 0; i< slides.size(); i++) {
						SlideData slide = slides.get(i);
						if (slide.slidetime > newTime) {
							slideIndex = i;
							nextSlideTime = slide.slidetime;
							break;
						}
						thisSlide = slide;
					}
					if(thisSlide!=null) {
						if(currentPhotoPath==null||!currentPhotoPath.equals(lessonDir+ thisSlide.photo)){
							currentPhotoPath=lessonDir+ thisSlide.photo;
							File photo=new File(currentPhotoPath);
							if(photo.exists())
								ivSlide.setImageURI(Uri.fromFile(photo));
							else {
								new BitmapLoader(bitmap -> ivSlide.setImageBitmap(bitmap), true).executeOnExecutor(HttpRequestTask.cachedPool, thisSlide.photourl, currentPhotoPath);
							}
						}
					}
				}

				if(exercises!=null) seekExercise(0, exercises.size()-1,newTime);
			}else{ //mp4
				if(vvVideo.mediaPlayer==null)
					return;
				if (vvVideo.errorState)return;
				userSeeking = false;
				ibtPalyAudio.setImageResource(R.drawable.ic_pause);
				ibtPalyAudio.setTag(Integer.valueOf(0));
				vvVideo.seekTo(newTime);

				// The exercise is picked from the player's reported position after seekTo, not
				// from the thumb value.
				if(exercises!=null) seekExercise(0, exercises.size()-1,vvVideo.getCurrentPosition());
			}
		}
	}

	/**
	 * Clears exerDialog so the ticker may show the next dialog, advances to the next exercise time
	 * if one remains, and restarts the paused player.
	 */
	public class ExerciseResultListener implements ExerciseDialog.ExerciseCallback {
		@Override
		public void exerComplete() {
			exerDialog = null;
			if(++exerIndex<exercises.size())
				exerTime = exercises.get(exerIndex).exertime;
			if(lessonType==0)
				audioPlayer.start();
			else
				vvVideo.start();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		currentPath="ClassMain";
		return inflater.inflate(R.layout.fragment_classmain, container, false);
	}

	@Override
	public void onViewCreated(@NonNull  View itemView, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(itemView, savedInstanceState);
		lvLessonlist=rootView.findViewById(R.id.lvLessonlist);
		ibtPalyAudio=rootView.findViewById(R.id.ibtPalyAudio);
		tvProgress = rootView.findViewById(R.id.tvProgress);
		tvEnd = rootView.findViewById(R.id.tvEnd);
		sbVideo = rootView.findViewById(R.id.sbVideo);
		tvStart = rootView.findViewById(R.id.tvStart);
		ImageButton ibtPrevious = rootView.findViewById(R.id.ibtPrevious);
		ImageButton ibtNext = rootView.findViewById(R.id.ibtNext);
		vvVideo = rootView.findViewById(R.id.vvVideo);
		ivSlide = rootView.findViewById(R.id.ivSlide);
		pbLoading = rootView.findViewById(R.id.pbLoading);
		tvFullScreen = rootView.findViewById(R.id.tvFullScreen);
		TabLayout tlTitle = rootView.findViewById(R.id.tlTitle);
		tvInfo=rootView.findViewById(R.id.tvInfo);
		lessonDir = MainApp.filesPath +"/book"+MainApp.bookInfo.m_BookID+"/lesson/";
		// Slide images and exercise media are downloaded into this per-book directory.
		// isInsideLessonDir checks names against it.
		new File(lessonDir).mkdirs(); // slides and exercise media are saved here

		FrameLayout.LayoutParams flp= (FrameLayout.LayoutParams)vvVideo.getLayoutParams();
		// The video box height is 67% of the screen width, e.g. 724 px for 1080. ivSlide takes the
		// same params so slides fill the same area.
		int height=(int)(MainApp.screenWidth * 0.67);
		flp.height=height;
		vvVideo.setLayoutParams(flp);
		vvVideo.videoWidth = flp.width;
		vvVideo.videoHeight = flp.height;
		ivSlide.setLayoutParams(flp);
		// Ignored once the fragment is stopped. The end of the starter clip starts the lesson. The
		// end of the lesson marks it completed and pins the labels at full length.
		vvVideo.setOnCompletionListener(mp -> {
			if(stopped) return;
			if(starterPlaying){
				starterPlaying=false;
				startPlayback();
			}else {
				completed = true;
				updateTimeLabels(duration, duration);
			}
		});
		vvVideo.setOnErrorListener((mp, what, extra) -> {
			// Deletes the file at the failing video path, if it is a file, so the next
			// startPlayback finds no cache and goes through the proxy URL again.
			File errorfile=new File(vvVideo.videoPath);
			if(errorfile.isFile())
				if(errorfile.exists())
					errorfile.delete();

			mp.reset();
			return false;
		});
		// Prepared events from the starter clip are ignored, so duration reflects only the lesson
		// video.
		vvVideo.setMyPreparedListener(mp -> {
			if(!starterPlaying&&lessonType>0) {
				duration = vvVideo.duration;
				updateTimeLabels(duration, 0);
				vvVideo.setLoadingVisibility(pbLoading, View.GONE);
			}
		});

		ibtPalyAudio.setOnClickListener(new PlayClickListener());
		sbVideo.setOnSeekBarChangeListener(new SeekListener());

		// For audio, slideIndex-2 is the slide before the one on screen. Example: slides at 0,
		// 5000 and 12000 with slide 1 shown (slideIndex 2) seek to 0, show slide 0, and set
		// slideIndex 1 and nextSlideTime 5000. For video it steps back a tenth of the duration.
		ibtPrevious.setOnClickListener(v -> {
			if(lessonType==0){
				if(slides==null||slideIndex-2<0) return;

				SlideData thisSlide=slides.get(slideIndex-2);
				int newTime=thisSlide.slidetime;
				ibtPalyAudio.setImageResource(R.drawable.ic_pause);
				ibtPalyAudio.setTag(Integer.valueOf(0));
				audioPlayer.seekTo(newTime);
				audioPlayer.start();

				if(currentPhotoPath==null||!currentPhotoPath.equals(lessonDir+ thisSlide.photo)){
					currentPhotoPath=lessonDir+ thisSlide.photo;
					File photo=new File(currentPhotoPath);
					if(photo.exists())
						ivSlide.setImageURI(Uri.fromFile(photo));
					else {
						new BitmapLoader(bitmap -> ivSlide.setImageBitmap(bitmap), true).executeOnExecutor(HttpRequestTask.cachedPool, thisSlide.photourl, currentPhotoPath);
					}
				}
				slideIndex--;
				SlideData slide=slides.get(slideIndex);
				nextSlideTime =slide.slidetime;
				// Searches only up to the current exerIndex, because going back can only move the
				// pending exercise earlier.
				seekExercise(0, exerIndex,newTime);
			}else{ //mp4
				int newTime=vvVideo.getCurrentPosition();
				ibtPalyAudio.setImageResource(R.drawable.ic_pause);
				ibtPalyAudio.setTag(Integer.valueOf(0));
				vvVideo.seekTo(newTime-duration/10);

				seekExercise(0, exerIndex,vvVideo.getCurrentPosition());
			}
		});

		// For audio it jumps to the pending slide's time and shows that slide. For video it jumps
		// ahead a tenth of the duration, e.g. 60000 ms in a 600000 ms lesson. Either way the
		// exercise search starts from the current exerIndex.
		ibtNext.setOnClickListener(v -> {
			if(lessonType==0){
				if(slides==null||slideIndex>=slides.size()) return;

				int newTime=nextSlideTime;
				ibtPalyAudio.setImageResource(R.drawable.ic_pause);
				ibtPalyAudio.setTag(Integer.valueOf(0));
				audioPlayer.seekTo(newTime);
				audioPlayer.start();

				SlideData thisSlide=slides.get(slideIndex);
				if(thisSlide!=null) {
					if(currentPhotoPath==null||!currentPhotoPath.equals(lessonDir+ thisSlide.photo)){
						currentPhotoPath=lessonDir+ thisSlide.photo;
						File photo=new File(currentPhotoPath);
						if(photo.exists())
							ivSlide.setImageURI(Uri.fromFile(photo));
						else {
							new BitmapLoader(bitmap -> ivSlide.setImageBitmap(bitmap), true).executeOnExecutor(HttpRequestTask.cachedPool, thisSlide.photourl, currentPhotoPath);
						}
					}
				}
				if(slideIndex+1<slides.size()) {
					slideIndex++;
					SlideData nslide = slides.get(slideIndex);
					nextSlideTime = nslide.slidetime;
				}
				if(exercises!=null) seekExercise(exerIndex, exercises.size()-1,newTime);
			}else{ //mp4
				int newTime=vvVideo.getCurrentPosition();
				ibtPalyAudio.setImageResource(R.drawable.ic_pause);
				ibtPalyAudio.setTag(Integer.valueOf(0));
				vvVideo.seekTo(newTime+duration/10);

				if(exercises!=null) seekExercise(exerIndex, exercises.size()-1,vvVideo.getCurrentPosition());
			}
		});

		LessonAdapter v_Adapter = new LessonAdapter(activity, unit.m_classlist);
		lvLessonlist.setAdapter(v_Adapter);
		lvLessonlist.setOnItemClickListener(new LessonClickListener());

		tvInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Tab 0 shows the lesson list. Tabs 1 and 2 show the lesson info or teacher info text
		// loaded by loadLesson.
		tlTitle.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int index=tab.getPosition();
				if(index==0) {
					lvLessonlist.setVisibility(View.VISIBLE);
					tvInfo.setVisibility(View.GONE);
				}
				else if(index==1||index==2){
					lvLessonlist.setVisibility(View.GONE);
					tvInfo.setVisibility(View.VISIBLE);
					switch (index){
						case 1:
							tvInfo.setText(lessonInfo);
							break;
						case 2:
							tvInfo.setText(teacherInfo);
							break;
					}
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// Pauses playback and opens FullScreenClass with the playing path and position, plus the
		// slide list for audio. Request code 11 is matched in onActivityResult.
		tvFullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, FullScreenClass.class);
				Bundle bundle = new Bundle();
				int currenttime;
				if(lessonType==0){
					audioPlayer.pause();
					currenttime=audioPlayer.getCurrentPosition();
					bundle.putSerializable("slidlist", slides);
				}else{
					vvVideo.pause();
					currenttime=vvVideo.getCurrentPosition();
				}

				bundle.putString("url", localPath);
				bundle.putInt("currenttime", currenttime);
				intent.putExtras(bundle);
				startActivityForResult(intent, 11);
			}
		});
		loadLesson();
	}

	@Override
	public void onDataReceived(int typeID,String url,JSONArray o,String MD5,byte[] ibuf) {
		if(typeID==147){
			String photoPath;
			if(slides!=null){
				slides.clear();
				slides.trimToSize();
				slides =null;
			}
			slides=new ArrayList<>();
			if(o!=null) {
				for(int i=0; i<o.length(); i++){
					JSONArray jslide=o.optJSONArray(i);
					SlideData slide=new SlideData();
					slide.slidetime= (int)(Double.parseDouble(jslide.optString(1,"")))*1000;
					slide.photo=jslide.optString(2,"");
					slide.photourl=jslide.optString(3,"");
					// Slides whose photo name resolves outside lessonDir are dropped. Accepted
					// slides with photo or URL of 3 characters or fewer are kept but not
					// prefetched.
					if(!isInsideLessonDir(slide.photo))	continue;
					slides.add(slide);
					if(slide.photo.length() <=3 ||slide.photourl.length() <=3)	continue;

					photoPath = lessonDir+ slide.photo;
					if(!new File(photoPath).exists())	{
						// Prefetches the image to disk with a no-op callback so the ticker later
						// finds the file locally.
						new BitmapLoader(bitmap -> { }, true).executeOnExecutor(HttpRequestTask.cachedPool, slide.photourl, photoPath);
					}
				}
			}
		}else if(typeID==148){
			if(exercises!=null){
				exercises.clear();
				exercises.trimToSize();
				exercises =null;
			}
			exercises=new ArrayList<>();
			if(o!=null) {
				for(int i=0; i<o.length(); i++){
					JSONArray jexer=o.optJSONArray(i);
					ExerData exer=new ExerData();
					// Row columns: 1 time, 2 question type, 3 question, 4 items, 5 per-item URLs,
					// 6 answer, 7 media name, 8 media URL, 10 note.
					exer.exertime= (int)(Double.parseDouble(jexer.optString(1,"")))*1000;
					exer.qtype=jexer.optInt(2,0);
					exer.question=jexer.optString(3,"");
					exer.items=jexer.optString(4,"");
					String answer=jexer.optString(5,"");
					exer.answer=jexer.optString(6,"");
					exer.media=jexer.optString(7,"");
					String mediaurl=jexer.optString(8,"");
					exer.note=jexer.optString(10,"");
					exercises.add(exer);

					// Question types 1, 15, 3, 4, 7, 8 and 11 fetch only the media file. Type 6
					// fetches one file per item, with names from items and URLs from column 5,
					// split on CRLF. Type 2 does both. Anything already in downloadedFiles,
					// resolving outside lessonDir, or with a URL of 2 characters or fewer is
					// skipped.
					switch (exer.qtype){
						case 1:
						case 15:
							if(mediaurl.length() <=2 ||downloadedFiles.contains(exer.media) || !isInsideLessonDir(exer.media))	break;
							new DownloadTask(null).executeOnExecutor(HttpRequestTask.cachedPool, mediaurl, lessonDir+exer.media);
							downloadedFiles.add(exer.media);

							break;
						case 2:
							if(exer.items!=null&&exer.items.trim().length()>0&&answer!=null&&answer.trim().length()>0) {
								String[] items = exer.items.split("\r\n");
								String[] answers = answer.split("\r\n");
								for (int i1 = 0; i1 < answers.length; i1++) {
									// Extra URLs without a matching item name are skipped.
									if(i1>=items.length) continue;
									if (answers[i1].length() <=2 || downloadedFiles.contains(items[i1]) || !isInsideLessonDir(items[i1]))	continue;

									new DownloadTask(null).executeOnExecutor(HttpRequestTask.cachedPool, answers[i1], lessonDir+items[i1]);
									downloadedFiles.add(items[i1]);
								}
							}
							if (mediaurl.length() <=2 ||downloadedFiles.contains(exer.media) || !isInsideLessonDir(exer.media))	break;
							new DownloadTask(null).executeOnExecutor(HttpRequestTask.cachedPool, mediaurl, lessonDir+exer.media);
							downloadedFiles.add(exer.media);
							break;
						case 3:
						case 4:
						case 7:
						case 8:
						case 11:
							if (mediaurl.length() <=2 ||downloadedFiles.contains(exer.media) || !isInsideLessonDir(exer.media))	break;
							new DownloadTask(null).executeOnExecutor(HttpRequestTask.cachedPool, mediaurl, lessonDir+exer.media);
							downloadedFiles.add(exer.media);
							break;
						case 6:
							if(exer.items!=null&&exer.items.trim().length()>0&&answer!=null&&answer.trim().length()>0) {
								String[] items = exer.items.split("\r\n");
								String[] answers = answer.split("\r\n");
								for (int i1 = 0; i1 < answers.length; i1++) {
									if(i1>=items.length) continue;
									if (answers[i1].length() <=2 || downloadedFiles.contains(items[i1]) || !isInsideLessonDir(items[i1]))	continue;

									new DownloadTask(null).executeOnExecutor(HttpRequestTask.cachedPool, answers[i1], lessonDir+items[i1]);
									downloadedFiles.add(items[i1]);
								}
							}
							break;
						default:
							break;
					}
				}

			}
		}
	}

	/**
	 * Compares canonical paths, so a name such as "../x" that resolves outside lessonDir returns
	 * false, as do null names and I/O failures. A name resolving to lessonDir itself returns true.
	 */
	private boolean isInsideLessonDir(String name) {
		if (name == null) return false;
		try {
			String base = new File(lessonDir).getCanonicalPath();
			String target = new File(lessonDir + name).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(handler!=null&&progressTask!=null) {
			handler.removeCallbacks(progressTask);
			progressTask=null;
		}
		if(audioPlayer!=null){
			if(audioPlayer.isPlaying())
				audioPlayer.stop();
			audioPlayer.release();
			audioPlayer=null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only video is paused here. The saved position is used by onResume.
		if(lessonType>0) {
			savedPosition=vvVideo.getCurrentPosition();
			ibtPalyAudio.setImageResource(R.drawable.ic_bottom_play);
			ibtPalyAudio.setTag(Integer.valueOf(1));
			vvVideo.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the paused video position. Audio lessons are left as they are.
		if(lessonType>0&&savedPosition>0) {
			ibtPalyAudio.setImageResource(R.drawable.ic_pause);
			ibtPalyAudio.setTag(Integer.valueOf(0));
			vvVideo.seekTo(savedPosition);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The full-screen screen's result code is used as the playback position in ms. The slide
		// and exercise pointers are rebuilt the same way as after a seek-bar release.
		if(requestCode==11) {
			savedPosition=resultCode;
			updateTimeLabels(duration,resultCode);
			int newTime=resultCode;

			if(lessonType==0) {
				ibtPalyAudio.setImageResource(R.drawable.ic_pause);
				ibtPalyAudio.setTag(Integer.valueOf(0));
				audioPlayer.seekTo(newTime);
				audioPlayer.start();

				if(slides!=null){
					SlideData thisSlide=null;
					for(int i = 0; i< slides.size(); i++) {
						SlideData slide = slides.get(i);
						if (slide.slidetime > newTime) {
							slideIndex = i;
							nextSlideTime = slide.slidetime;
							break;
						}
						thisSlide = slide;
					}
					if(thisSlide!=null){
						if(currentPhotoPath==null||!currentPhotoPath.equals(lessonDir+ thisSlide.photo)){
							currentPhotoPath=lessonDir+ thisSlide.photo;
							File photo=new File(currentPhotoPath);
							if(photo.exists())
								ivSlide.setImageURI(Uri.fromFile(photo));
							else {
								new BitmapLoader(bitmap -> ivSlide.setImageBitmap(bitmap), true).executeOnExecutor(HttpRequestTask.cachedPool, thisSlide.photourl, currentPhotoPath);
							}
						}
					}
				}
				if(exercises!=null) seekExercise(0, exercises.size()-1,newTime);
			}else{ //mp4
				ibtPalyAudio.setImageResource(R.drawable.ic_pause);
				ibtPalyAudio.setTag(Integer.valueOf(0));
				vvVideo.seekTo(newTime);

				if(exercises!=null) seekExercise(0, exercises.size()-1,vvVideo.getCurrentPosition());
			}
		}
	}
}
