/*
 * Wraps the about screen layout, a LinearLayout root holding one FragmentContainerView, so callers
 * get typed access to both views. Both inflate overloads inflate the layout and pass the root to
 * bind. bind looks up the settings_about child by ID and builds the instance, and it can also be
 * called directly on a view that is already inflated.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutAboutActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FragmentContainerView settingsAbout;

  private LayoutAboutActivityBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView settingsAbout) {
    this.rootView = rootView;
    this.settingsAbout = settingsAbout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAboutActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAboutActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added afterwards, so parent can still supply layout
    // params while every path goes through bind. Passing attachToParent as true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.layout_about_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAboutActivityBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block is the only way to reach the throw below, so a found child
    // returns at once.
    missingId: {
      id = R.id.settings_about;
      FragmentContainerView settingsAbout = ViewBindings.findChildViewById(rootView, id);
      if (settingsAbout == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new LayoutAboutActivityBinding((LinearLayout) rootView, settingsAbout);
    }
    // The ID is turned back into its resource name so the exception message says which view was
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
