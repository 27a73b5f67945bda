/*
 * Host-side operations the proxy layer calls: supplying the Activity, running script callbacks,
 * returning async values, and routing activity results by request code.
 */
package com.misatec.nativeproxy;

import android.app.Activity;

public interface INativeProxyCallback {
    public Activity nativeProxyGetActivity();
    public void nativeProxyExec(String key, String methodname, String params);
    public void nativeProxyAsyncReturn(String key, String value);
    public void registerHandlerForActivityResult(int _requestCode, IActivityResultHandler _handler);
    public void unregisterHandlerForActivityResult(int _requestCode);
}
