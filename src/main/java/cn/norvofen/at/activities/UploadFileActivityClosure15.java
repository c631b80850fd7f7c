package cn.norvofen.at.activities;

import android.view.View;

final class UploadFileActivityClosure15 implements View.OnFocusChangeListener {
    final UploadFileActivity activity;
    
    UploadFileActivityClosure15(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        if (!hasFocus) {
            UploadFileActivity.access$2500(this.activity);
        }
    }
}
