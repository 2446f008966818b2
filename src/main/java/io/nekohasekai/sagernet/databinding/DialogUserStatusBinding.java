/*
 * Binds the user-status dialog's layout: inflates it, looks up the action button, the expiry,
 * plan, remaining, title and used texts and the linear progress indicator, and returns them as
 * typed fields on an object whose root is a LinearLayout. bind succeeds only when all seven views
 * are present and otherwise throws naming the missing one, so callers can use every field without
 * null checks.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class DialogUserStatusBinding implements ViewBinding {
    /**
     * Every public field is a descendant view matched by its layout id and fixed at construction;
     * rootView stays private and is exposed through getRoot.
     */
    public final MaterialButton dialogStatusAction;
    public final TextView dialogStatusExpire;
    public final TextView dialogStatusPlan;
    public final LinearProgressIndicator dialogStatusProgress;
    public final TextView dialogStatusRemaining;
    public final TextView dialogStatusTitle;
    public final TextView dialogStatusUsed;
    private final LinearLayout rootView;

    private DialogUserStatusBinding(LinearLayout rootView, MaterialButton dialogStatusAction, TextView dialogStatusExpire, TextView dialogStatusPlan, LinearProgressIndicator dialogStatusProgress, TextView dialogStatusRemaining, TextView dialogStatusTitle, TextView dialogStatusUsed) {
        this.rootView = rootView;
        this.dialogStatusAction = dialogStatusAction;
        this.dialogStatusExpire = dialogStatusExpire;
        this.dialogStatusPlan = dialogStatusPlan;
        this.dialogStatusProgress = dialogStatusProgress;
        this.dialogStatusRemaining = dialogStatusRemaining;
        this.dialogStatusTitle = dialogStatusTitle;
        this.dialogStatusUsed = dialogStatusUsed;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static DialogUserStatusBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogUserStatusBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attach is always false at inflate time so the parent only contributes layout parameters,
        // then addView attaches when requested; passing attachToParent true with a null parent
        // throws from addView.
        View root = inflater.inflate(R.layout.dialog_user_status, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogUserStatusBinding bind(View rootView) {
        // i always holds the id being looked up, so the exception after the nested checks names
        // the first view that turned out to be missing.
        int i = R.id.dialog_status_action;
        // Views are looked up in a fixed order: action, expire, plan, progress, remaining, title,
        // used; findChildViewById searches the root's children, not the root itself, and returns
        // null when nothing matches.
        MaterialButton dialogStatusAction = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.dialog_status_action);
        if (dialogStatusAction != null) {
            i = R.id.dialog_status_expire;
            TextView dialogStatusExpire = (TextView) ViewBindings.findChildViewById(rootView, R.id.dialog_status_expire);
            if (dialogStatusExpire != null) {
                i = R.id.dialog_status_plan;
                TextView dialogStatusPlan = (TextView) ViewBindings.findChildViewById(rootView, R.id.dialog_status_plan);
                if (dialogStatusPlan != null) {
                    i = R.id.dialog_status_progress;
                    // Example: if the layout lacks the progress indicator, i is
                    // dialog_status_progress when this returns null, and the method throws naming
                    // that id without looking up the later three.
                    LinearProgressIndicator dialogStatusProgress = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, R.id.dialog_status_progress);
                    if (dialogStatusProgress != null) {
                        i = R.id.dialog_status_remaining;
                        TextView dialogStatusRemaining = (TextView) ViewBindings.findChildViewById(rootView, R.id.dialog_status_remaining);
                        if (dialogStatusRemaining != null) {
                            i = R.id.dialog_status_title;
                            TextView dialogStatusTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.dialog_status_title);
                            if (dialogStatusTitle != null) {
                                i = R.id.dialog_status_used;
                                TextView dialogStatusUsed = (TextView) ViewBindings.findChildViewById(rootView, R.id.dialog_status_used);
                                if (dialogStatusUsed != null) {
                                    // The cast to LinearLayout runs only after all seven lookups
                                    // succeeded, so a root of another type fails here with
                                    // ClassCastException.
                                    return new DialogUserStatusBinding((LinearLayout) rootView, dialogStatusAction, dialogStatusExpire, dialogStatusPlan, dialogStatusProgress, dialogStatusRemaining, dialogStatusTitle, dialogStatusUsed);
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
