/*
 * Wraps the tools screen layout, a LinearLayout root holding one FragmentContainerView, so callers
 * get typed access to both views. Both inflate overloads inflate the layout and pass the root to
 * bind. bind finds the settings_tools child by ID and builds the instance, and it can also be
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

public final class LayoutToolsActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FragmentContainerView settingsTools;

  private LayoutToolsActivityBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView settingsTools) {
    this.rootView = rootView;
    this.settingsTools = settingsTools;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutToolsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and then calling addView lets parent supply layout params while keeping
    // a single path through bind. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.layout_tools_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutToolsActivityBinding bind(@NonNull View rootView) {
    int id;
    // A missing child breaks out of this labeled block and falls through to the throw. A found
    // child returns from inside it.
    missingId: {
      id = R.id.settings_tools;
      FragmentContainerView settingsTools = ViewBindings.findChildViewById(rootView, id);
      if (settingsTools == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, or it throws ClassCastException.
      return new LayoutToolsActivityBinding((LinearLayout) rootView, settingsTools);
    }
    // The numeric ID is turned into its resource name so the failure shows which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
