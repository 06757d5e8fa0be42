/*
 * Stand-in for the device's toast view. On a device, a toast that Toast.makeText makes for an app
 * targeting API 29 has a view holding its text (android.R.id.message), which MessageHelper
 * colours; Robolectric's toast has none, so this shadow gives it that view.
 */
package standin.engine;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Android inflates a layout around the message; here the view is only the TextView.
 */
@Implements(Toast.class)
public class ShadowToastView extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        return toast;
    }
}
