/*
 * Turns Android key and touch events into calls on GluJNI, and sets up the GL surface and its
 * renderer. onTouchEvent reduces each touch to a press, release or drag and feeds it to
 * dispatchPointer. dispatchPointer clamps coordinates to the screen, holds back small drags of
 * pointer 0, and maps platform pointer ids onto two native slots. Key handlers first check input
 * blocking, any overlay group and the system-key filter, then use keyDown to drop repeats before
 * forwarding chosen keys. Focus and visibility changes clear all held state through resetInput,
 * and initialize must run before the view renders.
 */
package com.nordanix.android;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GameSurfaceView extends ModifiedGLSurfaceView {

	/**
	 * Set by initialize and null before it; TapjoyManager.isAvailable checks it.
	 */
	public static GameSurfaceView instance = null;

	public GameRenderer renderer = null;
	public static int screenScaleX = 1;
	public static int screenScaleY = 1;

	/**
	 * Marks system keys whose press was swallowed, so the matching release is swallowed too; codes
	 * outside 0..255 are not tracked.
	 */
	private boolean[] systemKeyDown = new boolean[256];

	/**
	 * Set on the first press of a key, so repeated down events for a held key are consumed without
	 * reaching native code; codes of 255 and above skip this check.
	 */
	public boolean[] keyDown = new boolean[255];
	/**
	 * True only while at least one pointer is pressed on a device that passes
	 * DeviceFlags.isCapable(); it decides whether system keys are swallowed.
	 */
	private boolean pointerActive = false;
	private int pointerCount = 0;
	/**
	 * Lazily computed on the first dispatchPointer call and shared by every instance through the
	 * static field.
	 */
	private static int dragTolerance = -1;

	/**
	 * Returns true when the event must be consumed: a press of menu, home, back or search while a
	 * pointer is active, or the release of a key whose press was swallowed. For example, back
	 * pressed mid-touch is swallowed and flagged, and its release after the finger lifts is still
	 * swallowed, which also clears the flag.
	 */
	private boolean handleSystemKey(int keyCode, boolean down) {

		// menu, home, back and search keys are swallowed while a pointer is active
		boolean systemKeyAction = pointerActive && (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH);

		if (keyCode >= 0 && keyCode < systemKeyDown.length) {
			if (down && systemKeyAction) {
				systemKeyDown[keyCode] = true;
			}
			else if (!down && systemKeyDown[keyCode]) {
				systemKeyDown[keyCode] = false;
				systemKeyAction = true;
			}
		}

		return systemKeyAction;
	}

	public GameSurfaceView(Context context) {
		super(context);

		// Both native slots start empty (-1, the same value as noPointerId).
		for (int i = 0; i < pointerIds.length; i++) {
			pointerIds[i] = -1;
		}
	}

	/**
	 * clear all "down" or "active" state - usually called when losing focus
	 */
	private void resetInput() {
		// pointerCount is zeroed before the releases below; the decrement inside dispatchPointer
		// is then clamped back to 0.
		pointerActive = false;
		pointerCount = 0;
		GameUtils.clearBooleans(systemKeyDown);
		GameUtils.clearBooleans(keyDown);
		if (GameLet.instance != null && !GameLet.instance.isInputBlocked()) {
			for (int i = 0; i < pointerIds.length; i++) {
				if (pointerIds[i] != -1) {
					// A release is sent at (0,0) for each held slot. dispatchPointer finds the
					// slot by id, so it must run before the slot is cleared.
					dispatchPointer(1, 0, 0, pointerIds[i]);
					pointerIds[i] = -1;
				}
			}
		}
	}

	public void initialize() {

		instance = this;
		GameUtils.clearBooleans(systemKeyDown);

		renderer = new GameRenderer();

		// Asks for a 5-6-5 color buffer with no alpha, a 16-bit depth buffer and no stencil.
		setEGLConfigChooser(5, 6, 5, 0, 16, 0);
		GluJNI.initGLAttributes(565, 1, 1, 16, 0);

		setRenderer(renderer);

		// The view must be focusable to receive the key events handled below.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void onSwipe(int k, int l, int i1) {

	}

	private final int noPointerId = -1;
	/**
	 * Slot index is the pointer number sent to native code. A third simultaneous press finds no
	 * free slot, so nothing is sent and pointerCount is unchanged.
	 */
	private int pointerIds[] = new int[2];

	/**
	 * action: 0 = pressed, 1 = released, 2 = dragged
	 */
	public void dispatchPointer(int action, int x, int y, int pointerId) {

		if (dragTolerance == -1) {
			dragTolerance = GameUtils.scaleFor320(10);
		}

		// Coordinates are clamped to 0..size-1; with width 480, x = -5 becomes 0 and x = 483
		// becomes 479.
		if (x < 0) {
			x = 0;
		} else if (x >= GameUtils.getScreenWidth()) {
			x = GameUtils.getScreenWidth() - 1;
		}
		if (y < 0) {
			y = 0;
		} else if (y >= GameUtils.getScreenHeight()) {
			y = GameUtils.getScreenHeight() - 1;
		}

		if (action == 2) {
			// Only pointer 0 is checked, and only while its press anchor is set. With tolerance 10
			// and a press at (100,100), a move to (105,108) is dropped, while a move to (110,100)
			// clears the anchor so every later move passes.
			if (downX != -1 && downY != -1) {
				if (pointerId == 0) {
					// see if we've dragged too much
					if (Math.abs(x - downX) >= dragTolerance
							|| Math.abs(y - downY) >= dragTolerance) {
						downX = -1;
						downY = -1;
					} else {
						// still inside the dragging tolerance
						return;
					}
				}
			}
			// Moves for an id that holds no slot are ignored.
			for (int i = 0; i < pointerIds.length; i++) {
				if (pointerIds[i] == pointerId) {
					GluJNI.pointerDragged(x, y, i);
					break;
				}
			}
		} else if (action == 0) {
			if (pointerId == 0) {
				// start a possible drag for first pointer
				downX = x;
				downY = y;
			}
			// The press takes the first empty slot.
			for (int i = 0; i < pointerIds.length; i++) {
				if (pointerIds[i] == noPointerId) {
					pointerIds[i] = pointerId;
					GluJNI.pointerPressed(x, y, i);
					pointerCount++;
					break;
				}
			}
		} else if (action == 1) {
			if (pointerId == 0) {
				// not dragging if first pointer released
				downX = -1;
				downY = -1;
			}
			for (int i = 0; i < pointerIds.length; i++) {
				if (pointerIds[i] == pointerId) {
					GluJNI.pointerReleased(x, y, i);
					pointerIds[i] = noPointerId;
					pointerCount--;
					break;
				}
			}
		}

		// clamp the pointer count
		if (pointerCount > 2) {
			pointerCount = 2;
		} else if (pointerCount < 0) {
			pointerCount = 0;
		}

		// On devices that fail DeviceFlags.isCapable(), pointerActive stays false, so system keys
		// are never swallowed.
		pointerActive = DeviceFlags.isCapable() ? (pointerCount != 0) : false;
	}

	@Override
	public void onAttachedToWindow() {
		Log.log("~~ onAttachedToWindow()");
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.log("~~ onDetachedFromWindow()");
		super.onDetachedFromWindow();
	}

	@Override
	public void onFinishTemporaryDetach() {
		Log.log("~~ onFinishTemporaryDetach()");
		super.onFinishTemporaryDetach();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		// GameLet.instance is dereferenced here and must exist; while input is blocked, every key
		// is consumed unseen.
		if (GameLet.instance.isInputBlocked()) {
			return true;
		}

		if (GluCanvasOverlayGroup.instance != null
				&& GluCanvasOverlayGroup.instance.handleKeyDown(keyCode, keyEvent)) {
			return true;
		}

		if (handleSystemKey(keyCode, true)) {
			return true;
		}

		if (keyCode >= 0 && keyCode < keyDown.length) {
			if (keyDown[keyCode]) {
				return true;
			}

			keyDown[keyCode] = true;
		}

		// Volume keys fall through to return false, so the system still adjusts the volume.
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			// The D-pad keys, ENTER, 0-9 and A-Z go to native code.
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP
					|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					|| keyCode == KeyEvent.KEYCODE_ENTER
					|| (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
					|| (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)) {
				// ENTER closes the soft keyboard before it is forwarded.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					GameUtils.hideKeyboard();
				}

				GluJNI.keyPressed(keyCode);
				return true;
			}

			// Back and menu are forwarded and consumed, so the default back and menu handling of
			// the platform does not run.
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
				GluJNI.keyPressed(keyCode);
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {

		if (GameLet.instance.isInputBlocked()) {
			return true;
		}

		if (GluCanvasOverlayGroup.instance != null
				&& GluCanvasOverlayGroup.instance.handleKeyUp(keyCode, keyEvent)) {
			return true;
		}

		if (handleSystemKey(keyCode, false)) {
			return true;
		}

		// Clearing the flag lets the next press of this key reach native code again.
		if (keyCode >= 0 && keyCode < keyDown.length) {
			keyDown[keyCode] = false;
		}

		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP
					|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					|| keyCode == KeyEvent.KEYCODE_ENTER
					|| (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
					|| (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z))
			{
				GluJNI.keyReleased(keyCode);
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					// A menu release also posts an event to native code before the key release
					// itself.
					GluJNI.postEvent(8);
				}

				GluJNI.keyReleased(keyCode);
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.log("~~ onLayout(" + changed + ", " + left + ", " + top
				+ ", " + right + ",  " + bottom + ")");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The measure specs are ignored; the view always asks for the full screen size.
		int mWidth = GameUtils.getScreenWidth();
		int mHeight = GameUtils.getScreenHeight();

		// shrink to 1x1 on older SDKs while the navigator is active
		if (GameLet.instance.sdkVersion < 8) {
			if (Navigator.instance != null) {
				if (Navigator.instance.active) {
					mWidth = 1;
					mHeight = 1;
				}
			}
		}

		Log.log("Calling (in game view) setMeasuredDimension(" + mWidth + ", " + mHeight + ")");
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	public void onStartTemporaryDetach() {
		Log.log("~~ onStartTemporaryDetach()");
		super.onStartTemporaryDetach();
	}

	/**
	 * Screen position of pointer 0's press, used by the drag tolerance check; -1 means no check is
	 * pending.
	 */
	private int downX = -1;
	private int downY = -1;
	private int lastSpan = 1;
	private int focusPointerId = -1;
	private int lastPointerId = -1;

	@Override
	public boolean onTouchEvent(MotionEvent motionevent) {
		int actionIndex;
		int actionMasked;

		// While input is blocked, every touch is consumed and nothing is dispatched.
		if (GameLet.instance.isInputBlocked()) {
			return true;
		}

		// While the web view is showing, touches never reach native code; only a first-finger
		// press notifies GameLet.
		if (GluWebView.instance != null && GluWebView.instance.isShowing()) {
			if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
				GameLet.instance.onWebViewTouch();
			}
		} else {

			// The pointer index is only meaningful for ACTION_POINTER_DOWN and ACTION_POINTER_UP.
			actionIndex = motionevent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			actionMasked = motionevent.getAction() & MotionEvent.ACTION_MASK;

			// Without multi-touch support, every event is sent as pointer id 0.
			if (GameLet.instance.multiTouchSupported == false) {
				switch (actionMasked) {
				case MotionEvent.ACTION_DOWN:
					dispatchPointer(0, (int) motionevent.getX(), (int) motionevent.getY(), 0);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					dispatchPointer(1, (int) motionevent.getX(), (int) motionevent.getY(), 0);
					break;
				case MotionEvent.ACTION_MOVE:
					dispatchPointer(2, (int) motionevent.getX(), (int) motionevent.getY(), 0);
					break;
				}
			}
			else {
				switch (actionMasked) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					// actionMasked is passed directly as the action code, because ACTION_DOWN is 0
					// and ACTION_UP is 1, matching dispatchPointer's pressed and released codes.
					dispatchPointer(actionMasked, (int)motionevent.getX(),
							(int)motionevent.getY(), GameUtils
									.getPointerIdCompat(motionevent, 0));
					break;
				case MotionEvent.ACTION_MOVE: {
					int pointerCount = GameUtils
							.getPointerCountCompat(motionevent);
					// A move event carries every pointer, so a drag is sent for each one.
					for (int i = 0; i < pointerCount; i++) {
						int pointerId = GameUtils.getPointerIdCompat(motionevent,
								i);
						dispatchPointer(2,
								GameUtils.getXCompat(motionevent, i),
								GameUtils.getYCompat(motionevent, i), pointerId);
					}
					break;
				}
				// a cancelled gesture releases every pointer still held
				case MotionEvent.ACTION_CANCEL:
					for (int i = 0; i < pointerIds.length; i++) {
						if (pointerIds[i] != noPointerId) {
							// Each held pointer is released at the primary pointer's position.
							dispatchPointer(1, (int) motionevent.getX(), (int) motionevent.getY(), pointerIds[i]);
						}
					}
					break;
				// secondary pointer down / up
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
					int pointerId2 = GameUtils.getPointerIdCompat(motionevent,
							actionIndex);
					if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
						dispatchPointer(1,
								GameUtils.getXCompat(motionevent, actionIndex),
								GameUtils.getYCompat(motionevent, actionIndex),
								pointerId2);
					} else if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
						dispatchPointer(0,
								GameUtils.getXCompat(motionevent, actionIndex),
								GameUtils.getYCompat(motionevent, actionIndex),
								pointerId2);
					}
					break;
				}
			}
		}

		// Every touch is consumed, including those handled above without any dispatch.
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent motionevent) {
		Log.log("trackball", motionevent);
		// Trackball events are only logged and left to the default handling.
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.log("~~ onWindowFocusChanged(" + hasFocus + ")");
		// Input is reset before the platform handles the change, so no key or pointer stays held
		// across it.
		resetInput();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		Log.log("~~ onWindowVisibilityChanged(" + visibility + ")");
		resetInput();
		super.onWindowVisibilityChanged(visibility);
	}
}
