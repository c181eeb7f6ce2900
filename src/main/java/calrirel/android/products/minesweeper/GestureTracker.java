package calrirel.android.products.minesweeper;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Detects various gestures and events using the supplied {@link MotionEvent}s.
 */
public final class GestureTracker {

	// Timeouts
	public static int longPressTimeout = ViewConfiguration.getLongPressTimeout();
	public static final int tapTimeout = ViewConfiguration.getTapTimeout();
	public static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
	/**
	 * Squared so that distance checks can compare dx*dx + dy*dy without a square root, e.g. a
	 * touch slop of 16 gives 256.
	 */
	public int touchSlopSquare;
	public int doubleTapSlopSquare;

	// Fields
	public int maximumFlingVelocity;
	/** A move past this squared distance (20 px) from the down ends a possible double tap. */
	public int biggerTouchSlopSquare = 400;
	public int minimumFlingVelocity;
	public final Handler handler;
	public final GestureDetector.OnGestureListener listener;
	public GestureDetector.OnDoubleTapListener doubleTapListener;
	public boolean ignoreMultitouch;
	public boolean stillDown;
	public boolean inLongPress;
	public boolean alwaysInTapRegion;
	public boolean alwaysInBiggerTapRegion;

	public MotionEvent currentDownEvent;
	public MotionEvent previousUpEvent;
	public boolean isDoubleTapping;

	public float lastFocusX;
	public float lastFocusY;

	public VelocityTracker velocityTracker;

	public boolean longpressEnabled;

	public static final int SHOW_PRESS = 1;
	public static final int LONG_PRESS = 2;
	public static final int TAP = 3;

	/**
	 * Runs on the handler's thread. It delivers the delayed SHOW_PRESS, LONG_PRESS and TAP
	 * messages.
	 */
	private final class GestureHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PRESS:
				listener.onShowPress(currentDownEvent);
				break;

			case LONG_PRESS:
				// A long press cancels any pending tap confirmation, so one touch never reports
				// both.
				handler.removeMessages(TAP);
				// Set before the callback, so it is already true while the listener runs.
				inLongPress = true;
				listener.onLongPress(currentDownEvent);
				break;

			case TAP:
				// If the user's finger is still down, do not count it as a tap
				if (doubleTapListener != null && !stillDown) {
					doubleTapListener.onSingleTapConfirmed(currentDownEvent);
				}
				break;

			default:
				// Any other code means a message was sent that this handler does not define.
				throw new RuntimeException("Unknown message " + msg);
			}
		}                
	}

	/**
	 * Creates a GestureDetector with the supplied listener. You may only use
	 * this constructor from a UI thread (this is the usual situation).
	 * 
	 * @param context
	 *            the application's context
	 * @param listener
	 *            the listener invoked for all the callbacks, this must not be
	 *            null.
	 * 
	 * @throws NullPointerException
	 *             if {@code listener} is null.
	 * 
	 * @see Handler#Handler()
	 */

	public GestureTracker(Context context, GestureDetector.OnGestureListener listener) {
		
		// The third argument is true when the app targets Froyo or later. It ends up in
		// ignoreMultitouch.
		this(context, listener,
				context != null ? context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.FROYO : false);
	}

	/**
	 * Creates a GestureDetector with the supplied listener. You may only use
	 * this constructor from a UI thread (this is the usual situation).
	 * 
	 * @param context
	 *            the application's context
	 * @param listener
	 *            the listener invoked for all the callbacks, this must not be
	 *            null.
	 * 
	 * @throws NullPointerException
	 *             if {@code listener} is null.
	 * 
	 * @see Handler#Handler()
	 */
	private GestureTracker(Context context, GestureDetector.OnGestureListener listener, boolean ignoreMultitouch) {
		//long press time from preference, stored in seconds
		longPressTimeout = (int) (Float.parseFloat(SettingsActivity.getLongpressTime(context)) * 1000);

		// The long-press value parsed above is static, so each new tracker overrides it for all
		// instances. The handler binds to the calling thread's Looper, so construction needs a
		// thread that has one.
		handler = new GestureHandler();

		this.listener = listener;
		if (listener instanceof GestureDetector.OnDoubleTapListener) {
			doubleTapListener = (GestureDetector.OnDoubleTapListener) listener;
		}

		// This check comes after the instanceof test, which is false for null, so nothing above
		// dereferences the listener.
		if (this.listener == null) throw new NullPointerException("OnGestureListener must not be null");
		longpressEnabled = true;

		this.ignoreMultitouch = ignoreMultitouch;

		ViewConfiguration configuration = ViewConfiguration.get(context);
		int touchSlop = configuration.getScaledTouchSlop();
		int doubleTapSlop = configuration.getScaledDoubleTapSlop();
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		touchSlopSquare = touchSlop * touchSlop;
		doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
	}

}
