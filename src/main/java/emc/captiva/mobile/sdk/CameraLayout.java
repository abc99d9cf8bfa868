/*
 * Builds the camera overlay that sits above the preview. It holds a guidelines or crop view,
 * sensor warning icons, capture, cancel and torch buttons, and up to three text labels, all sized
 * from the smaller screen dimension and configured from CaptureImage.getPictureParameters(). The
 * constructor creates these children in a fixed order. The buttons and the edge label have
 * positions that depend on orientation, and moveViewsToNewOrientation rebuilds them. Callers
 * switch views on and off through setSensor and showCaptureMode, which skip views that were never
 * created. Once the capture button is laid out for the first time, its padded size is published
 * through a static field.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

/**
 * The class has only the activity-based constructor and none of the standard inflation
 * constructors, so this annotation silences the lint warning about that.
 */
@SuppressLint("ViewConstructor")
class CameraLayout extends RelativeLayout {
	private static final String TAG = CameraLayout.class.getSimpleName();

	/**
	 * Null until the global-layout listener registered in createButtons fires. It is static, so
	 * each new instance that lays out overwrites the value left by the previous one.
	 */
	static Point CaptureButtonSizeWithPadding;

	/**
	 * Invisible placeholder that takes the capture drawable as its background, so it has the
	 * capture button's size. The cancel and torch buttons are positioned relative to it.
	 */
	private Space _centerSpace = null;

	private Button _captureButton = null;
	private Button _cancelButton = null;
	private Button _torchButton = null;

	private ImageView _lightImageView = null;
	private ImageView _movementImageView = null;
	private ImageView _qualityImageView = null;
	private TextView _centerTextView = null;
	private TextView _edgeTextView = null;
	private TextView _captureTextView = null;

	/**
	 * Stays null when neither picture crop nor guidelines are enabled, and every use checks for
	 * that.
	 */
	private BaseGuideView _guidelinesView = null;

	/**
	 * Read once in the constructor and reused by showCaptureMode and by orientation changes.
	 */
	private TakePictureParameters _parameters = null;

	private Activity _activity;

	/**
	 * Twice the guidelines view offset. It is the margin between the screen edge and both the
	 * button container and the sensor row.
	 */
	private final int _guidelinesOffset;
	/**
	 * 2.5% of the smaller screen dimension. It is passed to GuidelinesView and also shifts the
	 * edge label inward in onLayout.
	 */
	private int		  _guidelinesViewOffset;

	CameraLayout (Activity activity, AttributeSet attributes)
	{
		// The parent is given the activity's base context rather than the activity itself, and the
		// same context builds every child view.
		super (activity.getBaseContext(), attributes);
		_activity = activity;

		final Context context = _activity.getBaseContext();
		Point sizeWithoutDecorations = getScreenSize();
		// Example for a 1080x1920 screen: smallerDimension is 1080, the view offset is 27,
		// _guidelinesOffset is 54, Line_Length is 108 and Text_Padding is (int)16.2 = 16.
		final int smallerDimension = Math.min (sizeWithoutDecorations.x, sizeWithoutDecorations.y);
		final int x = sizeWithoutDecorations.x;
		final int y = sizeWithoutDecorations.y;

		DisplayMetrics metrics = new DisplayMetrics();
		_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		final float Pad_Percent = 0.025f;
		// A 3dp stroke converted to pixels. For example, at density 3.0 it becomes 9 px.
		final int Stroke_Width_Converted = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
		final int Line_Length = (int)(smallerDimension * 0.10f);
		final int Text_Padding	= (int)(smallerDimension * 0.015f);

		final float GuideLinesAlphaPercent = 0.625f;

		_guidelinesViewOffset = (int)(smallerDimension * Pad_Percent);

		_guidelinesOffset = _guidelinesViewOffset * 2;

		final int x_half = x / 2;
		final int y_half = y / 2;

		_parameters = CaptureImage.getPictureParameters();

		// Children are added in this order, so later ones draw on top. The guidelines sit at the
		// bottom of the stack and the labels at the top.
		createGuidelines(context, _parameters, _guidelinesViewOffset, Stroke_Width_Converted, Line_Length, GuideLinesAlphaPercent);
		createSensors(context, _parameters);
		createButtons(context, _parameters, 0.625f);
		createLabels(context, _parameters, Text_Padding, x_half, y_half, 0.75f);
	}

	/**
	 * New LayoutParams are built because addRule accumulates rules. Reusing the old params would
	 * keep the previous orientation's rules, for example ALIGN_PARENT_BOTTOM alongside
	 * ALIGN_PARENT_RIGHT. This relies on the button container added in createButtons.
	 */
	void moveViewsToNewOrientation() {

		RelativeLayout.LayoutParams lpCenter = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpCapture = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpCancel = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpTorch = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.id_buttonlayout);

		constructButtonLayoutForCurrentOrientation(
				lpCenter,
				lpCapture,
				lpCancel,
				lpTorch,
				buttonLayout);

		// The screen size is read again because width and height swap after a rotation.
		Point sizeWithoutDecorations = getScreenSize();
		final int x_half = sizeWithoutDecorations.x / 2;
		final int y_half = sizeWithoutDecorations.y / 2;

		constructEdgeTextLayoutForCurrentOrientation(
				_parameters,
				x_half,
				y_half);
	}

	Button getButtonCapture() {
		return _captureButton;
	}

	Button getButtonCancel() {
		return _cancelButton;
	}

	Button getButtonTorch() {
		return _torchButton;
	}

	void setGuidelines(boolean isValid) {
		if (_guidelinesView != null)
			_guidelinesView.setValid(isValid);
	}

	void setContinuousCaptureState(int captureState) {
		if (_guidelinesView != null)
			_guidelinesView.setContinuousCaptureState(captureState);
	}

	/**
	 * A value of true hides the icon and false shows it, since the icons are warnings. Only codes
	 * 1, 2 and 5 are handled, and any other code is ignored.
	 */
	void setSensor(int sensor, boolean value) {
		switch (sensor) {
		case 1: // light
			setVisibility(_lightImageView, !value);
			break;

		case 2: // movement
			// When the movement warning appears, a visible quality icon is hidden first, so the
			// two do not show together.
			if (value == false && _qualityImageView != null && _qualityImageView.isShown())
				setVisibility(_qualityImageView, false);
			setVisibility(_movementImageView, !value);
			break;

		case 5: // quality
			setVisibility(_qualityImageView, !value);
			break;
		}
	}

	/**
	 * Modes 1 to 3 follow the continuous-capture rules and every other value shows the manual
	 * controls. For example, mode 3 with continuous manual set shows capture, torch (if enabled)
	 * and all labels. Mode 1 without it leaves only the cancel button (if enabled) and the capture
	 * label visible.
	 */
	void showCaptureMode(int captureMode) {
		switch (captureMode) {
			case 1:
			case 2:
			case 3:
				// Controls are only shown while capturing (mode 3) in continuous manual mode
				boolean show = _parameters.getContinuousManual();
				setVisibility(_captureButton, captureMode == 3 && show);
				setVisibility(_cancelButton,  _parameters.useCancelButton());
				setVisibility(_torchButton,   captureMode == 3 && show && _parameters.useTorchButton());
				setVisibility(_captureTextView, show == false ||  captureMode == 3);
				setVisibility(_edgeTextView,    captureMode == 3 && show);
				setVisibility(_centerTextView,  captureMode == 3 && show);
				break;

			default:
				setVisibility(_captureButton, true);
				setVisibility(_cancelButton, _parameters.useCancelButton());
				setVisibility(_torchButton, _parameters.useTorchButton());
				setVisibility(_captureTextView,	false);
				setVisibility(_edgeTextView,	true);
				setVisibility(_centerTextView,	true);
				break;
		}
		// The mode is forwarded to the guidelines view only when a continuous-capture callback is
		// configured.
		if (_parameters.getContinuousCaptureCallback() != null)
			setContinuousCaptureState(captureMode);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		Log.d(TAG, String.format("onLayout(): Current rotation is %s.  x,y is %d,%d",
				(isPortrait() ? "portrait" : "landscape"),
				right,
				bottom));

		if (changed && _edgeTextView != null) {
			if (isPortrait()) {
				_edgeTextView.setTranslationX(((_edgeTextView.getWidth() - _edgeTextView.getHeight()) / 2) - _guidelinesViewOffset);
				_edgeTextView.setTranslationY(0);
			} else {
				// In landscape there is no rotation, so the label is just pushed down from the top
				// edge by the offset.
				_edgeTextView.setTranslationY(_guidelinesViewOffset);
				_edgeTextView.setTranslationX(0);
			}
		}
	}

	@SuppressLint("NewApi")
	private void setAlpha(View view, float alpha) {
		if (view == null)
			return;

		view.setAlpha(alpha);
	}

	/**
	 * GONE is used rather than INVISIBLE so a hidden view takes no space.
	 */
	private void setVisibility(View view, boolean isVisible) {
		if (view == null)
			return;

		if (isVisible)
			view.setVisibility(View.VISIBLE);
		else
			view.setVisibility(View.GONE);
	}

	private void createGuidelines(Context context, TakePictureParameters parameters, int offset, int strokeWidth, int lineLength, float alpha) {
		// Picture crop takes precedence over guidelines when both are enabled.
		if (parameters.usePictureCrop())
			_guidelinesView = new PictureCropView(context, isPortrait(), strokeWidth, parameters);
		else if (parameters.useGuidelines())
			_guidelinesView = new GuidelinesView(context, offset, strokeWidth, lineLength, parameters);
		else
			_guidelinesView = null;

		if (_guidelinesView != null) {
			_guidelinesView.setId(R.id.id_guidelinesview);
			setAlpha(_guidelinesView, alpha);
			addView(_guidelinesView);
		}
	}

	private void createButtons(Context context, TakePictureParameters parameters, float alpha) {
		String Package = context.getPackageName();
		
		// Drawables are looked up by name in the app's package. A missing name yields 0, and
		// setBackgroundResource(0) leaves the view with no background.
		int imageResourceCancelButton = context.getResources().getIdentifier("overlay_back", "drawable", Package);
		int imageResourceCaptureButton = context.getResources().getIdentifier("overlay_camera", "drawable", Package);
		int imageResourceTorchButton = context.getResources().getIdentifier("overlay_torch", "drawable", Package);

		_centerSpace = new Space(context);
		_centerSpace.setId(R.id.id_centerspace);
		_centerSpace.setBackgroundResource(imageResourceCaptureButton);
		// INVISIBLE rather than GONE keeps the placeholder's size in the layout, so the
		// neighbouring buttons keep their spacing.
		_centerSpace.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lpCenter = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		_captureButton = new Button(context);
		_captureButton.setId(R.id.id_capturebutton);
		_captureButton.setBackgroundResource(imageResourceCaptureButton);
		setAlpha(_captureButton, alpha);
		RelativeLayout.LayoutParams lpCapture = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		_cancelButton = new Button(context);
		_cancelButton.setBackgroundResource(imageResourceCancelButton);
		setAlpha(_cancelButton, alpha);
		setVisibility(_cancelButton, parameters.useCancelButton());
		RelativeLayout.LayoutParams lpCancel = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		_torchButton = new Button(context);
		_torchButton.setBackgroundResource(imageResourceTorchButton);
		setAlpha(_torchButton, alpha);
		boolean useTorchButton = parameters.useTorchButton();
		setVisibility(_torchButton, useTorchButton);
		RelativeLayout.LayoutParams lpTorch = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		RelativeLayout buttonLayout = new RelativeLayout(context);
		buttonLayout.setId(R.id.id_buttonlayout);
		buttonLayout.addView(_centerSpace);
		buttonLayout.addView(_cancelButton);
		buttonLayout.addView(_captureButton);
		buttonLayout.addView(_torchButton);

		// Positions are assigned before the container is added. moveViewsToNewOrientation
		// reassigns them later.
		constructButtonLayoutForCurrentOrientation(
				lpCenter,
				lpCapture,
				lpCancel,
				lpTorch,
				buttonLayout);

		addView(buttonLayout);

		ViewTreeObserver vto = _captureButton.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so it runs only once per instance.
				_captureButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int buttonHeight = _captureButton.getMeasuredHeight();
				int buttonWidth = _captureButton.getMeasuredWidth();
				buttonWidth += _captureButton.getPaddingLeft() +
						_captureButton.getPaddingRight();
				buttonHeight += _captureButton.getPaddingTop() +
						_captureButton.getPaddingBottom();
				CaptureButtonSizeWithPadding = new Point(buttonWidth, buttonHeight);
			}
		});
	}

	/**
	 * Portrait arranges a row along the bottom edge: capture sits centred on the placeholder, with
	 * cancel to its left and torch to its right, each 30 px apart. Landscape arranges a column
	 * along the right edge, with torch above and cancel below. The 30 px margins are raw pixels,
	 * not dp.
	 */
	private void constructButtonLayoutForCurrentOrientation(
			RelativeLayout.LayoutParams lpCenter,
			RelativeLayout.LayoutParams lpCapture,
			RelativeLayout.LayoutParams lpCancel,
			RelativeLayout.LayoutParams lpTorch,
			RelativeLayout buttonLayout) {
		RelativeLayout.LayoutParams lpContainer;
		if (isPortrait()) {
			// Portrait
			lpContainer = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// Capture and the placeholder get identical rules so they overlap exactly. That lets
			// cancel and torch anchor to the placeholder as if to the capture button.
			lpCenter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpCenter.addRule(RelativeLayout.CENTER_HORIZONTAL);

			lpCapture.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpCapture.addRule(RelativeLayout.CENTER_HORIZONTAL);

			lpCancel.addRule(RelativeLayout.LEFT_OF, _centerSpace.getId());
			lpCancel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpCancel.rightMargin = 30;

			lpContainer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpContainer.bottomMargin = _guidelinesOffset;

			lpTorch.addRule(RelativeLayout.RIGHT_OF, _centerSpace.getId());
			lpTorch.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpTorch.leftMargin = 30;
		} else {
			// Landscape
			lpContainer = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

			lpCenter.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpCenter.addRule(RelativeLayout.CENTER_VERTICAL);

			lpCapture.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpCapture.addRule(RelativeLayout.CENTER_VERTICAL);

			lpCancel.addRule(RelativeLayout.BELOW, _centerSpace.getId());
			lpCancel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpCancel.topMargin = 30;

			lpContainer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpContainer.rightMargin = _guidelinesOffset;

			lpTorch.addRule(RelativeLayout.ABOVE, _centerSpace.getId());
			lpTorch.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpTorch.bottomMargin = 30;
		}
		_centerSpace.setLayoutParams(lpCenter);
		_captureButton.setLayoutParams(lpCapture);
		_cancelButton.setLayoutParams(lpCancel);
		_torchButton.setLayoutParams(lpTorch);
		buttonLayout.setLayoutParams(lpContainer);
	}

	@SuppressLint("NewApi")
	private void createLabels(Context context, TakePictureParameters parameters, int padding, int x_half, int y_half, float alpha) {
		TextView textView;
		LayoutParams lp;
		if (parameters.getCenterLabel() != null  &&  parameters.getCenterLabel().length() > 0) {
			_centerTextView = new TextView(context);
			textView = (TextView)_centerTextView;
			textView.setText(parameters.getCenterLabel());
			setAlpha(_centerTextView, alpha);
			textView.setTextColor(Color.WHITE);
			textView.setBackgroundColor(Color.GRAY);
			textView.setPadding(padding, padding, padding, padding);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			textView.setMaxWidth(x_half);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			textView.setLayoutParams(lp);
			addView(textView);
		}
		if (parameters.getEdgeLabel() != null  &&  parameters.getEdgeLabel().length() > 0) {
			_edgeTextView = new TextView(context);
			textView = (TextView)_edgeTextView;
			textView.setText(parameters.getEdgeLabel());
			setAlpha(_edgeTextView, alpha);
			textView.setTextColor(Color.WHITE);
			textView.setBackgroundColor(Color.GRAY);
			textView.setPadding(padding, padding, padding, padding);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			// This must run after _edgeTextView is assigned, because it configures that field
			// directly.
			constructEdgeTextLayoutForCurrentOrientation(parameters, x_half, y_half);
			addView(textView);
		}
		if (parameters.getCaptureLabel() != null  &&  parameters.getCaptureLabel().length() > 0) {
			_captureTextView = new TextView(context);
			textView = (TextView)_captureTextView;
			textView.setText(parameters.getCaptureLabel());
			setAlpha(_captureTextView, alpha);
			textView.setTextColor(Color.WHITE);
			textView.setBackgroundColor(Color.GRAY);
			textView.setPadding(padding, padding, padding, padding);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			textView.setMaxWidth(x_half);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			textView.setLayoutParams(lp);
			addView(textView);
			// The capture label starts hidden, and showCaptureMode decides when it appears. It is
			// centred in the parent just like the centre label.
			setVisibility(_captureTextView, false);
		}
	}

	private void constructEdgeTextLayoutForCurrentOrientation(
			TakePictureParameters parameters,
			int x_half,
			int y_half) {
		LayoutParams lp;
		// This is the same check createLabels uses before it creates the edge label, so
		// _edgeTextView is non-null whenever the body runs.
		if (parameters.getEdgeLabel() != null  &&  parameters.getEdgeLabel().length() > 0) {
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (isPortrait()) {

				// Portrait
				_edgeTextView.setMaxWidth(y_half);
				_edgeTextView.setRotation(90);

				// Right-aligned and vertically centred before rotation. onLayout then translates
				// the rotated view back to the edge.
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
			} else {
				// Landscape
				_edgeTextView.setMaxWidth(x_half);
				_edgeTextView.setRotation(0);

				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			_edgeTextView.setLayoutParams(lp);
		}
	}

	/**
	 * Each icon is created only when its sensor is enabled and starts GONE until setSensor reports
	 * a problem. The movement icon serves both the focus and the motion sensor.
	 */
	private void createSensors(Context context, TakePictureParameters parameters) {
		LinearLayout sensorLayout = new LinearLayout (context);
		String ResPackage = context.getPackageName();

		if (parameters.useLightSensor()) {
			int imageResourceLightSensor = context.getResources().getIdentifier("overlay_lightred", "drawable", ResPackage);
			_lightImageView = new ImageView (context);
			_lightImageView.setImageResource (imageResourceLightSensor);
			sensorLayout.addView(_lightImageView);
			setVisibility(_lightImageView, false);
		}
		if (parameters.useFocusSensor()  || parameters.useMotionSensor()) {
			int imageResourceMovementSensor = context.getResources().getIdentifier("overlay_movementred", "drawable", ResPackage);
			_movementImageView = new ImageView (context);
			_movementImageView.setImageResource (imageResourceMovementSensor);
			sensorLayout.addView(_movementImageView);
			setVisibility(_movementImageView, false);
		}
		if (parameters.useQualitySensor()) {
			int imageResourceQualitySensor = context.getResources().getIdentifier("overlay_quality", "drawable", ResPackage);
			_qualityImageView = new ImageView (context);
			_qualityImageView.setImageResource (imageResourceQualitySensor);
			sensorLayout.addView(_qualityImageView);
			setVisibility(_qualityImageView, false);
		}
		// All three are null only when every sensor is off. In that case the sensor row is never
		// added to this layout.
		if (_movementImageView == _lightImageView && _qualityImageView == null)
			return;
		// The enabled icons form one horizontal row pinned to the top-right corner, inset by
		// _guidelinesOffset on both sides.
		sensorLayout.setOrientation(LinearLayout.HORIZONTAL);
		sensorLayout.setGravity(Gravity.TOP);
		sensorLayout.setWeightSum(2);

		LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		containerParams.rightMargin = _guidelinesOffset;
		containerParams.topMargin = _guidelinesOffset;
		sensorLayout.setLayoutParams(containerParams);

		addView(sensorLayout);
	}

	private boolean isPortrait() {
		// Uses the resource configuration, so any orientation other than portrait is treated as
		// landscape.
		return _activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@SuppressLint("NewApi")
	private Point getScreenSize() {
		final Display display = _activity.getWindowManager().getDefaultDisplay();

		final Point p = new Point();

		// Display.getSize reports the size in pixels for the current rotation, so x and y swap
		// when the device turns.
		display.getSize(p);

		return p;
	}
}
