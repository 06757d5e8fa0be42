package lb.myapp.pckeyboard;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import app.myapp.SdlOptionsActivity;
import lb.myapp.lbochs.R;

/**
 * Tracks latched and locked modifier keys for the on-screen PC keyboard. It turns key presses into
 * key events dispatched to the host activity.
 */
public class MetaKeyController {
	enum MetaState {
		NONE, TRANS, PERM
	}
	;

	boolean shiftLeftLatched;
	boolean shiftRightLatched;
	boolean shiftLocked;
	boolean ctrlLeftLatched;
	boolean ctrlRightLatched;
	boolean ctrlLocked;
	boolean altLeftLatched;
	boolean altRightLatched;
	boolean altLocked;
	/**
	 * NONE: modifiers act as normal keys. TRANS: a pressed modifier stays down until the next key
	 * is released. PERM: it stays down until it is pressed again or the mode leaves PERM.
	 */
	MetaState metaState;
	final SdlOptionsActivity host;
	boolean portrait;
	boolean customPointer = true;
	private PcKeyboardView view;
	private Keyboard keyboard;
	private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {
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

		// Keys are sent down on press and up on release. The two special codes act only on
		// release.
		@Override
		public void onPress(final int primaryCode) {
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
				// Cycles NONE, TRANS, PERM, NONE. Leaving PERM sends the up events for all latched
				// modifiers, so none stay held.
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
			// In latching modes the release of a modifier key is swallowed so it stays held. Its
			// up event is sent later by the release methods.
			switch (primaryCode) {
			case 113:
			case 114:
			case 57:
			case 58:
			case 59:
			case 60:
				if (MetaKeyController.this.metaState != MetaState.NONE)
					return;
			}
			MetaKeyController.this.sendKeyUp(primaryCode);
		}
	};

	/**
	 * The view with id keyboardview must be a PcKeyboardView. The controller is handed to it
	 * before the layout loads, because drawing reads the controller.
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

	void releaseShiftKeys() {
		final long now = System.currentTimeMillis();
		if (shiftLeftLatched) {
			shiftLeftLatched = false;
			// Action 1 is an up event; the 0 used in sendKey is a down event.
			final KeyEvent ev1 = new KeyEvent(now, now, 1, 59, 0, 0, 0, 0, 6, 257);
			host.dispatchKeyEvent(ev1);
			view.invalidate();
		}
		if (shiftRightLatched) {
			shiftRightLatched = false;
			final KeyEvent ev2 = new KeyEvent(now, now, 1, 60, 0, 0, 0, 0, 6, 257);
			host.dispatchKeyEvent(ev2);
			view.invalidate();
		}
	}

	void sendKey(final int key) {
		// Pressing a modifier that is already latched releases both sides of that kind and sends
		// no down event. A first press latches it and still sends its down event.
		if (metaState != MetaState.NONE) {
			if (latchShiftKey(key))
				return;
			if (latchCtrlKey(key))
				return;
			if (latchAltKey(key))
				return;
		}
		// Every key passes through the lock toggles, but only the three lock codes change a flag.
		toggleShiftLock(key);
		toggleCtrlLock(key);
		toggleAltLock(key);
		final long now = System.currentTimeMillis();
		final KeyEvent ev = new KeyEvent(now, now, 0, key, 0, 0, 0, 0, 6, 257);
		host.dispatchKeyEvent(ev);
	}

	public void setShiftLocked(boolean shiftLocked) {
		this.setShiftLocked(shiftLocked, false);
	}

	/**
	 * With invertOnSet the requested value is ignored. A full press and release of the lock key
	 * flips the flag and also reaches the host.
	 */
	public void setShiftLocked(boolean shiftLocked, boolean invertOnSet) {
		if (invertOnSet) {
			sendKey(115);
			sendKeyUp(115);
		} else
			this.shiftLocked = shiftLocked;
	}

	void releaseCtrlKeys() {
		final long now = System.currentTimeMillis();
		if (ctrlLeftLatched) {
			ctrlLeftLatched = false;
			final KeyEvent ev1 = new KeyEvent(now, now, 1, 113, 0, 0, 0, 0, 6, 257);
			host.dispatchKeyEvent(ev1);
			view.invalidate();
		}
		if (ctrlRightLatched) {
			ctrlRightLatched = false;
			final KeyEvent ev2 = new KeyEvent(now, now, 1, 114, 0, 0, 0, 0, 6, 257);
			host.dispatchKeyEvent(ev2);
			view.invalidate();
		}
	}

	void sendKeyUp(final int key) {
		final long now = System.currentTimeMillis();
		final KeyEvent ev = new KeyEvent(now, now, 1, key, 0, 0, 0, 0, 6, 257);
		host.dispatchKeyEvent(ev);
		// The key's up event goes out before the latched modifiers are released, so the host sees
		// them held for the whole keystroke.
		if (metaState == MetaState.TRANS) {
			releaseShiftKeys();
			releaseCtrlKeys();
			releaseAltKeys();
		}
	}

	public void setCtrlLocked(boolean ctrlLocked) {
		this.setCtrlLocked(ctrlLocked, false);
	}

	public void setCtrlLocked(boolean ctrlLocked, boolean invertOnSet) {
		if (invertOnSet) {
			sendKey(143);
			sendKeyUp(143);
		} else
			this.ctrlLocked = ctrlLocked;
	}

	void releaseAltKeys() {
		final long now = System.currentTimeMillis();
		if (altLeftLatched) {
			altLeftLatched = false;
			final KeyEvent ev1 = new KeyEvent(now, now, 1, 57, 0, 0, 0, 0, 6, 257);
			host.dispatchKeyEvent(ev1);
			view.invalidate();
		}
		if (altRightLatched) {
			altRightLatched = false;
			final KeyEvent ev2 = new KeyEvent(now, now, 1, 58, 0, 0, 0, 0, 6, 257);
			host.dispatchKeyEvent(ev2);
			view.invalidate();
		}
	}

	public void setAltLocked(boolean altLocked) {
		this.setAltLocked(altLocked, false);
	}

	public void setAltLocked(boolean altLocked, boolean invertOnSet) {
		if (invertOnSet) {
			sendKey(116);
			sendKeyUp(116);
		} else
			this.altLocked = altLocked;
	}

	boolean latchShiftKey(final int key) {
		if (key == 59) {
			if (shiftLeftLatched) {
				releaseShiftKeys();
				return true;
			}
			shiftLeftLatched = true;
			view.invalidate();
		}
		if (key == 60) {
			if (shiftRightLatched) {
				releaseShiftKeys();
				return true;
			}
			shiftRightLatched = true;
			view.invalidate();
		}
		return false;
	}

	public void scheduleShow() {
		// The no-argument Handler binds to the calling thread's looper, so this must be called on
		// a thread that has one.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MetaKeyController.this.show3();
			}
		}, 100L);
	}

	void toggleShiftLock(final int key) {
		if (key == 115) {
			shiftLocked = !shiftLocked;
			view.invalidate();
		}
	}

	public void setCustomPointer(final boolean customPointer) {
		this.customPointer = customPointer;
	}

	/**
	 * portrait is the keyboard's own layout choice, flipped by key 555001, while host.isPortrait()
	 * reports the screen. The _43 layouts are used when the host reports a standard aspect.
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
		// Clear the cached text sizes, because key sizes change with the layout.
		view.invalidate();
		view.resetTextSize();
	}

	void toggleCtrlLock(final int key) {
		if (key == 143) {
			ctrlLocked = !ctrlLocked;
			view.invalidate();
		}
	}

	/**
	 * Hide before swapping the layout and show after it, so the view lays out again with the new
	 * keys.
	 */
	protected void toggleOrientation() {
		portrait = !portrait;
		hide();
		updateKeyboardLayout();
		show3();
	}

	void toggleAltLock(final int key) {
		if (key == 116) {
			altLocked = !altLocked;
			view.invalidate();
		}
	}

	public boolean isVisible() {
		return view.getVisibility() == View.VISIBLE;
	}

	boolean latchCtrlKey(final int key) {
		if (key == 113) {
			if (ctrlLeftLatched) {
				releaseCtrlKeys();
				return true;
			}
			ctrlLeftLatched = true;
			view.invalidate();
		}
		if (key == 114) {
			if (ctrlRightLatched) {
				releaseCtrlKeys();
				return true;
			}
			ctrlRightLatched = true;
			view.invalidate();
		}
		return false;
	}

	public void show3() {
		view.setVisibility(View.VISIBLE);
		view.forceLayout();
		view.setEnabled(true);
	}

	boolean latchAltKey(final int key) {
		if (key == 57) {
			if (altLeftLatched) {
				releaseAltKeys();
				return true;
			}
			altLeftLatched = true;
			view.invalidate();
		}
		if (key == 58) {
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

	protected void loadKeyboard(int keyboardXmlId) {
		keyboard = new Keyboard(host, keyboardXmlId);
		view.setKeyboard(keyboard);
	}
}
