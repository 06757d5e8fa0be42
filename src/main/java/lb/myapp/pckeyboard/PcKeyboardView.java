/*
 * Draws extra markings on top of the stock KeyboardView rendering. These are state dots on
 * modifier and lock keys, shifted symbols or navigation names on digit, punctuation and numpad
 * keys, and arrow or page icons on numpad keys. All state comes from the MetaKeyController passed
 * to setPcKeyboard, which must be set before the first draw. Label text size is measured once per
 * orientation from the narrowest key with a one-character label, and kept until resetTextSize
 * clears it. The mouse pointer shown over the view also follows the controller's customPointer
 * flag.
 */
package lb.myapp.pckeyboard;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;

import java.util.List;

import lb.myapp.lbochs.R;

public class PcKeyboardView extends KeyboardView {
    /**
     * Read by onDraw, drawKeyIcon, drawStateDot and onResolvePointerIcon; it stays null until
     * setPcKeyboard is called.
     */
    MetaKeyController controller;
    Bitmap upArrow;
    Bitmap downArrow;
    Bitmap leftArrow;
    Bitmap rightArrow;
    Bitmap pageUp;
    Bitmap pageDown;
    Paint paint = new Paint();
    /**
     * Cached label sizes for portrait and landscape; a value of 0 means not yet measured.
     */
    float textSize = 0;
    float landscapeTextSize = 0;
    /**
     * Destination rectangle reused by drawIcon for every icon it draws.
     */
    Rect bounds = new Rect();
    int textColor = Color.WHITE;
    boolean landscape;

    public PcKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmaps();
    }

    /**
     * Sets up the shared paint and decodes the six icon bitmaps once, during construction.
     */
    private void loadBitmaps() {
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        leftArrow = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pc_keyboard_arrow_left);
        rightArrow = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pc_keyboard_arrow_right);
        upArrow = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pc_keyboard_arrow_up);
        downArrow = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pc_keyboard_arrow_down);
        pageUp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pc_keyboard_pgup);
        pageDown = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pc_keyboard_pgdown);
    }

    // Returns the largest size (in 0.1 steps) at which "@" still fits into a quarter of the key
    float measureTextSize(final Keyboard.Key key) {
        // Steps up from 0 in increments of 0.1 and returns the last size that fit, or 0 if even
        // 0.1 is too big. The limits use integer division: a 60 by 80 key allows "@" bounds of at
        // most 15 by 20 pixels. The loop leaves paint at the first size that failed, and
        // setTextSize then applies the returned value.
        final Rect bounds = new Rect();
        float textSize = 0;
        while (true) {
            final float nextSize = textSize + 0.1f;
            paint.setTextSize(nextSize);
            paint.getTextBounds("@", 0, 1, bounds);
            if (bounds.width() > (key.width / 4) || bounds.height() > (key.height / 4))
                return textSize;
            textSize = nextSize;
        }
    }

    /**
     * Both sizes go back to 0, so the next onDraw measures again in whichever orientation it is
     * drawn.
     */
    public void resetTextSize() {
        landscapeTextSize = 0;
        textSize = 0;
    }

    void drawIcon(final Canvas canvas, final Bitmap bitmap, final Keyboard.Key key) {
        // The icon is a square of side a, placed right of centre in the upper half of the key.
        // Example: a 70 by 90 key gives an x offset of 40, a y offset of 22 and a side of min(23,
        // 30) = 23.
        final int x = key.x + key.width * 4 / 7;
        final int y = key.y + key.height / 4;
        final int a = Math.min(key.width / 3, key.height / 3);
        bounds.set(x, y, x + a, y + a);
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }

    void drawKeyIcon(final Canvas canvas, final Keyboard.Key key) {
        // Only the first code of each key is checked. Modifier dots depend on the latched flag and
        // take their colour from the mode; lock keys get a green dot whenever their flag is set.
        switch (key.codes[0]) {
            case KeyEvent.KEYCODE_ALT_LEFT:
                if (!controller.altLeftLatched)
                    break;
                drawStateDot(canvas, key);
                break;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                if (!controller.altRightLatched)
                    break;
                drawStateDot(canvas, key);
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                if (!controller.shiftLeftLatched)
                    break;
                drawStateDot(canvas, key);
                break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                if (!controller.shiftRightLatched)
                    break;
                drawStateDot(canvas, key);
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                if (!controller.ctrlLeftLatched)
                    break;
                drawStateDot(canvas, key);

                break;
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                if (!controller.ctrlRightLatched)
                    break;
                drawStateDot(canvas, key);
                break;

            case KeyEvent.KEYCODE_NUM_LOCK:
                if (!controller.numLocked)
                    break;
                drawGreenDot(canvas, key);
                break;

            case KeyEvent.KEYCODE_CAPS_LOCK:
                if (!controller.capsLocked)
                    break;
                drawGreenDot(canvas, key);
                break;

            case KeyEvent.KEYCODE_SCROLL_LOCK:
                if (!controller.scrollLocked)
                    break;
                drawGreenDot(canvas, key);
                break;

            // The mode key always goes to drawStateDot, so it shows the current mode, with no dot
            // in NONE.
            case 555002:
                drawStateDot(canvas, key);
        }
    }

    void drawLabel(final Canvas canvas, final String text, final Keyboard.Key key) {
        // One-character labels use the char position; longer labels such as "Del" use the word
        // position further left.
        canvas.drawText(text, text.length() > 1 ? wordX(key) : charX(key), text.length() > 1 ? wordY(key) : charY(key),
                paint);
    }

    /**
     * Example for a 70 by 90 key: radius min(7, 5) = 5 and spacer min(22, 17) = 17, so the dot
     * centre sits 22 pixels right of and below the key's corner. The paint colour is set back to
     * textColor afterwards so later labels are not drawn in the dot's colour.
     */
    void drawDot(final Keyboard.Key key, final Canvas canvas, final int color) {
        paint.setColor(color);
        final int radius = Math.min(key.height / 12, key.width / 12);
        final int spacer = Math.min(key.height / 4, key.width / 4);
        canvas.drawCircle(key.x + spacer + radius, key.y + spacer + radius, radius, paint);
        paint.setColor(textColor);
    }

    int charX(final Keyboard.Key key) {
        // Landscape puts the symbol further right. Example: a width of 60 gives an offset of 40 in
        // landscape and 36 in portrait.
        return key.x + (landscape ? key.width * 2 / 3 : key.width * 3 / 5);
    }

    void drawGreenDot(final Canvas canvas, final Keyboard.Key key) {
        drawDot(key, canvas, Color.GREEN);
    }

    int charY(final Keyboard.Key key) {
        return key.y + (landscape ? key.height / 2 : key.height * 2 / 5);
    }

    void drawStateDot(final Canvas canvas, final Keyboard.Key key) {
        int color;
        // In NONE mode the method returns without drawing anything.
        if (controller.metaState == MetaKeyController.MetaState.TRANS)
            color = Color.YELLOW;
        else if (controller.metaState == MetaKeyController.MetaState.PERM)
            color = Color.MAGENTA;
        else
            return;
        drawDot(key, canvas, color);
    }

    int wordX(final Keyboard.Key key) {
        return key.x + key.width / 3;
    }

    int wordY(final Keyboard.Key key) {
        return key.y + key.height * 2 / 5;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // The base class draws the keys and their main labels first; everything after this paints
        // over them.
        super.onDraw(canvas);
        // Text placement follows the host's configuration orientation, not the controller's
        // portrait flag, which only chooses the layout.
        this.landscape = controller.host.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final List<Keyboard.Key> keys = getKeyboard().getKeys();

        // The narrowest key with a one-character label sets the size for every label, so the
        // measured size fits the narrowest such key.
        Keyboard.Key smallestTextDrawingKey = null;
        for (Keyboard.Key key : keys) {
            if (key.label != null && key.label.length() == 1
                    && (smallestTextDrawingKey == null || key.width < smallestTextDrawingKey.width)) {
                smallestTextDrawingKey = key;
            }
        }

        setTextSize(smallestTextDrawingKey);

        for (Keyboard.Key key : keys) {
            drawKeyIcon(canvas, key);
            String secondLabel = null;
            // Digit and punctuation keys get their shifted symbol, and numpad keys get a
            // navigation name or icon. Keys not listed here, numpad 5 among them, get nothing
            // extra.
            switch (key.codes[0]) {
                case KeyEvent.KEYCODE_0:
                    secondLabel = ")";
                    break;
                case KeyEvent.KEYCODE_1:
                    secondLabel = "!";
                    break;
                case KeyEvent.KEYCODE_2:
                    secondLabel = "@";
                    break;
                case KeyEvent.KEYCODE_3:
                    secondLabel = "#";
                    break;
                case KeyEvent.KEYCODE_4:
                    secondLabel = "$";
                    break;
                case KeyEvent.KEYCODE_5:
                    secondLabel = "%";
                    break;
                case KeyEvent.KEYCODE_6:
                    secondLabel = "^";
                    break;
                case KeyEvent.KEYCODE_7:
                    secondLabel = "&";
                    break;
                case KeyEvent.KEYCODE_8:
                    secondLabel = "*";
                    break;
                case KeyEvent.KEYCODE_9:
                    secondLabel = "(";
                    break;
                case KeyEvent.KEYCODE_COMMA:
                    secondLabel = "<";
                    break;
                case KeyEvent.KEYCODE_PERIOD:
                    secondLabel = ">";
                    break;
                case KeyEvent.KEYCODE_GRAVE:
                    secondLabel = "~";
                    break;
                case KeyEvent.KEYCODE_MINUS:
                    secondLabel = "_";
                    break;
                case KeyEvent.KEYCODE_EQUALS:
                    secondLabel = "+";
                    break;
                case KeyEvent.KEYCODE_LEFT_BRACKET:
                    secondLabel = "{";
                    break;
                case KeyEvent.KEYCODE_RIGHT_BRACKET:
                    secondLabel = "}";
                    break;
                case KeyEvent.KEYCODE_BACKSLASH:
                    secondLabel = "|";
                    break;
                case KeyEvent.KEYCODE_SEMICOLON:
                    secondLabel = ":";
                    break;
                case KeyEvent.KEYCODE_APOSTROPHE:
                    secondLabel = "\"";
                    break;
                case KeyEvent.KEYCODE_SLASH:
                    secondLabel = "?";
                    break;
                case KeyEvent.KEYCODE_NUMPAD_DOT:
                    secondLabel = "Del";
                    break;
                case KeyEvent.KEYCODE_SYSRQ:
                    secondLabel = "P.S";
                    break;
                case KeyEvent.KEYCODE_BREAK:
                    secondLabel = "Pau";
                    break;
                case KeyEvent.KEYCODE_NUMPAD_0:
                    secondLabel = "Ins";
                    break;
                case KeyEvent.KEYCODE_NUMPAD_1:
                    secondLabel = "End";
                    break;
                case KeyEvent.KEYCODE_NUMPAD_4:
                    drawIcon(canvas, leftArrow, key);
                    break;
                case KeyEvent.KEYCODE_NUMPAD_2:
                    drawIcon(canvas, downArrow, key);
                    break;
                case KeyEvent.KEYCODE_NUMPAD_8:
                    drawIcon(canvas, upArrow, key);
                    break;
                case KeyEvent.KEYCODE_NUMPAD_6:
                    drawIcon(canvas, rightArrow, key);
                    break;
                case KeyEvent.KEYCODE_NUMPAD_7:
                    secondLabel = "Hom";
                    break;
                case KeyEvent.KEYCODE_NUMPAD_9:
                    drawIcon(canvas, pageUp, key);
                    break;
                case KeyEvent.KEYCODE_NUMPAD_3:
                    drawIcon(canvas, pageDown, key);
                    break;
            }
            if (secondLabel != null)
                drawLabel(canvas, secondLabel, key);
        }
    }

    /**
     * PointerIcon needs API 24, hence TargetApi. With customPointer false, the pointer becomes a
     * one-pixel black bitmap with its hotspot at 0,0; otherwise the system arrow is used.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public PointerIcon onResolvePointerIcon(final MotionEvent motionEvent, final int index) {
        if (!controller.customPointer) {
            final Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(Color.BLACK);
            return PointerIcon.create(bitmap, 0, 0);
        } else {
            return PointerIcon.getSystemIcon(controller.host, PointerIcon.TYPE_ARROW);
        }
    }

    public void setPcKeyboard(final MetaKeyController pcKeyboard) {
        this.controller = pcKeyboard;
    }

    void setTextSize(Keyboard.Key smallestTextDrawingKey) {
        // Each orientation keeps its own cached size. A size of 0 counts as unmeasured, so a
        // measurement that returns 0 is repeated on every draw.
        if (landscape) {
            if (landscapeTextSize == 0)
                landscapeTextSize = measureTextSize(smallestTextDrawingKey);
            paint.setTextSize(landscapeTextSize);
        } else {
            if (textSize == 0)
                textSize = measureTextSize(smallestTextDrawingKey);
            paint.setTextSize(textSize);
        }
    }
}
