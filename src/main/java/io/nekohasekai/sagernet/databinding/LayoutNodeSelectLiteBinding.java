/*
 * Binds layout_node_select_lite, a LinearLayout root holding two RecyclerViews and one TextView,
 * so callers can reach them without id lookups. inflate builds the tree and hands it to bind. bind
 * returns a binding only when all three views are found by id, and otherwise throws a
 * NullPointerException naming the first one missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutNodeSelectLiteBinding {
  /**
   * Set from the view given to bind, after a cast to LinearLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView liteCategoryList;

  @NonNull
  public final TextView liteNodeEmpty;

  @NonNull
  public final RecyclerView liteNodeList;

  private LayoutNodeSelectLiteBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView liteCategoryList, @NonNull TextView liteNodeEmpty,
      @NonNull RecyclerView liteNodeList) {
    this.rootView = rootView;
    this.liteCategoryList = liteCategoryList;
    this.liteNodeEmpty = liteNodeEmpty;
    this.liteNodeList = liteNodeList;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNodeSelectLiteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNodeSelectLiteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, because attaching is done by the explicit
    // addView call rather than by the inflater.
    View root = inflater.inflate(R.layout.layout_node_select_lite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNodeSelectLiteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checks run category list, empty text, node list. If the category list is missing, id still
    // equals R.id.lite_category_list when the block is left, and the other two are not searched.
    missingId: {
      id = R.id.lite_category_list;
      RecyclerView liteCategoryList = ViewBindings.findChildViewById(rootView, id);
      if (liteCategoryList == null) {
        break missingId;
      }

      id = R.id.lite_node_empty;
      TextView liteNodeEmpty = ViewBindings.findChildViewById(rootView, id);
      if (liteNodeEmpty == null) {
        break missingId;
      }

      id = R.id.lite_node_list;
      RecyclerView liteNodeList = ViewBindings.findChildViewById(rootView, id);
      if (liteNodeList == null) {
        break missingId;
      }

      // Reached only after all three lookups succeed; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new LayoutNodeSelectLiteBinding((LinearLayout) rootView, liteCategoryList,
          liteNodeEmpty, liteNodeList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
