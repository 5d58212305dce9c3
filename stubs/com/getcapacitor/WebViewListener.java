/*
 * Stand-in for the hybrid bridge library's web view listener: told when the WebView's renderer
 * process is gone, and returns true when it has handled that.
 */
package com.getcapacitor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

public abstract class WebViewListener {

    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        return false;
    }
}
