/*
 * Resets the sample dialog's state when it closes. The play button and preview layout are
 * deselected, the preview container is hidden, and playback is stopped if a player exists and is
 * playing.
 */
package cn.norvofen.at.activities;

import android.content.DialogInterface;
import android.view.View;

final class SampleDialogDismissListener implements DialogInterface.OnDismissListener {
    final UploadFileActivity activity;
    
    SampleDialogDismissListener(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        this.activity.samplePlayButton.setSelected(false);
        this.activity.previewResultLayout.setSelected(false);
        this.activity.previewContainer.setVisibility(View.GONE);
        if (this.activity.samplePlayer != null && this.activity.samplePlayer.isPlaying()) {
            this.activity.samplePlayer.stop();
        }
    }
}
