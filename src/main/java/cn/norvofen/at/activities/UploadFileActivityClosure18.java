package cn.norvofen.at.activities;

import android.view.View;

final class UploadFileActivityClosure18 implements View.OnClickListener {
    final UploadFileActivity activity;
    
    UploadFileActivityClosure18(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        this.activity.sampleDialog.dismiss();
    }
}
