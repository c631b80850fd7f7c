package cn.norvofen.at.activities;

import android.content.DialogInterface;

final class UploadFileActivityClosure16 implements DialogInterface.OnDismissListener {
    final UploadFileActivity activity;
    
    UploadFileActivityClosure16(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        this.activity.selectSpeakerCount(this.activity.speakerNum);
    }
}
