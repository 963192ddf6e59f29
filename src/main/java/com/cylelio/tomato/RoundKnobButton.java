/*
 * Turns touches into a percentage and back again. A touch angle is mapped onto the arc, clamped to
 * 0..100 and sent to onRotate, while setRotorPercentage turns a percentage into a rotor angle.
 * SetState locks or unlocks touching and swaps the rotor image.
 */
package com.cylelio.tomato;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A knob: a rotor image turning about the centre over a stator image. Angles are degrees
 * clockwise from straight up. Percentage p stands where TimerActivity's clock puts 5 + p / 5
 * minutes left, so 0 points at 210 degrees (5 minutes) and 100 at 319 degrees (25 minutes).
 */
public class RoundKnobButton extends RelativeLayout {

	public interface RoundKnobButtonListener {
		public void onStateChange(boolean newstate);

		public void onRotate(int percentage);
	}

	private ImageView rotor;
	private int rotorOn, rotorOff;
	/** True while the knob can be turned. */
	private boolean state = true;
	private RoundKnobButtonListener listener;

	public RoundKnobButton(Context context, int back, int rotoron, int rotoroff, int w, int h) {
		super(context);
		rotorOn = rotoron;
		rotorOff = rotoroff;
		ImageView stator = new ImageView(context);
		stator.setImageResource(back);
		addView(stator, new LayoutParams(w, h));
		rotor = new ImageView(context);
		rotor.setImageResource(rotoron);
		addView(rotor, new LayoutParams(w, h));
	}

	public void SetListener(RoundKnobButtonListener l) {
		listener = l;
	}

	public void SetState(boolean newstate) {
		state = newstate;
		rotor.setImageResource(state ? rotorOn : rotorOff);
		if (listener != null) {
			listener.onStateChange(state);
		}
	}

	public void setRotorPosAngle(int deg) {
		rotor.setRotation(deg);
	}

	public void setRotorPercentage(int percentage) {
		// Whole minutes are taken first: 50 gives 15 minutes, and 327 * 15 / 60 - 177 = -96, so
		// the rotor stands at 264 degrees.
		int deg = 327 * (5 + percentage / 5) / 60 - 177;
		setRotorPosAngle(deg < 0 ? deg + 360 : deg);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!state) {
			return false;
		}
		float dx = event.getX() - getWidth() / 2f;
		float dy = event.getY() - getHeight() / 2f;
		// 0 is straight up and 90 is straight right; adding 360 before the modulo keeps the result
		// in 0..359.
		int deg = ((int) Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
		// Degrees past the arc's start at 210; beyond its end at 319 the nearer end counts.
		int past = (deg + 150) % 360;
		// Straight down, 180 degrees, gives 330 and becomes 0, so percentage 0. Straight up gives
		// 150, about 32.5 minutes, which is clamped to 100.
		if (past >= 235) {
			past = 0;
		}
		float mins = (past + 27) * 60f / 327;
		int percentage = Math.max(0, Math.min(100, Math.round((mins - 5) * 5)));
		// The rotor follows the raw touch angle, even outside the arc; only the reported
		// percentage is clamped.
		setRotorPosAngle(deg);
		if (listener != null) {
			listener.onRotate(percentage);
		}
		return true;
	}
}
