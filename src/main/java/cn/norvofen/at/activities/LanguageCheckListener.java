/*
 * Keeps the check marks in the activity's languageDialog in step with a compound button. Checked
 * shows the Chinese mark and hides the English one, and unchecked does the reverse.
 */
package cn.norvofen.at.activities;

import android.view.View;
import android.widget.CompoundButton;

import cn.norvofen.at.R;

final class LanguageCheckListener implements CompoundButton.OnCheckedChangeListener {
    final UploadFileActivity activity;
    
    LanguageCheckListener(final UploadFileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
        // Both marks are set on every change, so exactly one is visible afterwards. View.GONE also
        // frees the hidden mark's layout space.
        if (checked) {
            this.activity.languageDialog.findViewById(R.id.iv_dialog_chinese_check).setVisibility(View.VISIBLE);
            this.activity.languageDialog.findViewById(R.id.iv_dialog_english_check).setVisibility(View.GONE);
            return;
        }
        this.activity.languageDialog.findViewById(R.id.iv_dialog_chinese_check).setVisibility(View.GONE);
        this.activity.languageDialog.findViewById(R.id.iv_dialog_english_check).setVisibility(View.VISIBLE);
    }
}
