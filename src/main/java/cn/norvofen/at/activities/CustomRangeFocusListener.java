/*
 * Clears the preset word limit through UploadFileActivity.clearPresetWordLimit each time the
 * watched view loses focus; gaining focus does nothing.
 */
package cn.norvofen.at.activities;

import android.view.View;

final class CustomRangeFocusListener implements View.OnFocusChangeListener {
    final UploadFileActivity activity;
    
    CustomRangeFocusListener(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        if (!hasFocus) {
            UploadFileActivity.clearPresetWordLimit(this.activity);
        }
    }
}
