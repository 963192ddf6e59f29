/*
 * Drives TimerActivity under Robolectric through its whole life: launching it from its launcher
 * entry, turning the knob, starting, and letting the paused main looper run the one-second ticks.
 * It also covers finishing, giving up and closing the screen. Robolectric does not run started
 * services, so start builds the service that the sent intent resolves to and keeps its controller;
 * each test destroys that controller so no tick stays queued. Helpers read the clock text, the
 * notification and the latest dialog.
 */
package com.cylelio.tomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.daoued.DaoMaster;
import de.greenrobot.daoued.Note;
import de.greenrobot.daoued.NoteDao;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start; destroying it removes the service's pending tick.
	 */
	private ServiceController<? extends android.app.Service> service;
	/**
	 * Kept so tests can drive the rest of the lifecycle, e.g. destroy.
	 */
	private ActivityController<TimerActivity> screen;

	/** Starts the activity of the given launcher entry of the manifest, as the launcher does. */
	static <T extends Activity> T launch(Class<T> activity) {
		return launcher(activity).get();
	}

	static <T extends Activity> ActivityController<T> launcher(Class<T> activity) {
		Context context = RuntimeEnvironment.getApplication();
		// Built like the launcher's intent and limited to this package, so only manifest entries
		// with MAIN and LAUNCHER match.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(main, 0)) {
			if (entry.activityInfo.name.equals(activity.getName())) {
				// Targets the matched entry; setup then runs create, start and resume so the views
				// are laid out.
				main.setClassName(context, entry.activityInfo.name);
				return Robolectric.buildActivity(activity, main).setup();
			}
		}
		throw new AssertionError(activity.getName() + " has no launcher entry");
	}

	static NoteDao noteDao() {
		Context context = RuntimeEnvironment.getApplication();
		// Opens the same database name as the activities, giving tests direct access to the stored
		// notes.
		return new DaoMaster(new DaoMaster.DevOpenHelper(context, "tomatoDB", null)
				.getWritableDatabase()).newSession().getNoteDao();
	}

	private static void idle(int seconds) {
		// Advances the paused main looper's clock and runs every callback that falls due, so
		// idle(60) delivers 60 service ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String clock(Activity a) {
		return ((TextView) a.findViewById(R.id.time)).getText().toString();
	}

	/** Touches the knob at the given fraction of its width and height. */
	private static void touchKnob(Activity a, float x, float y) {
		// The knob is expected to be the first child of timerBox.
		View knob = ((ViewGroup) a.findViewById(R.id.timerBox)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// Only a DOWN event is sent; RoundKnobButton reads the position from any action.
		knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				x * knob.getWidth(), y * knob.getHeight(), 0));
		// Runs anything the touch posted to the main looper before the clock is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses start and runs the timer service from the intent that start sent. */
	private TimerActivity start() throws Exception {
		screen = launcher(TimerActivity.class);
		TimerActivity a = screen.get();
		a.findViewById(R.id.start).performClick();
		// Robolectric records the start instead of running the service.
		Intent sent = shadowOf(app).getNextStartedService();
		// Resolving through the package manager also checks that the manifest declares the
		// service.
		ResolveInfo target = app.getPackageManager().resolveService(sent, 0);
		service = Robolectric.buildService(
				Class.forName(target.serviceInfo.name).asSubclass(android.app.Service.class), sent)
				.create().startCommand(0, 1);
		return a;
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null once the activity has cancelled the notification it posts under id 12.
		return shadowOf(nm).getNotification(12);
	}

	private void click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Lets work posted by the button's handler run before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithTheNoteAndFiveMinutes() throws Exception {
		// commit writes at once, so the activity sees the note when it launches.
		app.getSharedPreferences("startingNote", Context.MODE_PRIVATE).edit()
				.putString("noteText", "写周报").commit();
		TimerActivity a = launch(TimerActivity.class);
		assertEquals("写周报", ((TextView) a.findViewById(R.id.startingNote)).getText().toString());
		// Five minutes is the knob's lowest setting.
		assertEquals("05:00", clock(a));
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.dots);
		assertEquals(12, dots.getChildCount());
		for (int i = 0; i < 12; i++) {
			// Each dot's view id equals its index.
			assertSame(dots.getChildAt(i), a.findViewById(i));
		}
		// Stop appears only once the timer runs.
		assertEquals(View.GONE, a.findViewById(R.id.stop).getVisibility());
	}

	@Test
	public void turningTheKnobChoosesTheLength() throws Exception {
		TimerActivity a = launch(TimerActivity.class);
		// Straight left of the centre, 270 degrees, lies between dots 2 and 3: 15 minutes.
		touchKnob(a, 0f, 0.5f);
		assertEquals("15:00", clock(a));
		// A touch outside the arc counts as its nearer end: straight up is past 25 minutes,
		// straight down is before 5.
		touchKnob(a, 0.5f, 0f);
		assertEquals("25:00", clock(a));
		touchKnob(a, 0.5f, 1f);
		assertEquals("05:00", clock(a));
	}

	@Test
	public void startCountsDownWithTheService() throws Exception {
		TimerActivity a = start();
		assertEquals(View.VISIBLE, a.findViewById(R.id.stop).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.start).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.cancel).getVisibility());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// An ongoing notification cannot be swiped away while the timer runs.
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		idle(60);
		// 60 ticks taken off five minutes leave four.
		assertEquals("04:00", clock(a));
		// Progress is in percent: 60 of 300 seconds is 20.
		assertEquals(20, notification().extras.getInt(Notification.EXTRA_PROGRESS));
		// The knob is locked while the timer runs.
		touchKnob(a, 0f, 0.5f);
		assertEquals("04:00", clock(a));
		// Stops the service's tick loop, which would otherwise keep posting.
		service.destroy();
	}

	@Test
	public void theEndRecordsTheTomatoAndRings() throws Exception {
		Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// Gives the shadow player a 1000 ms clip for the default alarm, so it can be prepared and
		// played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		TimerActivity a = start();
		// Exactly five minutes pass, so the last tick ends the tomato and the activity stops the
		// service.
		idle(300);
		assertNotNull(shadowOf(app).getNextStoppedService());
		service.destroy();

		List<Note> notes = noteDao().loadAll();
		assertEquals(1, notes.size());
		assertEquals("烂番茄", notes.get(0).getText());
		assertEquals("3", notes.get(0).getStatus());
		// The date is stored as yyyy-MM-dd HH:mm:ss text, which HistoryActivity sorts on.
		assertTrue(notes.get(0).getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		MediaPlayer player = ReflectionHelpers.getField(a, "mMediaPlayer");
		assertTrue(player.isPlaying());

		// The positive button must undo all three at once: sound, notification and screen.
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(player.isPlaying());
		assertNull(notification());
		assertTrue(a.isFinishing());
		screen.destroy();
		// After destroy, the activity must no longer listen for the progress broadcast.
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.cylelio.tomato.progress")));
	}

	@Test
	public void theEndVibratesWhenTheToneIsOff() throws Exception {
		// The flag is the string "false", not a boolean.
		app.getSharedPreferences("prompt", Context.MODE_PRIVATE).edit()
				.putString("isRing", "false").commit();
		TimerActivity a = start();
		idle(300);
		service.destroy();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertTrue(a.isFinishing());
	}

	@Test
	public void givingUpAsksFirst() throws Exception {
		TimerActivity a = start();
		idle(10);
		a.findViewById(R.id.stop).performClick();
		// The negative button keeps going: the dialog neither stops the count nor closes the
		// screen.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("迷途知返，继续努力！", ShadowToast.getTextOfLatestToast());
		idle(10);
		// 20 seconds have passed in all, so the clock kept running while the dialog was open.
		assertEquals("04:40", clock(a));
		assertFalse(a.isFinishing());

		// Back while running asks the same question; answering yes gives up and releases
		// everything start took.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNull(notification());
		service.destroy();
		screen.destroy();
	}

	@Test
	public void closingTheScreenWhileRunningEndsTheTomato() throws Exception {
		// Rotation or the system closing the screen destroys it while the timer runs.
		start();
		idle(10);
		// Walks the full lifecycle, as the system does, rather than only calling destroy.
		screen.pause().stop().destroy();
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.cylelio.tomato.progress")));
		assertNull(notification());
		service.destroy();
	}

	@Test
	public void cancelOrBackBeforeStartingCloses() throws Exception {
		TimerActivity a = launch(TimerActivity.class);
		a.findViewById(R.id.cancel).performClick();
		assertTrue(a.isFinishing());

		TimerActivity b = launch(TimerActivity.class);
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(b.isFinishing());
		// Neither way of closing starts the service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
