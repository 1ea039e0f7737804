/*
 * A yes/no exit-confirmation dialog that forwards its positive and negative button clicks to
 * optional listeners supplied after construction. Setters return the dialog so configuration calls
 * can chain before showing it.
 */
package com.talvetra.mncertification.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.talvetra.mncertification.R;

public class MDialog extends AlertDialog {

    private DialogInterface.OnClickListener mOnSureListener;
    /**
     * Declared with the inherited DialogInterface.OnClickListener type, the same type as the sure
     * listener.
     */
    private OnClickListener mOnCancelListener;

    public MDialog setOnSureListener(DialogInterface.OnClickListener onSureListener) {
        mOnSureListener = onSureListener;
        return this;
    }

    public MDialog setOnCancelListener(DialogInterface.OnClickListener onCancelListener) {
        mOnCancelListener = onCancelListener;
        return this;
    }

    public MDialog(@NonNull final Context context) {
        super(context);

        // Tinting waits for onShow because AlertDialog creates its buttons only when shown, so
        // getButton would return null in the constructor.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.dialog_bt));
                getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.dialog_bt));
            }
        });

        this.setMessage(context.getText(R.string.tip_detect_make_sure_exit));
        // The wrappers read the fields at click time, so listeners set after construction still
        // take effect; with none set, a click just dismisses the dialog.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.tip_detect_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mOnCancelListener != null) {
                    mOnCancelListener.onClick(dialog, which);
                }
            }
        });
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.tip_detect_confirm), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mOnSureListener != null) {
                    mOnSureListener.onClick(dialog, which);
                }
            }
        });
    }

    /**
     * Wraps setOnDismissListener so it can join a chain of calls.
     */
    public MDialog onDismiss(OnDismissListener dismissListener) {
        setOnDismissListener(dismissListener);
        return this;
    }

}
