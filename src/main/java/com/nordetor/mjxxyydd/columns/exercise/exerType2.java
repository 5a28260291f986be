/*
 * Runs one picture-choice exercise from the current unit. It shows the question text and an
 * optional audio clip, and lays out the exercise's images in a two-column grid. When the learner
 * releases a touch on an image, the choice is marked right or wrong and the correct image gets a
 * key-answer badge. Attempt and error counters build the score that the next button stores and
 * submits once. The unit's StudyingIndex is the cursor shared across exercise screens; a static
 * dispatcher picks the next screen by question type. A hint, restored by a 3-second timer, costs
 * one attempt and one error.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

public class exerType2 extends HostFragment {
	public TextView tipsView;
	public Button prevButton;
	public Button nextButton;
	/**
	 * Counted once per released image touch and once per hint; with errorCount it sets the
	 * 40-point share of the score.
	 */
	public int attemptCount;
	public int errorCount;
	public LinearLayout questionsLayout;
	public ImageView audioView;
	public ImageView resultView;
	/**
	 * Is -1 until the learner picks an image; after that it holds the picked image's grid
	 * position, which is also its tag.
	 */
	public int selectedIndex;
	/**
	 * Ends with a slash so that an image name can be appended directly.
	 */
	public String imageDir;
	/**
	 * Comes from the exercise's items split on CRLF; array position, view tag and grid position
	 * all match.
	 */
	public String[] imageNames;
	public MediaPlayer mediaPlayer;
	/**
	 * Captured once when the fragment is built; its StudyingIndex is read on view creation and
	 * changed by the menu and the nav buttons before each navigation.
	 */
	public final BookInfo.UnitInfo currentUnit = MainApp.bookInfo.m_CurrentUnit;
	public HintTimer hintTimer;
	/**
	 * Holds the id of the latest add/remove request, so onDataReceived ignores replies to older
	 * requests.
	 */
	public String requestId;
	public ExerData currentExer;
	/**
	 * Runs 3 seconds after a hint is shown, then puts the prompt text back so that the hint can be
	 * asked for again; onTick does nothing.
	 */
	public class HintTimer extends CountDownTimer {
		public HintTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long l) {}
		@Override
		public void onFinish() {
			// Skips the update once the host is stopped or detached, so a late finish never writes
			// to a view that is gone.
			if(stopped) return;
			if(getActivity()==null) return;
			// This exact text is what HintClickListener checks, so setting it re-arms the hint.
			tipsView.setText("点击提示");
		}
	}

	/**
	 * Opens a popup that lists every exercise title in the unit, in list order, and jumps to the
	 * one chosen.
	 */
	public class QuestionMenuListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			exerType2 frag = exerType2.this;
			if(frag.currentUnit.m_exerlist==null) return;
			frag.activity.dismissOverlays();
			PopupMenu popup = new PopupMenu(frag.activity, v);
			Menu menu = popup.getMenu();
			int i;
			for (int cnt = frag.currentUnit.m_exerlist.size(), id = 0; id < cnt; ++id) {
				com.nordetor.mjxxyydd.userdata.ExerData exer = frag.currentUnit.m_exerlist.get(id);       //通过 i 获取列表数中的某一项
				i = id + 1;
				String text = exer.title;
				// Item ids are position + 1, so they start at 1; the click handler subtracts the 1
				// again. The order argument keeps the list order.
				menu.add(0, i, id, text);
			}
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean bName = true;
					frag.activity.dismissOverlays();
					// For example, the third title has id 3, which gives index 2.
					int iSelected = item.getItemId()-1;
					// The cursor must be set before navigating, because the new screen reads
					// StudyingIndex to find its exercise.
					frag.currentUnit.StudyingIndex=iSelected;
					navigateToExercise(frag,iSelected);
					return bName;
				}
			});
			popup.show();
		}
	}

	/**
	 * Plays the audio path stored in the icon's tag; the tag is set only when the file exists and
	 * is non-empty. It is also attached to the question text and called directly to autoplay.
	 */
	public class AudioClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			exerType2 frag = exerType2.this;
			String s = (String) frag.audioView.getTag();
			if (s == null) return;
			if (!AppUtils.fileExists(s))
				return;
			if (frag.mediaPlayer != null) {
				// A tap during playback is ignored rather than restarting the clip.
				if (frag.mediaPlayer.isPlaying()) return;
				// A reset is required before a new data source can be set on a player that has
				// already played. prepare() is synchronous, so start() follows at once; an
				// IOException is only printed.
				frag.mediaPlayer.reset();
				try {
					frag.mediaPlayer.setDataSource(s);
					frag.mediaPlayer.prepare();
					frag.mediaPlayer.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The previous button moves the cursor back without going below 0. The next button scores the
	 * current pick, stores it, and then advances or finishes.
	 */
	public class NavClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			exerType2 frag = exerType2.this;
			int performanceScore=-1;
			if (view == frag.prevButton) {
				frag.activity.dismissOverlays();
				BookInfo.UnitInfo unitInfo = frag.currentUnit;
				if (unitInfo.StudyingIndex > 0)
					--unitInfo.StudyingIndex;
				navigateToExercise(frag,unitInfo.StudyingIndex);
				return;
			}
			if(view==frag.nextButton) {
				if(frag.selectedIndex>=0) {
					// The answer's leading number, before '^', is the correct image index; for
					// example "2^..." gives 2. A null answer gives -1, which no pick matches.
					int correctAnswer = Integer.parseInt(frag.currentExer.answer!=null?frag.currentExer.answer.substring(0,frag.currentExer.answer.indexOf("^")):"-1");
					// A correct final pick earns 60 points. The other 40 are scaled by the share
					// of attempts that were not errors. For example, 3 attempts with 1 error and a
					// correct pick give 60 + 2×40/3 ≈ 86.67 before roundScore. With no pick the
					// score stays -1.
					double degradePercent = correctAnswer==frag.selectedIndex?60:0;
					double degradeAnswerCount = (frag.attemptCount-frag.errorCount)*40.0/frag.attemptCount;
					performanceScore= AudioConverter.roundScore(degradeAnswerCount+degradePercent);
				}
				frag.activity.dismissOverlays();
				// A negative score5 means not yet recorded, so only the first pass stores the
				// score and answer. Later visits keep them.
				if(frag.currentExer.score5<0){
					frag.currentExer.score5=performanceScore;
					// Stored as "-1" when the learner moves on without picking.
					frag.currentExer.useranswer = String.valueOf(frag.selectedIndex);
					// Only units with a positive id submit to the server; the wrong-answer book
					// view uses id -400.
					if(frag.currentUnit._id>0) {
						frag.currentUnit.dataupdated=true;
						new HttpRequestTask(frag.activity).submitExercise(String.valueOf(130),
								String.valueOf(frag.currentExer.index),String.valueOf(frag.currentExer._id),String.valueOf(frag.currentExer.score5),"0",frag.currentExer.useranswer);//后台提交做题记录
					}
					frag.currentExer.submited=true;
				}
				// onViewCreated sets the button text: "继续" (continue) advances the cursor, and
				// "结束" (finish) on the last question opens the finish screen.
				if(frag.nextButton.getText().equals("继续")) {
					frag.currentUnit.StudyingIndex++;
					navigateToExercise(frag,frag.currentUnit.StudyingIndex);
				}
				else if(frag.nextButton.getText().equals("结束")) {
					frag.activity.navController.navigate(R.id.id_exerfinish);
				}
			}
		}
	}

	/**
	 * Shows the hint part of the question, which costs one attempt and one error. It acts only
	 * while the prompt text is showing, so the timer limits it to once per 3 seconds.
	 */
	public class HintClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if(tipsView.getText().equals("点击提示")){
				attemptCount++;
				errorCount++;
				String s=currentExer.question;
				if(!TextUtils.isEmpty(s)){
					int i=s.indexOf("^");
					// The hint is the text after '^'; for example "Which one is red^Look at the
					// apple" shows "Look at the apple". With no '^', indexOf gives -1 and the
					// whole question is shown.
					tipsView.setText(s.substring(i+1));
				}
				// Cancelling first makes start() run the full 3 seconds again.
				hintTimer.cancel();
				hintTimer.start();
			}
		}
	}

	public class ImageTouchListener implements View.OnTouchListener {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Pressing only highlights the image. The release commits the pick and counts one
			// attempt; a cancelled touch only restores the look.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.gradual_bluefull_d);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP||motionEvent.getAction()==MotionEvent.ACTION_CANCEL) {
				if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					view.setBackgroundResource(R.drawable.gradual_bluefull);
					return true;
				}
				// Every release counts as an attempt, even if the same image is picked again.
				attemptCount++;
				selectedIndex = (int) view.getTag();
				view.setBackgroundResource(R.drawable.gradual_bluefull);
				ImageView selectedImage = (ImageView) view;
				int i = (int) selectedImage.getTag();
				Bitmap bitmap=null;
				// The tag is checked against imageNames before it is used as an index. If decoding
				// fails, no badge is drawn, but the attempt and the selection are already
				// recorded.
				if (i >= 0 && i < imageNames.length) {
					String imgFullPath = imageDir + imageNames[i];
					bitmap = BitmapFactory.decodeFile(imgFullPath);
				}
				if(bitmap==null) return true;
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				// A 120×88 dp reference box; the badge size is scaled from the image's size
				// relative to this box.
				int iW = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
				int iH = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
				Bitmap bitmap2;
				String s = currentExer.answer;
				if(s!=null){
					int suffix = s.indexOf("^");
					s = s.substring(0,suffix);
				}
				else
					s = "-1";
				int correctIndex = Integer.parseInt(s);
				if (correctIndex == selectedIndex) {
					resultView.setImageLevel(1);
					// Both sides reduce to a share of the image: wR = w/6 and hR = h·iW/(6·iH).
					// For example, w=600, h=440, iW=240, iH=176 gives 100×100.
					double scale = iW / 6.0;
					int wR = (int) (w * 1.0 / iW * scale);
					int hR = (int) (h * 1.0 / iH * scale);
					activity.onAnswerRight();
					bitmap2= AudioConverter.loadScaledBitmap(activity, R.drawable.ic_right, wR, hR,false);
					if(bitmap2!=null){
						// Bitmaps from decodeFile may be immutable, and a Canvas needs a mutable
						// bitmap, so the image is copied first.
						if (!bitmap.isMutable()) {
							bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
						}
						Canvas canvas = new Canvas(bitmap);
						canvas.save();
						// The badge is drawn 4 px in from the top-left corner of the picked image.
						canvas.drawBitmap(bitmap2, 4, 4, new Paint());
					}
				} else {
					resultView.setImageLevel(0);
					double scale = iW / 6.0;
					int wR = (int) (w * 1.0 / iW * scale);
					int hR = (int) (h * 1.0 / iH * scale);
					activity.onAnswerWrong();
					bitmap2= AudioConverter.loadScaledBitmap(activity, R.drawable.ic_wrong, wR, hR,false);
					if(bitmap2!=null){
						if (!bitmap.isMutable()) {
							bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
						}
						Canvas canvas = new Canvas(bitmap);
						canvas.save();
						canvas.drawBitmap(bitmap2, 4, 4, new Paint());
					}
					// Only wrong picks add an error; correct picks only add the attempt.
					errorCount++;
				}
				selectedImage.setImageBitmap(bitmap);
				// Each row holds two images, so grid position = row*2 + offset; for example, row 1
				// offset 0 is position 2. Every image except the pick is redrawn: the correct one
				// gets the key badge, and the rest are reloaded so that badges from earlier picks
				// are cleared.
				int layoutCount = questionsLayout.getChildCount();
				for (int row = 0; row < layoutCount; row++) {
					LinearLayout layout = (LinearLayout) questionsLayout.getChildAt(row);
					for (int offset = 0; offset < layout.getChildCount(); offset++) {
						int itemIndex = row * 2 + offset;
						if(itemIndex!=selectedIndex) {
							ImageView textView = (ImageView) layout.getChildAt(offset);
							if (itemIndex == Integer.parseInt(s)) {
								int per = (int) textView.getTag();
								Bitmap bitmap1=null;
								if (per >= 0 && per < imageNames.length) {
									String imgFullPath = imageDir + imageNames[per];
									bitmap1 = BitmapFactory.decodeFile(imgFullPath);
								}
								if(bitmap1!=null){
									int iW1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
									int iH1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
									// The key badge uses a quarter of the width, so it is larger
									// than the right/wrong badge, and it is drawn at 0,0.
									double Nscale = iW1 / 4.0;
									w = bitmap1.getWidth();
									h = bitmap1.getHeight();
									int RW = (int) (w * 1.0 / iW1 * Nscale);//统一图片尺寸
									int RH = (int) (h * 1.0 / iH1 * Nscale);
									Bitmap landed1 = AudioConverter.loadScaledBitmap(activity,R.drawable.ic_key_answer,RW,RH,false);
									int degreeW=0,degreeH=0;
									if(landed1!=null) {
										if (!bitmap1.isMutable()) {
											bitmap1 = bitmap1.copy(Bitmap.Config.ARGB_8888, true);
										}
										Canvas canvas = new Canvas(bitmap1);
										canvas.save();
										canvas.drawBitmap(landed1, degreeW, degreeH, new Paint());
									}
									textView.setImageBitmap(bitmap1);
								}
							} else {
								// Reloads the plain image from file, or a failure placeholder at
								// the reference size when the file is gone.
								String path = imageDir + imageNames[itemIndex];
								File file = new File(path);
								if (file.exists())
									textView.setImageURI(Uri.fromFile(file));
								else
									textView.setImageBitmap(AudioConverter.loadScaledBitmap(activity, R.drawable.img_load_failure, iW, iH,false));
							}
						}
					}
				}
			}
			return true;
		}
	}

	/**
	 * Maps an exercise's question type to its screen; types 11 and 13 share one screen, and a type
	 * not listed does nothing. The index must be within the unit's exercise list.
	 */
	public static void navigateToExercise(exerType2 frag,int index) {
		switch (frag.currentUnit.m_exerlist.get(index).qtype) {
			case 1:
				frag.activity.navController.navigate(R.id.id_exertype1);
				break;
			case 2:
				frag.activity.navController.navigate(R.id.id_exertype2);
				break;
			case 3:
				frag.activity.navController.navigate(R.id.id_exertype3);
				break;
			case 4:
				frag.activity.navController.navigate(R.id.id_exertype4);
				break;
			case 5:
				frag.activity.navController.navigate(R.id.id_exertype5);
				break;
			case 6:
				frag.activity.navController.navigate(R.id.id_exertype6);
				break;
			case 7:
				frag.activity.navController.navigate(R.id.id_exertype7);
				break;
			case 8:
				frag.activity.navController.navigate(R.id.id_exertype8);
				break;
			case 9:
				frag.activity.navController.navigate(R.id.id_exertype9);
				break;
			case 13:
			case 11:
				frag.activity.navController.navigate(R.id.id_exertype11);
				break;
			case 14:
				frag.activity.navController.navigate(R.id.id_exertype14);
				break;
			case 15:
				frag.activity.navController.navigate(R.id.id_exertype15);
				break;
			case 16:
				frag.activity.navController.navigate(R.id.id_exertype16);
				break;
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Records this screen's name in the host's currentPath field.
		currentPath="ExerType2";
		return inflater.inflate(R.layout.fragment_exertype2, container, false);
	}

	/**
	 * Only op 132, the code sent by the add/remove button, is handled here.
	 */
	@Override
	public void onDataReceived(int op,String mid, JSONArray objects, String s, byte[] ss) {
		if(op==132){
			if(!mid.equals(requestId)) return;//如果不等于最后一个request的id，直接返回，不进行处理
			// The message says "移出" (remove) when viewing the wrong-answer book (unit id -400) and
			// "添加" (add) otherwise. A reply of "OK" gives the success message; anything else gives
			// the retry message.
			String action = currentUnit._id==-400?"移出":"添加";
			s = s.equals("OK")?AppUtils.newBuilder(action)+"错题本成功。":AppUtils.joinBuilder("未能正确",action)+"错题本，请稍后再试。";
			Toast.makeText(activity,s,Toast.LENGTH_SHORT).show();
			return;
		}
	}
	/**
	 * Releases the player and sets it to null, so a later AudioClickListener call does nothing.
	 * Cancelling the timer keeps onFinish from running after the view is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(hintTimer!=null)
			hintTimer.cancel();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setTitles(currentUnit._id==-400?"错题本":"同步练习","选图题");
		// The assignment inside the condition loads currentExer. If the cursor is past the end or
		// the entry is null, the screen returns to the book or start screen instead.
		if((currentUnit.StudyingIndex>=currentUnit.m_exerlist.size())||((currentExer=currentUnit.m_exerlist.get(currentUnit.StudyingIndex))==null)){
			activity.navController.navigate(currentUnit._id==-400?R.id.id_exerbook:R.id.id_exerstart);
			return;

		}
		// A new player is made for each view, and onDestroyView releases it.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Sets the audio icon to level 0 once the source is prepared.
				audioView.setImageLevel(0);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				if(stopped) return;
				if(audioView!=null)
					markCachedImage(audioView);
            }
        });
		TextView title = rootView.findViewById(R.id.tvTitle);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		Button gobackButton = rootView.findViewById(R.id.btGoback);
		resultView = rootView.findViewById(R.id.ivIfdo);
		// Counters and selection start fresh on each visit; a stored answer is restored further
		// down.
		attemptCount = 0;
		errorCount = 0;
		selectedIndex=-1;
		// Builds the path filesPath/book<BookID>/img/ for image files.
		imageDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"),MainApp.bookInfo.m_BookID,"/img/");
		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.dismissOverlays();
				int state = currentUnit.m_Exerstate;
				// While the exercise state is 0, back returns to the book or start screen;
				// otherwise it goes to the finish screen.
				activity.navController.navigate(state==0?(currentUnit._id==-400?R.id.id_exerbook:R.id.id_exerstart):R.id.id_exerfinish);
			}
		});
		rootView.findViewById(R.id.ivMenu).setOnClickListener(new QuestionMenuListener());
		int questionCount=currentUnit.m_exerlist.size();
		// Shows a 1-based position; for example, cursor 0 of 5 exercises gives "1/5".
		String formatter = String.format(Locale.CHINESE, "同步测验（图片选择题） %d/%d", currentUnit.StudyingIndex + 1, questionCount);
		title.setText(formatter);
		prevButton.setText("上一题");
		if(currentUnit.StudyingIndex==0)
			prevButton.setVisibility(View.INVISIBLE);
		else
			prevButton.setVisibility(View.VISIBLE);
		// This text is what NavClickListener checks to choose between advancing and finishing.
		nextButton.setText((currentUnit.StudyingIndex==questionCount-1)?"结束":"继续");
		Space space = rootView.findViewById(R.id.spGoback);
		if(currentUnit.m_Exerstate==0) {
			gobackButton.setVisibility(View.GONE);
			space.setVisibility(View.GONE);
		}
		else {
			gobackButton.setVisibility(View.VISIBLE);
			space.setVisibility(View.VISIBLE);
			gobackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.navController.navigate(R.id.id_exerfinish);
				}
			});
		}
		final String media = currentExer.media;
		final View.OnClickListener audioListener = new AudioClickListener();
		audioView = rootView.findViewById(R.id.ivAudio);
		formatter=AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"),MainApp.bookInfo.m_BookID,"/audio/",media);
		File file = new File(formatter);
		// The file must exist, be a regular file and be non-empty. Only then are the path tag and
		// click listener attached.
		boolean fileValid=file.exists()&&file.isFile()&&file.length()>0;
		if(!fileValid)
			audioView.setImageLevel(0);
		else {
			audioView.setTag(formatter);
			audioView.setImageLevel(1);
			audioView.setOnClickListener(audioListener);
		}
		TextView textView = rootView.findViewById(R.id.tvQuestion);
		String s = currentExer.question;
		if(!TextUtils.isEmpty(s)){
			int i=s.indexOf("^");
			// Only the part before '^' is shown; the part after it is the hint.
			textView.setText(i<0?s:s.substring(0,i));
			textView.setOnClickListener(audioListener);
		}
		textView = rootView.findViewById(R.id.tvExerciseInfo);
		textView.setText("    请根据题干，选出正确的图片。");
		tipsView = rootView.findViewById(R.id.tvTips);
		tipsView.setOnClickListener(new HintClickListener());
		questionsLayout = rootView.findViewById(R.id.llQuestions);
		s = currentExer.items;
		if(s!=null&&s.trim().length()>0) {
			// Each name becomes one image, and every even index starts a new row. For example, 5
			// names give 3 rows, the last with one image.
			imageNames = s.split("\r\n");
			LinearLayout tempLayout = null;
			View.OnTouchListener imageListener = new ImageTouchListener();
			for (int i = 0; i < imageNames.length; ++i) {
				if(i%2==0) {
					tempLayout = new LinearLayout(activity);
					LinearLayout.LayoutParams lp = AppUtils.createLayoutParams(tempLayout,0, Gravity.CENTER,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					tempLayout.setLayoutParams(lp);
					questionsLayout.addView(tempLayout);
				}
				ImageView imageView = new ImageView(activity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
				lp.gravity = Gravity.CENTER;
				lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
							  getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
							  getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
							  getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
				imageView.setLayoutParams(lp);
				imageView.setBackgroundResource(R.drawable.gradual_bluefull);
				String path = imageDir + imageNames[i];
				file = new File(path);
				if(file.exists())
					imageView.setImageURI(Uri.fromFile(file));
				else
					imageView.setImageBitmap(AudioConverter.loadScaledBitmap(activity, R.drawable.img_load_failure,getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96),false));
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setOnTouchListener(imageListener);
				// The tag is the image's index; the touch listener uses it both as the selection
				// and to look up the file name.
				imageView.setTag(i);
				tempLayout.addView(imageView);
			}
		}
		// A score of 0 or more means the question was answered before. The result icon level is 0
		// below 3 and 1 otherwise; the saved pick is restored and its badges redrawn. Unanswered
		// questions show level 2 and autoplay the audio.
		int score=currentExer.score5;
		int performanceLevel=2;
		if(score>=0){
			performanceLevel=score<3?0:1;
			resultView.setImageLevel(performanceLevel);
			selectedIndex = Integer.parseInt(currentExer.useranswer);
			int layoutCount = questionsLayout.getChildCount();
			for (int row = 0; row < layoutCount; row++) {
				LinearLayout linearLayout = (LinearLayout) questionsLayout.getChildAt(row);
				for (int offset = 0; offset < linearLayout.getChildCount(); offset++) {
					s = currentExer.answer;
					if(s!=null){
						int suffix = s.indexOf("^");
						s = s.substring(0,suffix);
					}
					else
						s = "-1";
					// Matches the saved pick by grid position, the same way as the touch listener.
					if(row*2+offset==selectedIndex) {
						ImageView itemView = (ImageView) linearLayout.getChildAt(offset);
						Bitmap bitmap = ((BitmapDrawable)itemView.getDrawable()).getBitmap();
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						int iW = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
						int iH = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
						double scale = iW / 6.0;
						int RW = (int) (w * 1.0 / iW * scale);//统一图片尺寸
						int RH = (int) (h * 1.0 / iH * scale);
						// The right or wrong badge is chosen by comparing the saved pick with the
						// answer index.
						Bitmap bitmap2= AudioConverter.loadScaledBitmap(activity, Integer.parseInt(s)==selectedIndex?R.drawable.ic_right:R.drawable.ic_wrong, RW, RH,false);
						if(bitmap2!=null){
							if (!bitmap.isMutable()) {
								bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
							}
							Canvas canvas = new Canvas(bitmap);
							canvas.save();
							canvas.drawBitmap(bitmap2, 4, 4, new Paint());
						}
						itemView.setImageBitmap(bitmap);
					}
					else if(row*2+offset==Integer.parseInt(s)){
						ImageView itemView = (ImageView) linearLayout.getChildAt(offset);
						Bitmap bitmap = ((BitmapDrawable)itemView.getDrawable()).getBitmap();
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						int iW = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
						int iH = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
						// Uses the same quarter-width key badge at 0,0 as a live pick, so revisits
						// look the same.
						double Nscale = iW / 4.0;
						int RW = (int) (w * 1.0 / iW * Nscale);//统一图片尺寸
						int RH = (int) (h * 1.0 / iH * Nscale);
						Bitmap landed1 = AudioConverter.loadScaledBitmap(activity,R.drawable.ic_key_answer,RW,RH,false);
						int degreeW=0,degreeH=0;
						if(landed1!=null) {
							if (!bitmap.isMutable()) {
								bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
							}
							Canvas canvas = new Canvas(bitmap);
							canvas.save();
							canvas.drawBitmap(landed1, degreeW, degreeH, new Paint());
						}
						itemView.setImageBitmap(bitmap);
					}
				}
			}
		}else{
			resultView.setImageLevel(performanceLevel);
			// Calling the listener directly autoplays the clip; it does nothing when no audio path
			// was tagged.
			audioListener.onClick(audioView);
		}
		// Copied into a final local so that the click listener below can use it.
		final int exerId = currentExer._id;
		Button addButton = rootView.findViewById(R.id.btAddexercise);
		Drawable drawable;
		if(currentUnit._id==-400) {
			addButton.setText("移出错题本");
			drawable = getResources().getDrawable( R.drawable.ic_remove_word);
		}
		else {
			addButton.setText("加入错题本");
			drawable = getResources().getDrawable( R.drawable.ic_add_word);
		}
		// setCompoundDrawables uses the drawable's bounds as given, so a 24 dp square is set
		// first.
		drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
		addButton.setCompoundDrawables(null, drawable, null, null);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only positive exercise ids are sent. The refresh flag is set, and the returned
				// id is stored so that onDataReceived reports only this latest request.
				if(exerId>0) {
					MainApp.bookInfo.m_exerbookrefresh=true;
					HttpRequestTask task = new HttpRequestTask(activity);
					requestId=task.addExercise(String.valueOf(132),String.valueOf(exerId),String.valueOf(currentUnit._id));

                }
            }
        });
		View.OnClickListener listener = new NavClickListener();
		prevButton.setOnClickListener(listener);
		nextButton.setOnClickListener(listener);
		// Created last and started only by the hint; 3000 ms with an equal tick interval, so
		// onFinish is what matters.
		hintTimer = new HintTimer(3000,3000);
	}
}
