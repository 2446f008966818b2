/*
 * Binds the layout_lite_node_item layout, a MaterialCardView root with five required TextViews, so
 * callers can set each one directly through a field. Both inflate methods end in bind, which looks
 * the five views up one at a time by id. It constructs the binding only when every lookup
 * succeeds. A missing view makes bind throw a NullPointerException with that view's resource name
 * instead of returning a binding with null fields.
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

public final class LayoutLiteNodeItemBinding {
  /**
   * Stored after a cast to MaterialCardView in bind and returned as is by getRoot.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView liteNodeDelay;

  @NonNull
  public final TextView liteNodeName;

  @NonNull
  public final TextView liteNodeProtocol;

  @NonNull
  public final TextView liteNodeRecommended;

  @NonNull
  public final TextView liteNodeSelected;

  /**
   * Private, so a binding exists only after bind has found all five views.
   */
  private LayoutLiteNodeItemBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView liteNodeDelay, @NonNull TextView liteNodeName,
      @NonNull TextView liteNodeProtocol, @NonNull TextView liteNodeRecommended,
      @NonNull TextView liteNodeSelected) {
    this.rootView = rootView;
    this.liteNodeDelay = liteNodeDelay;
    this.liteNodeName = liteNodeName;
    this.liteNodeProtocol = liteNodeProtocol;
    this.liteNodeRecommended = liteNodeRecommended;
    this.liteNodeSelected = liteNodeSelected;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiteNodeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiteNodeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view. The explicit addView below
    // attaches it when asked, and in that case parent must not be null.
    View root = inflater.inflate(R.layout.layout_lite_node_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiteNodeItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups go delay, name, protocol, recommended, selected. The first null ends the block with
    // id still set to that view's id, and the remaining lookups are skipped.
    missingId: {
      id = R.id.lite_node_delay;
      TextView liteNodeDelay = ViewBindings.findChildViewById(rootView, id);
      if (liteNodeDelay == null) {
        break missingId;
      }

      id = R.id.lite_node_name;
      TextView liteNodeName = ViewBindings.findChildViewById(rootView, id);
      if (liteNodeName == null) {
        break missingId;
      }

      id = R.id.lite_node_protocol;
      TextView liteNodeProtocol = ViewBindings.findChildViewById(rootView, id);
      if (liteNodeProtocol == null) {
        break missingId;
      }

      id = R.id.lite_node_recommended;
      TextView liteNodeRecommended = ViewBindings.findChildViewById(rootView, id);
      if (liteNodeRecommended == null) {
        break missingId;
      }

      id = R.id.lite_node_selected;
      TextView liteNodeSelected = ViewBindings.findChildViewById(rootView, id);
      if (liteNodeSelected == null) {
        break missingId;
      }

      return new LayoutLiteNodeItemBinding((MaterialCardView) rootView, liteNodeDelay, liteNodeName,
          liteNodeProtocol, liteNodeRecommended, liteNodeSelected);
    }
    // Turns the numeric id into its package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
