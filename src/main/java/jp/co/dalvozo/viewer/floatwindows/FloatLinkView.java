package jp.co.dalvozo.viewer.floatwindows;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import app.book.MediaModes;

/**
 * Float window of a popup link: shows the link's asset (a web address, or a page of the book
 * content) in a WebView inside the movable, resizable frame.
 */
public class FloatLinkView extends BaseFloatWindow
{
    private WebView webView = null;

    public FloatLinkView(Context context)
    {
        super(context);
    }

    /**
     * The asset id of the link (titleText) names the content; a relative source is taken from the
     * book content folder.
     */
    @Override
    public void setupWindow(MediaModes link, int mode, Rect rect, Rect containerBounds, boolean animate, int bottomMargin, FloatWindowListener listener)
    {
        super.setupWindow(link, mode, rect, containerBounds, animate, bottomMargin, listener);

        webView = new WebView(getContext());
        // A plain WebViewClient keeps followed links inside this web view instead of handing them
        // to a browser app.
        webView.setWebViewClient(new WebViewClient());
        containerLayout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        String source = settings.getReader().getValue(titleText);
        // With no source the window stays blank but is still reported as shown.
        if (!TextUtils.isEmpty(source))
        {
            webView.loadUrl(URLUtil.isNetworkUrl(source) ? source : "file://" + settings.resolvePath(source));
        }
        if (windowListener != null)
        {
            windowListener.onShown();
        }
    }

    /**
     * A second call does nothing, because webView is cleared.
     */
    public void release()
    {
        if (webView != null)
        {
            // Removed from the frame before it is destroyed, so the frame never holds a destroyed
            // view.
            containerLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean canMove() { return true; }

    @Override
    public boolean canResize() { return true; }
}
