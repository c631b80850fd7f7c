/*
 * Dismisses the activity's languageDialog on click, so languageDialog must be set before this
 * listener can fire.
 */
package cn.norvofen.at.activities;

import android.view.View;

final class LanguageDialogCloseListener implements View.OnClickListener {
    final UploadFileActivity activity;
    
    LanguageDialogCloseListener(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        this.activity.languageDialog.dismiss();
    }
}
