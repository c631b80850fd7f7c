package cn.norvofen.at.activities;

import android.view.View;

final class UploadFileActivityClosure14 implements View.OnClickListener {
    final UploadFileActivity activity;
    
    UploadFileActivityClosure14(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        this.activity.wordLimitDialog.dismiss();
    }
}
