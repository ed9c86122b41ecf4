/*
 * Keeps one Matrix as the image's transform and a zoom level measured against the fitted size.
 * fit() resets both whenever the drawable or the view size changes. The scale listener and
 * one-finger moves each post a change onto the matrix and then call apply(), which moves it back
 * within bounds and hands it to the view. _moved is shared between the gesture paths and decides
 * whether lifting the finger counts as a click.
 */
package mellania.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its image to the view, then zooms with two fingers (from 1 up to the
 * maximum zoom) and pans with one. A tap still counts as a click.
 */
public class TouchImageView extends ImageView {
	private Matrix _matrix = new Matrix();
	/**
	 * Zoom relative to the fitted image: 1 means fitted, and pinching keeps it between 1 and
	 * _maxZoom.
	 */
	private float _scale = 1f;
	private float _maxZoom = 3f;
	private float _lastX, _lastY;
	private boolean _moved;
	private ScaleGestureDetector _detector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		_detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the step so that _scale times factor stays within [1, _maxZoom]: at
				// _scale 2.5, max 3 and a detector factor of 1.5, min(1.5, 1.2) gives 1.2, so the
				// zoom ends at exactly 3.
				float factor = Math.max(1f / _scale, Math.min(detector.getScaleFactor(), _maxZoom / _scale));
				_scale *= factor;
				_matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				// A pinch never ends in a click when the fingers lift.
				_moved = true;
				apply();
				return true;
			}
		});
	}

	public void setMaxZoom(float max) {
		_maxZoom = max;
	}

	public float getCurrentZoom() {
		return _scale;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Zoom 1 shows the whole image centred in the view.
	 */
	private void fit() {
		Drawable d = getDrawable();
		// Width is 0 before layout; onSizeChanged calls fit again once the view has a size.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		_matrix.setScale(s, s);
		// Example: a 540x540 image in a 1080x1920 view gives s = min(2, 3.56) = 2, so it shows as
		// 1080x1080 and is shifted by (0, 420).
		_matrix.postTranslate((getWidth() - s * d.getIntrinsicWidth()) / 2, (getHeight() - s * d.getIntrinsicHeight()) / 2);
		_scale = 1f;
		setImageMatrix(_matrix);
	}

	/**
	 * Keeps the image over the view: an edge may not come inside while the image is larger than
	 * the view, and a smaller side stays centred.
	 */
	private void apply() {
		Drawable d = getDrawable();
		if (d != null) {
			float[] v = new float[9];
			_matrix.getValues(v);
			// The matrix only ever gets scaling and translation, so MSCALE times the intrinsic
			// size is the size on screen.
			float w = d.getIntrinsicWidth() * v[Matrix.MSCALE_X];
			float h = d.getIntrinsicHeight() * v[Matrix.MSCALE_Y];
			_matrix.postTranslate(bound(v[Matrix.MTRANS_X], w, getWidth()), bound(v[Matrix.MTRANS_Y], h, getHeight()));
		}
		setImageMatrix(_matrix);
	}

	/**
	 * Returns the shift to add to trans. In a 1000 px view, size 600 at trans 100 gives 200 - 100
	 * = 100, which centres it. Size 1500 at trans 50 gives -50, so the left edge is at 0. Size
	 * 1500 at trans -600 gives 100, so the right edge is at 1000.
	 */
	private float bound(float trans, float size, float view) {
		if (size <= view)
			return (view - size) / 2 - trans;
		if (trans > 0)
			return -trans;
		if (trans + size < view)
			return view - trans - size;
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress below is current.
		_detector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_lastX = event.getX();
				_lastY = event.getY();
				_moved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!_detector.isInProgress() && event.getPointerCount() == 1) {
					float dx = event.getX() - _lastX, dy = event.getY() - _lastY;
					// The 8 px test applies to each move step, not to the distance since the
					// finger went down.
					if (Math.abs(dx) + Math.abs(dy) > 8)
						_moved = true;
					_matrix.postTranslate(dx, dy);
					apply();
				}
				// Updated during pinches too, so a later pan starts from the current finger
				// position without a jump.
				_lastX = event.getX();
				_lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (!_moved)
					performClick();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// When a finger lifts, the other pointer becomes the reference: index 1 if index 0
				// lifted, otherwise index 0. Otherwise the next move would jump by the gap between
				// the fingers.
				_lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
				_lastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
				break;
		}
		// Claiming every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
