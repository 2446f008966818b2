/*
 * Binds the announcement screen's layout: inflates it, looks up its container, retry button,
 * status text, app bar and toolbar, and returns them as typed fields on one object whose getRoot
 * is the layout's LinearLayout root. bind either finds every required view or throws, so a
 * returned binding never holds a missing view.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

public final class ActivityAnnouncementBinding implements ViewBinding {
    /**
     * Each public field is a descendant of rootView matched by its layout id, and each is set once
     * in the private constructor.
     */
    public final LinearLayout announcementContainer;
    public final MaterialButton announcementRetry;
    public final TextView announcementStatus;
    public final AppBarLayout appbar;
    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;

    private ActivityAnnouncementBinding(LinearLayout rootView, LinearLayout announcementContainer, MaterialButton announcementRetry, TextView announcementStatus, AppBarLayout appbar, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.announcementContainer = announcementContainer;
        this.announcementRetry = announcementRetry;
        this.announcementStatus = announcementStatus;
        this.appbar = appbar;
        this.toolbar = toolbar;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityAnnouncementBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityAnnouncementBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated with attachToParent false even when the caller asks to attach, so
        // the parent only supplies layout parameters and attaching is done explicitly by addView;
        // if attachToParent is true the parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.activity_announcement, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAnnouncementBinding bind(View rootView) {
        // id always holds the id currently being looked up, so when a lookup fails the exception
        // names the first missing view.
        int id = R.id.announcement_container;
        // findChildViewById searches the root's children, not the root itself, and returns null
        // when the id is absent.
        LinearLayout announcementContainer = ViewBindings.findChildViewById(rootView, R.id.announcement_container);
        if (announcementContainer != null) {
            id = R.id.announcement_retry;
            MaterialButton announcementRetry = ViewBindings.findChildViewById(rootView, R.id.announcement_retry);
            if (announcementRetry != null) {
                id = R.id.announcement_status;
                TextView announcementStatus = ViewBindings.findChildViewById(rootView, R.id.announcement_status);
                if (announcementStatus != null) {
                    id = R.id.appbar;
                    AppBarLayout appbar = ViewBindings.findChildViewById(rootView, R.id.appbar);
                    if (appbar != null) {
                        id = R.id.toolbar;
                        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
                        if (toolbar != null) {
                            // The cast to LinearLayout happens only after every lookup succeeded,
                            // so a root of another type fails here with ClassCastException rather
                            // than with the missing-view error.
                            return new ActivityAnnouncementBinding((LinearLayout) rootView, announcementContainer, announcementRetry, announcementStatus, appbar, toolbar);
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
