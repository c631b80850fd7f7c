/*
 * Flips the selected state of previewResultLayout on each click. It then shows previewContainer
 * when the layout is selected and hides it otherwise, so the container's visibility follows the
 * selected flag.
 */
package cn.norvofen.at.activities;

import android.view.View;

final class PreviewResultClickListener implements View.OnClickListener {
    final UploadFileActivity activity;
    
    PreviewResultClickListener(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        activity.previewResultLayout.setSelected(!activity.previewResultLayout.isSelected());
        if (activity.previewResultLayout.isSelected()) {
            activity.previewContainer.setVisibility(View.VISIBLE);
        } else {
            activity.previewContainer.setVisibility(View.GONE);
        }
    }
}
