/*
 * Draws a two-state slide switch from three bitmaps: a background for each state and a slider knob
 * that carries a label. Each touch event updates the finger position and the sliding flag and
 * triggers a redraw, and onDraw reads that state to place the knob. Lifting the finger sets the
 * new state from the half of the background it lands in, and the listener is told only when the
 * state actually changed. The view's size is fixed to the on-background bitmap.
 */
package com.calbevex.QQVoice.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calbevex.QQVoice.R;

public class SwitchView extends View implements View.OnTouchListener {
	private Context context;
	private boolean switchStateOn, preSwitchState;
	private Bitmap switch_bkg_on, switch_bkg_off, slip_switch;
	private Rect rect_on, rect_off;
	private boolean isSlipping, isSwitchListener;
	private float currentX, preX;
	private OnSwitchStateListener onSwitchStateListener;

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public SwitchView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		setOnTouchListener(this);
		setImageSource(R.drawable.bg_contact_switch,
				R.drawable.bg_contact_switch, R.drawable.btn_contact_switch);
	}

	/**
	 * Must run before measuring or drawing, since both read these bitmaps. rect_off puts the knob
	 * at the left edge and rect_on puts it flush right; for example, a 160-px background and an
	 * 80-px knob give a left of 80.
	 */
	public void setImageSource(int bkgOnId, int bkgOffId, int slipId) {
		switch_bkg_on = BitmapFactory.decodeResource(getResources(), bkgOnId);
		switch_bkg_off = BitmapFactory.decodeResource(getResources(), bkgOffId);
		slip_switch = BitmapFactory.decodeResource(getResources(), slipId);

		rect_off = new Rect(0, 0, slip_switch.getWidth(),
				slip_switch.getHeight());
		rect_on = new Rect(switch_bkg_on.getWidth() - slip_switch.getWidth(),
				0, switch_bkg_on.getWidth(), slip_switch.getHeight());
	}

	/**
	 * Changes only the field, without invalidating or notifying the listener.
	 */
	public void setSwitchState(boolean isSwitchState) {
		switchStateOn = isSwitchState;
	}

	public void setOnSwitchStateListener(
			OnSwitchStateListener onSwitchStateListener) {
		this.onSwitchStateListener = onSwitchStateListener;
		isSwitchListener = true;
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Presses beyond the background's right or bottom edge are not handled, and sliding
			// stays off.
			if (event.getX() > switch_bkg_on.getWidth()
					|| event.getY() > switch_bkg_on.getHeight()) {
				return false;
			}
			preX = event.getX();
			currentX = preX;
			isSlipping = true;
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			preSwitchState = switchStateOn;
			isSlipping = false;

			// The release point, not the knob's drawn position, picks the state: with a 160-px
			// background, lifting at x=81 turns the switch on and lifting at x=80 turns it off.
			if (event.getX() > switch_bkg_on.getWidth() / 2) {
				switchStateOn = true;
			} else {
				switchStateOn = false;
			}

			// Tapping the half that already matches the current state leaves the listener silent.
			if (isSwitchListener && preSwitchState != switchStateOn) {
				onSwitchStateListener.onSwitched(switchStateOn);
			}
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * Ignores the measure specs; the size always equals the on-background bitmap's size.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(switch_bkg_on.getWidth(),
				switch_bkg_on.getHeight());
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float x, slip_switchWidth;
		slip_switchWidth = slip_switch.getWidth();

		// The background follows the last touch x, not switchStateOn, so before any touch currentX
		// is 0 and the off image shows.
		if (currentX > switch_bkg_on.getWidth() / 2) {
			canvas.drawBitmap(switch_bkg_on, matrix, paint);
		} else {
			canvas.drawBitmap(switch_bkg_off, matrix, paint);
		}

		// Position of the slider: follows the finger while sliding, else snaps to a side
		if (isSlipping) {
			if (currentX > switch_bkg_on.getWidth()) {
				x = switch_bkg_on.getWidth() - slip_switchWidth;
			} else {
				// Centres the knob under the finger; for example, a finger at x=100 with an 80-px
				// knob gives 60.
				x = currentX - slip_switchWidth / 2;
			}
		} else {
			if (switchStateOn) {
				x = rect_on.left;
			} else {
				x = rect_off.left;
			}
		}
		// Keep the slider inside the background
		if (x < 0) {
			x = 0;
		} else if (x > switch_bkg_on.getWidth() - slip_switchWidth) {
			x = switch_bkg_on.getWidth() - slip_switchWidth;
		}

		canvas.drawBitmap(slip_switch, x, 0, paint);
		
		String leftText = "";
		if(!switchStateOn){
			leftText = context.getString(R.string.local_number);
		} else {
			leftText = context.getString(R.string.yunhua);
		}
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.DEV_KERN_TEXT_FLAG);
		p.setAntiAlias(true);
		p.setFakeBoldText(false);
		// The label size is a quarter of the knob width and the label is centred on the knob: an
		// 80-px knob gives size 20, and a 40-px-wide label with the knob at x=0 starts at 20.
		float fontSize = slip_switchWidth * 0.25f;
		p.setTextSize(fontSize);
		int fontLeft = getTextWidth(p, leftText);
		float textLeft = x + (slip_switchWidth - fontLeft) / 2;
		Paint.FontMetrics fm = p.getFontMetrics();
		float fontTop = fm.bottom;
		// Places the baseline to centre the text vertically on the knob: knob height 40, size 20
		// and bottom 4 give (40+20-4)/2 = 28.
		float textBaseY = (slip_switch.getHeight() + fontSize - fontTop) / 2;
		canvas.drawText(leftText, textLeft, textBaseY, p);
	}

	/**
	 * Returns the pixel width of the given string drawn with the given paint.
	 */
	public static int getTextWidth(Paint p, String str) {
		// Rounds each glyph width up before summing, so two 10.2-px glyphs give 22 rather than 20;
		// a null or empty string gives 0.
		int iRet = 0;
		if (str != null && str.length() > 0) {
			int len = str.length();
			float[] widths = new float[len];
			p.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}

	/**
	 * Receives the new state after a release that changed it.
	 */
	public interface OnSwitchStateListener {
		void onSwitched(boolean isSwitchOn);
	}
}
