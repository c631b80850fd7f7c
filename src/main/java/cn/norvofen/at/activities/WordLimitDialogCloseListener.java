/*
 * Dismisses the activity's wordLimitDialog on click, so the field must be set before the listener
 * can run.
 */
package cn.norvofen.at.activities;

import android.view.View;

final class WordLimitDialogCloseListener implements View.OnClickListener {
    final UploadFileActivity activity;
    
    WordLimitDialogCloseListener(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        this.activity.wordLimitDialog.dismiss();
    }
}
