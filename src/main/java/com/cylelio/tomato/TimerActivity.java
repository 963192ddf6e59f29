/*
 * Runs one timed session for the note stored in the startingNote preferences. A rotary knob picks
 * a length in 5-minute steps, and a ring of 12 dots shows that length. Start launches the timer
 * service, holds a partial wake lock and registers MsgReceiver for progress broadcasts that carry
 * elapsed seconds. Each broadcast updates the clock, the dots, the knob angle and the ongoing
 * notification with id 12. Once elapsed time reaches the chosen length, finishTomato stores a Note
 * in tomatoDB, plays the chosen sound or vibrates, and shows a dialog whose OK stops the alert and
 * closes the activity. Giving up and onDestroy undo what start acquired.
 */
package com.cylelio.tomato;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.daoued.DaoMaster;
import de.greenrobot.daoued.DaoSession;
import de.greenrobot.daoued.Note;
import de.greenrobot.daoued.NoteDao;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimerActivity extends Activity {

	private RoundKnobButton rv;
	/**
	 * The session length is in minutes; it is compared against elapsed seconds as tomatoTime * 60.
	 */
	private int tomatoTime;
	private String noteText;
	private CountDownTimer timer;
	Singleton m_Inst = Singleton.getInstance();
	LinearLayout panel;
	TextView timeText;
	/**
	 * This is true while idle and false once start is pressed. rv.SetState receives it, and
	 * onKeyDown uses it to decide whether Back asks before leaving.
	 */
	private boolean state = true;
	/**
	 * This is non-null only after start. The cancel, give-up and onDestroy paths check it to
	 * decide whether the service and wake lock need undoing.
	 */
	private Intent mIntent;
	private MsgReceiver msgReceiver;
	NotificationManager mNotificationManager;
	/**
	 * goingNotify creates this builder; MsgReceiver and finishTomato reuse it so that each update
	 * replaces the same notification.
	 */
	NotificationCompat.Builder builder;
	Notification noti;
	private Long noteId;
	PowerManager.WakeLock wakeLock = null;
	private DaoSession daoSession;
	private DaoMaster daoMaster;
	private SQLiteDatabase db;//数据库
	private NoteDao noteDao;
	private Vibrator vibrator;
	private String ringUri;
	private Uri alert;
	private Uri defaultUri;
	private MediaPlayer mMediaPlayer;
	/**
	 * This holds the string "true" or another preference value. playprompt and successDialog
	 * branch on it the same way, so the player or vibrator that one starts is the one the other
	 * stops.
	 */
	private String isRing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer);
		SharedPreferences sharedPreferences = getSharedPreferences("startingNote",MODE_PRIVATE);  
		noteText = sharedPreferences.getString("noteText", "烂番茄");
		// If nothing is saved, the defaults are the placeholder text and id 1.
		noteId = sharedPreferences.getLong("noteId", 1);
		TextView note = (TextView) super.findViewById(R.id.startingNote);
		note.setText(noteText);
		m_Inst.InitGUIFrame(this);
		// Five minutes matches the knob at 0 percent and dot 0, which is lit green below.
		tomatoTime = 5;
		panel = (LinearLayout) super.findViewById(R.id.timerBox);

		/* set up text view */
		timeText = (TextView) super.findViewById(R.id.time);
		/* layout rotorView. */
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// place the clock at the top
		params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		/* define rotor view */
		rv = new RoundKnobButton(this, R.drawable.stator, R.drawable.rotoron,
				R.drawable.rotoroff, m_Inst.Scale(378), m_Inst.Scale(378));
		// add the rotor View inside the panel.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		panel.addView(rv, params);
		rv.setRotorPercentage(0);
		rv.SetListener(new RoundKnobButton.RoundKnobButtonListener() {
			@Override
			public void onRotate(final int percentage) {
				timeText.post(new Runnable() {
					@Override
					public void run() {
						// percentage / 5 / 5 is integer division by 25, so ceil has nothing to
						// round. For example, 60 percent gives mins 2, which sets 15 minutes,
						// shows "15:00" and lights dots 0 to 2.
						int mins = (int) Math.ceil(percentage / 5 / 5);
						timeText.setText(String.format("%02d", (mins + 1) * 5)
								+ ":00");
						lightDots(mins);
						tomatoTime = (mins + 1) * 5;
					}
				});
			}

			@Override
			public void onStateChange(boolean newstate) {
			}
		});

		/* 12 point */
		RelativeLayout dots = (RelativeLayout) super.findViewById(R.id.dots);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		for (int i = 0; i < 12; i++) {
			RelativeLayout.LayoutParams ivp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			float rad2deg = (float) (180.0 / Math.PI);
			// Angles step by 27.25 degrees from -60. Because cos(180 - angle) equals -cos(angle),
			// dot 0 sits lower left, the dot at 90 degrees sits on top, and later dots run
			// clockwise toward the lower right.
			int angle = (int) (i * 27.25 - 60);
			int r = m_Inst.Scale(216);
			int top = r - (int) (r * Math.sin(angle / rad2deg));
			int left = screenWidth / 2
					+ (int) (r * Math.cos((180 - angle) / rad2deg))
					- m_Inst.Scale(12);
			ivp.setMargins(left, top, 0, 0);
			ImageView iv = new ImageView(this);
			// The ids 0 to 11 are how lightDots and the next line find the dots again.
			iv.setId(i);
			iv.setImageBitmap(drawCirclePoint("#b8b8b8", m_Inst.Scale(12)));
			dots.addView(iv, ivp);
		}
		ImageView iv0 = (ImageView) findViewById(0);
		iv0.setImageBitmap(drawCirclePoint("#33cc00", m_Inst.Scale(12)));

		Button start = (Button) findViewById(R.id.start);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.stop).setVisibility(Button.VISIBLE);
				findViewById(R.id.start).setVisibility(Button.GONE);
				findViewById(R.id.cancel).setVisibility(Button.GONE);
				state = false;
				rv.SetState(state);

				// The receiver is registered only here, after the service starts, and the give-up
				// dialog or onDestroy unregisters it.
				mIntent = new Intent("com.cylelio.tomato.timer");
				mIntent.setPackage(getPackageName());
				startService(mIntent);
				// The wake lock is taken right after the service starts, so the countdown keeps
				// running with the screen off.
				acquireWakeLock();
				msgReceiver = new MsgReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.cylelio.tomato.progress");
				registerReceiver(msgReceiver, intentFilter);
				// goingNotify sets mNotificationManager and builder, which onReceive uses. It runs
				// in this same click on the main thread, so it finishes before any broadcast
				// reaches the receiver.
				goingNotify();
			}
		});

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mIntent != null) {
					stopService(mIntent);
					releaseWakeLock();
				}
				finish();
			}
		});

		Button stop = (Button) findViewById(R.id.stop);
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopDialog();
			}
		});

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back during a running session asks for confirmation; Back while idle just closes.
		if (keyCode == KeyEvent.KEYCODE_BACK && state == false) {
			stopDialog();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && state == true) {
			finish();
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A non-null mIntent means start ran, so goingNotify has already set mNotificationManager.
		if(mIntent != null){
			stopService(mIntent);
			releaseWakeLock();
			mNotificationManager.cancel(12);
		}
		// The give-up dialog sets msgReceiver to null after unregistering it. Unregistering the
		// same receiver a second time would throw IllegalArgumentException.
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
		}
	}

	public static Bitmap drawCirclePoint(String pointColor, int r) {
		// The square bitmap has side 2r, and the circle centred at (r, r) with radius r fills it
		// edge to edge.
		Bitmap bitmap = Bitmap.createBitmap(2 * r, 2 * r, Bitmap.Config.ARGB_8888);// 创建位图
		Canvas canvas = new Canvas(bitmap);// 创建画布
		Paint paint = new Paint();
		paint.setAntiAlias(false);// 关闭抗锯齿

		// Strings shorter than seven characters, such as "#abc", fall back to grey.
		if (pointColor != null && pointColor.length() >= 7) {
			paint.setColor(Color.parseColor(pointColor));// 设置画笔颜色
		} else {
			paint.setColor(Color.parseColor("#aaaaaa"));// 设置默认画笔颜色
		}
		paint.setStyle(Paint.Style.FILL);// 设置填充
		paint.setStrokeWidth(3);// 线宽

		canvas.drawCircle(r, r, r, paint);// 画圆
		canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
		canvas.restore();
		return bitmap;
	}

	protected void stopDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				TimerActivity.this);
		builder.setTitle("半途而废？");
		builder.setMessage("半途而废，前功尽弃，你确定要放弃？");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						if (mIntent != null) {
							stopService(mIntent);
							releaseWakeLock();
						}
						unregisterReceiver(msgReceiver);
						// Clearing the field stops onDestroy from unregistering the receiver
						// again.
						msgReceiver = null;
						mNotificationManager.cancel(12);
						finish();
					}
				});

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						Toast.makeText(getApplicationContext(), "迷途知返，继续努力！",
								Toast.LENGTH_SHORT).show();
					}
				});
		builder.show();
	}


	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// progress is elapsed seconds; a missing extra counts as 0.
			int progress = intent.getIntExtra("progress", 0);
			// For a 25-minute session, the session completes at 1500 seconds or later.
			if (progress >=  tomatoTime * 60) {
				finishTomato();
				if (mIntent != null) {
					stopService(mIntent);
					releaseWakeLock();
				}
			} else {
				updateTimebox(progress);
				// This gives elapsed time as a percentage. With 25 minutes and 300 seconds
				// elapsed, 300 / 1500 * 100 is 20.
				builder.setProgress(100, (int) (((float) progress / 
						(tomatoTime * 60)) * 100), false);
				mNotificationManager.notify(12, builder.build());
			}
		}
	}

	protected void updateTimebox(int secs) {
		// i is the remaining time in seconds. With 25 minutes and 300 seconds elapsed, i is 1200,
		// the clock shows "20:00", per is about 0.333, and posDegree is 109 - 177 = -68, wrapped
		// to 292. remainDots is 1200 / 60 / 5 = 4.
		int i = tomatoTime * 60 - secs;
		timeText.setText(String.format("%02d:%02d", i / 60, i % 60));
		float per = (float) i / 3600;
		int posDegree = (int) (327 * per) - 177;
		if (posDegree < 0)
			posDegree = posDegree + 360;
		rv.setRotorPosAngle(posDegree);
		int remainDots = (int) Math.ceil(i / 60 / 5);
		lightDots(remainDots);
	}

	public void goingNotify() {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(this);
		// An ongoing notification cannot be swiped away; it is removed only by the cancel(12)
		// calls.
		builder.setOngoing(true);
		builder.setProgress(100, 0, false);
		builder.setTicker("番茄钟-开始吃番茄");
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle("番茄钟-正在吃番茄...");
		builder.setContentText(noteText);
		builder.setSmallIcon(R.drawable.ic_launcher);

		// Tapping the notification opens this activity class again.
		Intent intent = new Intent(this, this.getClass());
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pIntent);
		mNotificationManager.notify(12, builder.build());

	}

	public void finishTomato() {
		builder.setTicker("番茄钟-吃完一个番茄了！");
		// A maximum of zero removes the progress bar from the finished notification.
		builder.setProgress(0, 0, false);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle("番茄钟-吃完一个番茄了！");
		builder.setContentText(noteText);
		mNotificationManager.notify(12, builder.build());
		
		//读取SharedPreferences中设置的提示铃声的变量
		getDefaultRingUri();
		SharedPreferences preferences = getSharedPreferences("prompt", MODE_PRIVATE);
		ringUri = preferences.getString("uri",String.valueOf(defaultUri));
		isRing = preferences.getString("isRing", "true");
		alert = Uri.parse(ringUri);
		//记录此次番茄
		addHistory();
		Log.i("isring: "+isRing,"路径是"+ringUri);
		playprompt();
		successDialog();
		
	}

	protected void lightDots(int num) {
		for (int i = 0; i < 12; i++) {
			ImageView iv = (ImageView) findViewById(i);
			// Dots with an index up to num turn green, and the rest turn grey. For example, num 2
			// lights dots 0, 1 and 2.
			if (i <= num) {
				iv.setImageBitmap(drawCirclePoint("#33cc00", m_Inst.Scale(12)));
			} else {
				iv.setImageBitmap(drawCirclePoint("#b8b8b8", m_Inst.Scale(12)));
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void playprompt() {
		//播放铃声
		if(isRing.equals("true")){
			mMediaPlayer = new MediaPlayer();
			try {
				mMediaPlayer.setDataSource(this, alert);
			} catch (Exception e) {
				e.printStackTrace();
			}  
			final AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);  
			// The sound plays on the alarm stream, and only when that stream's volume is not zero.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {  
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);  
				mMediaPlayer.setLooping(false);  
				try {
					mMediaPlayer.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}  
				mMediaPlayer.start();  
			}  
		}else{
			//震动
			vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
			// The pattern waits 100 ms, vibrates 800 ms, and repeats once more. A repeat index of
			// 0 loops it from the start until vibrator.cancel() in successDialog.
			vibrator.vibrate(new long[] { 100, 800, 100, 800 }, 0);
		}
	}

	protected void successDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				TimerActivity.this);
		builder.setTitle("番茄提示");
		builder.setMessage("恭喜你完成一个番茄！");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// This branches on isRing exactly as playprompt did, stopping whichever
						// alert that method started.
						if(isRing.equals("true")){
							mMediaPlayer.stop();
							mMediaPlayer.release();
						}else{
							vibrator.cancel();
						}
						mNotificationManager.cancel(12);
						finish();
					}
				});
		builder.show();
	}

	
	/** 添加番茄*/ 
	private void addHistory() {
		// The helper opens a fresh connection on each call, and the database is closed right after
		// the single insert.
		getDb();
		String status = "3";
		String currentDate = getStringDate();
		Note note = new Note(null ,noteText, status, currentDate);
		noteDao.insert(note);
		db.close();
	}
	/**获取数据库会话*/
	  private void getDb() {
			// Order matters here: the database must exist before the master, the master before the
			// session, and the session before noteDao.
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
					this, "tomatoDB", null);
			db = helper.getWritableDatabase();
			daoMaster = new DaoMaster(db);
			daoSession = daoMaster.newSession();
			noteDao = daoSession.getNoteDao();
		}
	  
	  @SuppressLint("SimpleDateFormat")
	  public static String getStringDate() {
	        Date currentTime = new Date();
	        // The stored date is a day followed by 24-hour time down to seconds.
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        return formatter.format(currentTime);
	  }
	  
	  public String getRingtonName(Uri rawPath) {
			Ringtone r = RingtoneManager.getRingtone(this, rawPath);
			return r.getTitle(this);
		}
	  
	  private void getDefaultRingUri() {
			defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			
		}
	  //唤醒锁定，即使休眠也运行
	  private void acquireWakeLock() {
	        // Because of this null check, a second acquire cannot stack another lock.
	        if (wakeLock == null) {
	            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	            // A partial wake lock keeps the CPU running while the screen may turn off.
	            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, 
	            		"PostLocationService");
	                    if (wakeLock != null) {
	                        wakeLock.acquire();
	                    }
	        }
	    }
	  //释放锁定
	  private void releaseWakeLock() {
			// The field is reset to null, so later calls from onDestroy or the receiver do
			// nothing.
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		} 
}
