/*
 * Guide-overlay view base that keeps three stroke paints, solid green for valid, dashed red for
 * invalid and dashed yellow for waiting, and points _currentPaint at the matching one. Outside
 * continuous capture mode the choice follows validity only; in that mode, fixed at construction by
 * whether a continuous capture callback exists, a numeric capture state decides. Each effective
 * change posts a redraw.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

/**
 * Base class for the capture guide views.
 */
@SuppressLint("ViewConstructor")
class BaseGuideView extends View {

	protected boolean _isInContinuousCaptureMode;
	/**
	 * State 0 or 1 follows validity, 2 means waiting and 3 forces the valid paint; other values
	 * leave the paint as it was.
	 */
	protected int _continuousCaptureState = 0;

	protected boolean _valid = true;
	protected Paint _validPaint = new Paint();
	protected Paint _invalidPaint = new Paint();
	protected Paint _waitingPaint = new Paint();
	protected Paint _currentPaint = _validPaint;

	BaseGuideView(Context context, final int guideLineWidth, TakePictureParameters params) {
		super(context);

		_isInContinuousCaptureMode = params.getContinuousCaptureCallback() != null;

		_validPaint.setStyle(Paint.Style.STROKE);
		_validPaint.setStrokeWidth(guideLineWidth);
		_validPaint.setColor(Color.GREEN);

		_invalidPaint.setStyle(Paint.Style.STROKE);
		// Dash pattern in pixels: 10 on, 5 off, 5 on, 5 off, repeating.
		float[] intervals = {10.0f, 5.0f, 5.0f, 5.0f};
		_invalidPaint.setPathEffect(new DashPathEffect(intervals, 0f));
		_invalidPaint.setStrokeWidth(guideLineWidth);
		_invalidPaint.setColor(Color.RED);

		_waitingPaint.setStyle(Paint.Style.STROKE);
		float[] intervals2 = {10.0f, 5.0f, 5.0f, 5.0f};
		_waitingPaint.setPathEffect(new DashPathEffect(intervals2, 0f));
		_waitingPaint.setStrokeWidth(guideLineWidth);
		_waitingPaint.setColor(Color.YELLOW);
	}

	protected void setValid(boolean valid) {
		// Unchanged values return early, avoiding redundant redraws.
		if (valid != _valid) {
			_valid = valid;

			if (_isInContinuousCaptureMode) {
				setCurrentPaintForContinuousCaptureState();
			}
			else {

				_currentPaint = _valid
						? _validPaint
						: _invalidPaint;
			}

			// postInvalidate can be called from any thread; the redraw runs on the UI thread.
			postInvalidate();
		}
	}

	protected void setCurrentPaintForContinuousCaptureState() {
		switch (_continuousCaptureState) {

			case 0:
			case 1:
				_currentPaint = _valid
						? _validPaint
						: _invalidPaint;
				break;

			case 2:
				_currentPaint = _waitingPaint;
				break;

			case 3:
				_currentPaint = _validPaint;
				break;
		}
	}

	protected void setContinuousCaptureState(int state) {
		if (_continuousCaptureState != state) {
			_continuousCaptureState = state;

			setCurrentPaintForContinuousCaptureState();
			postInvalidate();
		}
	}
}
