/*
 * Dismisses the activity's sampleDialog on click, which also triggers any dismiss listener
 * attached to that dialog.
 */
package cn.norvofen.at.activities;

import android.view.View;

final class SampleDialogCloseListener implements View.OnClickListener {
    final UploadFileActivity activity;
    
    SampleDialogCloseListener(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        this.activity.sampleDialog.dismiss();
    }
}
