/*
 * Binds the layout_lite_node_category_item layout, whose root is a MaterialCardView, to three
 * required TextViews. inflate builds the tree and passes it to bind, which looks up each view by
 * id. bind builds the binding only when all three are present; otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class LayoutLiteNodeCategoryItemBinding {
  /**
   * The card view that bind received, cast to MaterialCardView; getRoot returns it as is.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView liteCategoryCount;

  @NonNull
  public final TextView liteCategorySubtitle;

  @NonNull
  public final TextView liteCategoryTitle;

  private LayoutLiteNodeCategoryItemBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView liteCategoryCount, @NonNull TextView liteCategorySubtitle,
      @NonNull TextView liteCategoryTitle) {
    this.rootView = rootView;
    this.liteCategoryCount = liteCategoryCount;
    this.liteCategorySubtitle = liteCategorySubtitle;
    this.liteCategoryTitle = liteCategoryTitle;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiteNodeCategoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiteNodeCategoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only shapes the layout parameters. Attaching happens through addView
    // afterwards, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_lite_node_category_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiteNodeCategoryItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The order is count, subtitle, title, and id keeps the last id tried. If the subtitle is
    // missing, the title is never searched and the error names lite_category_subtitle.
    missingId: {
      id = R.id.lite_category_count;
      TextView liteCategoryCount = ViewBindings.findChildViewById(rootView, id);
      if (liteCategoryCount == null) {
        break missingId;
      }

      id = R.id.lite_category_subtitle;
      TextView liteCategorySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (liteCategorySubtitle == null) {
        break missingId;
      }

      id = R.id.lite_category_title;
      TextView liteCategoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (liteCategoryTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a MaterialCardView, even when all
      // three children exist.
      return new LayoutLiteNodeCategoryItemBinding((MaterialCardView) rootView, liteCategoryCount,
          liteCategorySubtitle, liteCategoryTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
