/*
 * Draws four L-shaped corner marks inset by the offset from the canvas edges, using whichever
 * paint the base guide view currently selects. The constructor sets the valid paint to green and
 * the invalid paint to red.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;

@SuppressLint("ViewConstructor")
class GuidelinesView extends BaseGuideView {
	private int _offset = 0;
	private int _length = 0;

	private Path _path = new Path();

	GuidelinesView(Context context, int offset, int strokeWidth, int length, TakePictureParameters parameters) {
		super(context, strokeWidth, parameters);
		this._offset = offset;
		this._length = length;

		_validPaint.setColor(Color.GREEN);
		_invalidPaint.setColor(Color.RED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// All four corners share one Path, so it is reset before each stroke; otherwise earlier
		// corners would pile up and be drawn again.
		_path.reset();
		_path.moveTo(_offset, _offset + _length);
		_path.lineTo(_offset, _offset);
		_path.lineTo(_offset + _length, _offset);
		canvas.drawPath(_path, _currentPaint);

		// The other corners mirror the top-left one. For example, with a width of 1080 and an
		// offset of 20, rightX is 1060, and the top arm runs from 1060 minus the length to 1060.
		int rightX = canvas.getWidth() - _offset;
		int bottomY = canvas.getHeight() - _offset;

		_path.reset();
		_path.moveTo(rightX - _length, _offset);
		_path.lineTo(rightX, _offset);
		_path.lineTo(rightX, _offset + _length);
		canvas.drawPath(_path, _currentPaint);

		_path.reset();
		_path.moveTo(_offset, bottomY - _length);
		_path.lineTo(_offset, bottomY);
		_path.lineTo(_offset + _length, bottomY);
		canvas.drawPath(_path, _currentPaint);

		_path.reset();
		_path.moveTo(rightX, bottomY - _length);
		_path.lineTo(rightX, bottomY);
		_path.lineTo(rightX - _length, bottomY);
		canvas.drawPath(_path, _currentPaint);
	}
}
