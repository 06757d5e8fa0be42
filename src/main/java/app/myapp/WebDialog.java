/*
 * Builds a dialog around a WebView with JavaScript off, pinch zoom without on-screen controls, and
 * overview-mode initial scaling. Links open inside the same view, the back key walks its history,
 * and Close dismisses the dialog.
 */
package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

public class WebDialog extends AlertDialog.Builder {

    private URL url;
    WebView webView;

    /**
     * The page begins loading here, before the dialog is created or shown.
     */
    public WebDialog(Context context, String title, URL url) {
        super(context);
        this.url = url;
        init(context, title);
    }

    private void init(Context context, String title) {
        setTitle(title);
        webView = new WebView(context);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.loadUrl(url.toString());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

        });
        setView(webView);
        setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back steps through page history once per press (on its release) and is always
                // consumed, so only Close dismisses the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
                        webView.goBack();
                    }
                    return true;
                }
                return false;
            }

        });
        setNegativeButton("Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
    }

}
