package com.misatec;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient used by the Misatec HTML child, to be able to intercept the messages it 
 * receives.
 */
class HTMLClient extends WebViewClient {
    
    private String currentURL = null;
    private int userData;
    
    public HTMLClient(int userData) {
        this.userData = userData;
    }
    
    /**
     * Intercept messages before a page starts loading, to report a URL change event.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The location callback fires only when the URL differs from the last one, but the
        // page-started callback fires every time.
        if(!url.equals(currentURL)) {
            currentURL = url;
            ElipsPort.getInstance().onHTMLLocationChanged(userData, currentURL);
        }
        ElipsPort.getInstance().onHTMLPageStarted(userData);
    }
    
    /**
     * Intercept messages when the page has finished loading.
     */
    @Override
    public void onPageFinished (WebView view, String url) {
        ElipsPort.getInstance().onHTMLPageFinished(userData);
    }

    /**
     * Intercept messages when an error occurs while loading the page.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        //error loading the page
        ElipsPort.getInstance().onHTMLError(userData);
    }
}
