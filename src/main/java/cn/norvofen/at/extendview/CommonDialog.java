/*
 * Builds a dialog from a layout holding a title, confirm and cancel texts and a delete button, and
 * lets callers set those texts and their click handlers. The back button and outside taps do not
 * close it, so it closes only when a caller's listener calls dismiss. A static count kept by show
 * and dismiss tells whether any instance is visible.
 */
package cn.norvofen.at.extendview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.norvofen.at.R;

public final class CommonDialog extends Dialog {
    // Shared across all instances: how many CommonDialogs are shown
    private static int showing;
    private Context context;
    public TextView titleView;
    private TextView confirmView;
    public TextView cancelView;
    public ImageButton deleteButton;

    public CommonDialog(Context context) {
        super(context, R.style.common_dialog);
        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);

        titleView = view.findViewById(R.id.tv_dialog_title);
        confirmView = view.findViewById(R.id.tv_confirm);
        cancelView = view.findViewById(R.id.tv_cancel);
        deleteButton = view.findViewById(R.id.iv_dialog_delete);

        setContentView(view);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public final void setTitleText(int resId) { titleView.setText(resId); }

    public final void setConfirmText(int resId) { confirmView.setText(resId); }

    /**
     * Takes no argument: the cancel label is always the fixed cancel string resource.
     */
    public final void setCancelText() { cancelView.setText(R.string.cancel); }

    public final void setConfirmListener(View.OnClickListener listener) {
        confirmView.setOnClickListener(listener);
    }

    public final void setCancelListener(View.OnClickListener listener) {
        cancelView.setOnClickListener(listener);
    }

    public final void setDeleteListener(View.OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    /**
     * True while at least one instance has gone through show here and not yet through dismiss.
     */
    public static boolean isAnyShowing() {
        return showing > 0;
    }

    @Override
    public final void dismiss() {
        // Decrements only if the dialog is visible, so calling dismiss twice, or on a dialog never
        // shown, keeps the count from dropping below its true value.
        if (isShowing()) showing--;
        super.dismiss();
    }

    @Override
    public final void show() {
        // Increments only if not already visible, so repeated show calls on an open dialog count
        // once.
        if (!isShowing()) showing++;
        super.show();
    }
}
