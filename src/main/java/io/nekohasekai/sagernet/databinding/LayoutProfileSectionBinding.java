/*
 * Binds layout_profile_section, a LinearLayout root with a required title TextView and subtitle
 * TextView. Each inflate path ends in bind, which finds both views by id and builds the binding,
 * or throws a NullPointerException naming the first id it could not find.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutProfileSectionBinding {
  /**
   * The root that bind was given, cast to LinearLayout and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView profileSectionSubtitle;

  @NonNull
  public final TextView profileSectionTitle;

  private LayoutProfileSectionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView profileSectionSubtitle, @NonNull TextView profileSectionTitle) {
    this.rootView = rootView;
    this.profileSectionSubtitle = profileSectionSubtitle;
    this.profileSectionTitle = profileSectionTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProfileSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProfileSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout parameters come from parent when one is given, but the view is attached only through
    // addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.layout_profile_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProfileSectionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The subtitle is looked up before the title. If both are absent, the error names
    // profile_section_subtitle, because the block ends at the first null.
    missingId: {
      id = R.id.profile_section_subtitle;
      TextView profileSectionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (profileSectionSubtitle == null) {
        break missingId;
      }

      id = R.id.profile_section_title;
      TextView profileSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (profileSectionTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even after both
      // lookups have succeeded.
      return new LayoutProfileSectionBinding((LinearLayout) rootView, profileSectionSubtitle,
          profileSectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
