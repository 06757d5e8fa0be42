/*
 * Turns touches on an on-screen PC keyboard into key events for the host activity, and makes
 * Shift, Ctrl and Alt sticky. The listener sends a down event from onPress through sendKey and an
 * up event from onRelease through sendKeyUp. Between those calls, the latch methods record which
 * Shift, Ctrl and Alt keys are held, and the release methods later send their held-back up events.
 * PcKeyboardView reads the latched and lock flags to draw status dots, so every change to them is
 * followed by invalidate(). Two private codes, 555001 and 555002, are never sent to the host: the
 * first switches the layout family and the second cycles the modifier mode.
 */
package lb.myapp.pckeyboard;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import app.myapp.SdlOptionsActivity;
import lb.myapp.lbochs.R;

public class MetaKeyController {
	/**
	 * NONE sends Shift, Ctrl and Alt like ordinary keys. TRANS keeps a pressed modifier down until
	 * the next non-modifier key is released. PERM keeps it down until the same modifier is tapped
	 * again or the mode moves on to NONE.
	 */
	enum MetaState {
		NONE, TRANS, PERM
	}

	/**
	 * A latched flag is true while the key's down event has been sent and its up event is held
	 * back; PcKeyboardView reads these flags directly.
	 */
	boolean shiftLeftLatched;
	boolean shiftRightLatched;
	boolean capsLocked;
	boolean ctrlLeftLatched;
	boolean ctrlRightLatched;
	boolean numLocked;
	boolean altLeftLatched;
	boolean altRightLatched;
	boolean scrollLocked;
	MetaState metaState;
	final SdlOptionsActivity host;
	boolean portrait;
	/**
	 * Read by PcKeyboardView.onResolvePointerIcon to choose the mouse pointer shown over the
	 * keyboard.
	 */
	boolean customPointer = true;
	private PcKeyboardView view;
	private Keyboard keyboard;
	private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {
		// Only the press and release callbacks do anything; the text and swipe callbacks are
		// empty.
		@Override
		public void onKey(final int primaryCode, final int[] keyCodes) {
		}

		@Override
		public void onText(final CharSequence text) {
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeUp() {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void onPress(final int primaryCode) {
			// The private codes send nothing on press; their whole action happens in onRelease.
			if (primaryCode == 555001)
				return;
			if (primaryCode == 555002)
				return;
			MetaKeyController.this.sendKey(primaryCode);
		}

		@Override
		public void onRelease(final int primaryCode) {
			if (primaryCode == 555001) {
				MetaKeyController.this.toggleOrientation();
				return;
			}
			if (primaryCode == 555002) {
				// Each tap of the mode key moves NONE to TRANS, TRANS to PERM, and PERM to NONE.
				// Entering NONE sends up events for every latched modifier, because in NONE
				// nothing would release them later.
				switch (MetaKeyController.this.metaState) {
				case NONE:
					MetaKeyController.this.metaState = MetaState.TRANS;
					Toast.makeText(MetaKeyController.this.host, "Meta keys auto release", Toast.LENGTH_SHORT).show();
					break;
				case TRANS:
					MetaKeyController.this.metaState = MetaState.PERM;
					Toast.makeText(MetaKeyController.this.host, "Meta keys NO auto release", Toast.LENGTH_SHORT).show();
					break;
				case PERM:
					MetaKeyController.this.metaState = MetaState.NONE;
					Toast.makeText(MetaKeyController.this.host, "Meta keys as normal keys", Toast.LENGTH_SHORT).show();
					MetaKeyController.this.releaseShiftKeys();
					MetaKeyController.this.releaseCtrlKeys();
					MetaKeyController.this.releaseAltKeys();
				}
				return;
			}
			// While a latching mode is on, the physical release of a modifier is swallowed, so the
			// host still sees the key as down; its up event comes later from a release method.
			// Example in TRANS: Ctrl down, Ctrl release ignored, C down, C up, then sendKeyUp
			// sends Ctrl up, which gives Ctrl+C.
			switch (primaryCode) {
			case KeyEvent.KEYCODE_CTRL_LEFT:
			case KeyEvent.KEYCODE_CTRL_RIGHT:
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				if (MetaKeyController.this.metaState != MetaState.NONE)
					return;
			}
			MetaKeyController.this.sendKeyUp(primaryCode);
		}
	};

	/**
	 * The host layout must contain a PcKeyboardView with id keyboardview. setPcKeyboard runs
	 * before any layout is loaded because the view's onDraw reads this controller. The controller
	 * starts in TRANS mode and in its portrait layout family.
	 */
	public MetaKeyController(final SdlOptionsActivity host) {
		this.host = host;
		view = (PcKeyboardView) host.findViewById(R.id.keyboardview);
		view.setPcKeyboard(this);
		view.setOnKeyboardActionListener(keyListener);
		view.setPreviewEnabled(false);
		metaState = MetaState.TRANS;
		portrait = true;
		updateKeyboardLayout();
	}

	/**
	 * Sends an up event for each latched Shift side and clears its flag; a side that is not
	 * latched sends nothing. releaseCtrlKeys and releaseAltKeys follow the same pattern.
	 */
	void releaseShiftKeys() {
		final long now = System.currentTimeMillis();
		if (shiftLeftLatched) {
			shiftLeftLatched = false;
			host.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, 0, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD));
			view.invalidate();
		}
		if (shiftRightLatched) {
			shiftRightLatched = false;
			host.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_RIGHT, 0, 0, 0, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD));
			view.invalidate();
		}
	}

	/**
	 * In a latching mode, tapping a modifier that is already latched only releases it and returns
	 * without a down event. A first tap latches it and then falls through to send the down event.
	 * Lock keys flip their flag before the down event, so the next redraw shows the new lock
	 * state.
	 */
	void sendKey(final int key) {
		if (metaState != MetaState.NONE) {
			if (latchShiftKey(key))
				return;
			if (latchCtrlKey(key))
				return;
			if (latchAltKey(key))
				return;
		}
		toggleCapsLock(key);
		toggleNumLock(key);
		toggleScrollLock(key);
		final long now = System.currentTimeMillis();
		// The event carries meta state 0, so the host learns about modifiers only from their own
		// down and up events.
		host.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0, 0, 0, 0,
				KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD));
	}

	public void setCapsLock(boolean capsLocked) {
		this.setCapsLock(capsLocked, false);
	}

	/**
	 * With invertOnSet, the capsLocked argument is not used: a Caps Lock down and up are sent, and
	 * sendKey flips the flag. Without it, only the flag changes and no event is sent.
	 */
	public void setCapsLock(boolean capsLocked, boolean invertOnSet) {
		if (invertOnSet) {
			sendKey(KeyEvent.KEYCODE_CAPS_LOCK);
			sendKeyUp(KeyEvent.KEYCODE_CAPS_LOCK);
		} else
			this.capsLocked = capsLocked;
	}

	void releaseCtrlKeys() {
		final long now = System.currentTimeMillis();
		if (ctrlLeftLatched) {
			ctrlLeftLatched = false;
			host.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0, 0, 0, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD));
			view.invalidate();
		}
		if (ctrlRightLatched) {
			ctrlRightLatched = false;
			host.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_RIGHT, 0, 0, 0, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD));
			view.invalidate();
		}
	}

	void sendKeyUp(final int key) {
		final long now = System.currentTimeMillis();
		host.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0, 0, 0, 0,
				KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD));
		// In TRANS mode every key-up, lock keys included, releases the latched modifiers after the
		// key's own up event. The host therefore sees the modifier held for the whole key press.
		if (metaState == MetaState.TRANS) {
			releaseShiftKeys();
			releaseCtrlKeys();
			releaseAltKeys();
		}
	}

	public void setNumLock(boolean numLocked) {
		this.setNumLock(numLocked, false);
	}

	/**
	 * Same scheme as setCapsLock, applied to the Num Lock flag.
	 */
	public void setNumLock(boolean numLocked, boolean invertOnSet) {
		if (invertOnSet) {
			sendKey(KeyEvent.KEYCODE_NUM_LOCK);
			sendKeyUp(KeyEvent.KEYCODE_NUM_LOCK);
		} else
			this.numLocked = numLocked;
	}

	void releaseAltKeys() {
		final long now = System.currentTimeMillis();
		if (altLeftLatched) {
			altLeftLatched = false;
			host.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT, 0, 0, 0, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD));
			view.invalidate();
		}
		if (altRightLatched) {
			altRightLatched = false;
			host.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_RIGHT, 0, 0, 0, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE, InputDevice.SOURCE_KEYBOARD));
			view.invalidate();
		}
	}

	public void setScrollLock(boolean scrollLocked) {
		this.setScrollLock(scrollLocked, false);
	}

	/**
	 * Same scheme as setCapsLock, applied to the Scroll Lock flag.
	 */
	public void setScrollLock(boolean scrollLocked, boolean invertOnSet) {
		if (invertOnSet) {
			sendKey(KeyEvent.KEYCODE_SCROLL_LOCK);
			sendKeyUp(KeyEvent.KEYCODE_SCROLL_LOCK);
		} else
			this.scrollLocked = scrollLocked;
	}

	/**
	 * Returns true only when the key was already latched and has now been released; in that case
	 * both Shift sides are released. It returns false for a new latch and for any other key, so
	 * sendKey goes on to the Ctrl and Alt checks and then the down event.
	 */
	boolean latchShiftKey(final int key) {
		if (key == KeyEvent.KEYCODE_SHIFT_LEFT) {
			if (shiftLeftLatched) {
				releaseShiftKeys();
				return true;
			}
			shiftLeftLatched = true;
			view.invalidate();
		}
		if (key == KeyEvent.KEYCODE_SHIFT_RIGHT) {
			if (shiftRightLatched) {
				releaseShiftKeys();
				return true;
			}
			shiftRightLatched = true;
			view.invalidate();
		}
		return false;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the caller's thread must have one.
	 * show then runs 100 ms later on that thread.
	 */
	public void scheduleShow() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MetaKeyController.this.show();
			}
		}, 100L);
	}

	void toggleCapsLock(final int key) {
		if (key == KeyEvent.KEYCODE_CAPS_LOCK) {
			capsLocked = !capsLocked;
			view.invalidate();
		}
	}

	public void setCustomPointer(final boolean customPointer) {
		this.customPointer = customPointer;
	}

	/**
	 * Picks the layout from four inputs: the controller's own portrait flag (flipped by the 555001
	 * key), the host's current orientation, the full screen diagonal, and whether the aspect is
	 * standard. Example: portrait flag false, host in portrait, a 7-inch diagonal and standard
	 * aspect give pc_keyboard_v2x_43. With the portrait flag set, only a landscape host over 9
	 * inches gets the bs variants.
	 */
	public void updateKeyboardLayout() {
		int layoutId;
		if (portrait) {
			if (host.isPortrait()) {
				if (host.isStandardAspectDp())
					layoutId = R.xml.pc_keyboard_v1_43;
				else
					layoutId = R.xml.pc_keyboard_v1;
				loadKeyboard(layoutId);
			} else if (host.getDiagonalInchesFull() > 9) {
				if (host.isStandardAspectDp())
					layoutId = R.xml.pc_keyboard_v1bs_43;
				else
					layoutId = R.xml.pc_keyboard_v1bs;
				loadKeyboard(layoutId);
			} else {
				if (host.isStandardAspectDp())
					layoutId = R.xml.pc_keyboard_v1_43;
				else
					layoutId = R.xml.pc_keyboard_v1;
				loadKeyboard(layoutId);
			}
		} else {
			if (host.isPortrait()) {
				if (host.getDiagonalInchesFull() > 6) {
					if (host.isStandardAspectDp())
						layoutId = R.xml.pc_keyboard_v2x_43;
					else
						layoutId = R.xml.pc_keyboard_v2x;
					loadKeyboard(layoutId);
				} else {
					if (host.isStandardAspectDp())
						layoutId = R.xml.pc_keyboard_v2_43;
					else
						layoutId = R.xml.pc_keyboard_v2;
					loadKeyboard(layoutId);
				}
			} else if (host.getDiagonalInchesFull() > 9) {
				if (host.isStandardAspectDp())
					layoutId = R.xml.pc_keyboard_v2bs_43;
				else
					layoutId = R.xml.pc_keyboard_v2bs;
				loadKeyboard(layoutId);
			} else if (host.isStandardAspectDp()) {
				layoutId = R.xml.pc_keyboard_v2_43;
				loadKeyboard(layoutId);
			} else {
				layoutId = R.xml.pc_keyboard_v2;
				loadKeyboard(layoutId);
			}
		}
		// resetTextSize clears the cached label sizes, so the next draw measures them again
		// against the new keys.
		view.invalidate();
		view.resetTextSize();
	}

	void toggleNumLock(final int key) {
		if (key == KeyEvent.KEYCODE_NUM_LOCK) {
			numLocked = !numLocked;
			view.invalidate();
		}
	}

	/**
	 * The view is hidden while the layout is swapped and then shown again.
	 */
	protected void toggleOrientation() {
		portrait = !portrait;
		hide();
		updateKeyboardLayout();
		show();
	}

	void toggleScrollLock(final int key) {
		if (key == KeyEvent.KEYCODE_SCROLL_LOCK) {
			scrollLocked = !scrollLocked;
			view.invalidate();
		}
	}

	public boolean isVisible() {
		return view.getVisibility() == View.VISIBLE;
	}

	boolean latchCtrlKey(final int key) {
		if (key == KeyEvent.KEYCODE_CTRL_LEFT) {
			if (ctrlLeftLatched) {
				releaseCtrlKeys();
				return true;
			}
			ctrlLeftLatched = true;
			view.invalidate();
		}
		if (key == KeyEvent.KEYCODE_CTRL_RIGHT) {
			if (ctrlRightLatched) {
				releaseCtrlKeys();
				return true;
			}
			ctrlRightLatched = true;
			view.invalidate();
		}
		return false;
	}

	/**
	 * forceLayout marks the view for a fresh measure and layout on the next pass, so a keyboard
	 * loaded while it was hidden is sized again.
	 */
	public void show() {
		view.setVisibility(View.VISIBLE);
		view.forceLayout();
		view.setEnabled(true);
	}

	boolean latchAltKey(final int key) {
		if (key == KeyEvent.KEYCODE_ALT_LEFT) {
			if (altLeftLatched) {
				releaseAltKeys();
				return true;
			}
			altLeftLatched = true;
			view.invalidate();
		}
		if (key == KeyEvent.KEYCODE_ALT_RIGHT) {
			if (altRightLatched) {
				releaseAltKeys();
				return true;
			}
			altRightLatched = true;
			view.invalidate();
		}
		return false;
	}

	public void hide() {
		view.setVisibility(View.GONE);
		view.setEnabled(false);
	}

	/**
	 * Each call builds a new Keyboard from the XML resource and replaces the one held by the view.
	 */
	protected void loadKeyboard(int keyboardXmlId) {
		keyboard = new Keyboard(host, keyboardXmlId);
		view.setKeyboard(keyboard);
	}
}
