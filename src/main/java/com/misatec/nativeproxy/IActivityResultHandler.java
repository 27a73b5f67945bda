/*
 * Receives an activity's result, given its request code, result code and Intent.
 */
package com.misatec.nativeproxy;

import android.content.Intent;

public interface IActivityResultHandler {
    public void handleActivityResult(int _requestCode, int _resultCode, Intent intent);
}
