/*
 * When the attached dialog is dismissed, passes the activity's current speakerNum to
 * selectSpeakerCount, so the stored value is applied however the dialog closes.
 */
package cn.norvofen.at.activities;

import android.content.DialogInterface;

final class PeopleAmountDismissListener implements DialogInterface.OnDismissListener {
    final UploadFileActivity activity;
    
    PeopleAmountDismissListener(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        this.activity.selectSpeakerCount(this.activity.speakerNum);
    }
}
