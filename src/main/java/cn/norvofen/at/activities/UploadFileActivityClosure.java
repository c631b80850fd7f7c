package cn.norvofen.at.activities;

import android.view.View;

final class UploadFileActivityClosure implements View.OnClickListener {
    final UploadFileActivity activity;
    
    UploadFileActivityClosure(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        this.activity.languageDialog.dismiss();
    }
}
