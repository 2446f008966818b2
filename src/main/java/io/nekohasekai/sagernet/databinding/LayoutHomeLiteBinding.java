/*
 * Holds direct references to the views of the layout_home_lite layout, so callers can reach them
 * without repeated id lookups. Either inflate method builds the view tree and hands its root to
 * bind. bind looks up fourteen required children by id and only builds the binding, through the
 * private constructor, when every one is found. A missing view stops bind at the first absent id
 * and raises a NullPointerException naming it, so a partly filled binding cannot exist. The root
 * must be a LinearLayout, because bind casts it.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutHomeLiteBinding {
  /**
   * Root of the inflated layout, returned unchanged by getRoot; bind casts the given view to
   * LinearLayout before storing it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton liteConnectButton;

  @NonNull
  public final TextView liteConnectionStatus;

  @NonNull
  public final MaterialCardView liteCurrentLineCard;

  @NonNull
  public final TextView liteCurrentLineMeta;

  @NonNull
  public final TextView liteCurrentLineName;

  @NonNull
  public final TextView litePlanExpire;

  @NonNull
  public final TextView litePlanName;

  @NonNull
  public final TextView litePlanPercent;

  @NonNull
  public final LinearProgressIndicator litePlanProgress;

  @NonNull
  public final TextView litePlanUsage;

  @NonNull
  public final MaterialCardView liteProxyModeCard;

  @NonNull
  public final TextView liteProxyModeMeta;

  @NonNull
  public final TextView liteProxyModeName;

  @NonNull
  public final MaterialButton liteRenewButton;

  /**
   * Private so that instances come only from bind, after every lookup has succeeded; it stores its
   * arguments without further checks.
   */
  private LayoutHomeLiteBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton liteConnectButton, @NonNull TextView liteConnectionStatus,
      @NonNull MaterialCardView liteCurrentLineCard, @NonNull TextView liteCurrentLineMeta,
      @NonNull TextView liteCurrentLineName, @NonNull TextView litePlanExpire,
      @NonNull TextView litePlanName, @NonNull TextView litePlanPercent,
      @NonNull LinearProgressIndicator litePlanProgress, @NonNull TextView litePlanUsage,
      @NonNull MaterialCardView liteProxyModeCard, @NonNull TextView liteProxyModeMeta,
      @NonNull TextView liteProxyModeName, @NonNull MaterialButton liteRenewButton) {
    this.rootView = rootView;
    this.liteConnectButton = liteConnectButton;
    this.liteConnectionStatus = liteConnectionStatus;
    this.liteCurrentLineCard = liteCurrentLineCard;
    this.liteCurrentLineMeta = liteCurrentLineMeta;
    this.liteCurrentLineName = liteCurrentLineName;
    this.litePlanExpire = litePlanExpire;
    this.litePlanName = litePlanName;
    this.litePlanPercent = litePlanPercent;
    this.litePlanProgress = litePlanProgress;
    this.litePlanUsage = litePlanUsage;
    this.liteProxyModeCard = liteProxyModeCard;
    this.liteProxyModeMeta = liteProxyModeMeta;
    this.liteProxyModeName = liteProxyModeName;
    this.liteRenewButton = liteRenewButton;
  }

  /**
   * Returns the same view object that was passed to bind or produced by inflate.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root's layout attributes are not resolved
   * against any container, and the caller must add it to a hierarchy itself.
   */
  @NonNull
  public static LayoutHomeLiteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHomeLiteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout parameters suited to parent without
    // attaching; attaching is done by the explicit addView below. When attachToParent is true,
    // parent must be non-null, or the call on it throws a NullPointerException.
    View root = inflater.inflate(R.layout.layout_home_lite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutHomeLiteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in a fixed order and id is set before each one, so after a break it still holds
    // the id that failed. For example, if the connect button is found but lite_connection_status
    // is not, later views are never looked up and the message names lite_connection_status.
    missingId: {
      id = R.id.lite_connect_button;
      // ViewBindings.findChildViewById searches under rootView for the id and returns null when
      // nothing matches; that null is the only failure checked here.
      MaterialButton liteConnectButton = ViewBindings.findChildViewById(rootView, id);
      if (liteConnectButton == null) {
        break missingId;
      }

      id = R.id.lite_connection_status;
      TextView liteConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (liteConnectionStatus == null) {
        break missingId;
      }

      id = R.id.lite_current_line_card;
      MaterialCardView liteCurrentLineCard = ViewBindings.findChildViewById(rootView, id);
      if (liteCurrentLineCard == null) {
        break missingId;
      }

      id = R.id.lite_current_line_meta;
      TextView liteCurrentLineMeta = ViewBindings.findChildViewById(rootView, id);
      if (liteCurrentLineMeta == null) {
        break missingId;
      }

      id = R.id.lite_current_line_name;
      TextView liteCurrentLineName = ViewBindings.findChildViewById(rootView, id);
      if (liteCurrentLineName == null) {
        break missingId;
      }

      id = R.id.lite_plan_expire;
      TextView litePlanExpire = ViewBindings.findChildViewById(rootView, id);
      if (litePlanExpire == null) {
        break missingId;
      }

      id = R.id.lite_plan_name;
      TextView litePlanName = ViewBindings.findChildViewById(rootView, id);
      if (litePlanName == null) {
        break missingId;
      }

      id = R.id.lite_plan_percent;
      TextView litePlanPercent = ViewBindings.findChildViewById(rootView, id);
      if (litePlanPercent == null) {
        break missingId;
      }

      id = R.id.lite_plan_progress;
      LinearProgressIndicator litePlanProgress = ViewBindings.findChildViewById(rootView, id);
      if (litePlanProgress == null) {
        break missingId;
      }

      id = R.id.lite_plan_usage;
      TextView litePlanUsage = ViewBindings.findChildViewById(rootView, id);
      if (litePlanUsage == null) {
        break missingId;
      }

      id = R.id.lite_proxy_mode_card;
      MaterialCardView liteProxyModeCard = ViewBindings.findChildViewById(rootView, id);
      if (liteProxyModeCard == null) {
        break missingId;
      }

      id = R.id.lite_proxy_mode_meta;
      TextView liteProxyModeMeta = ViewBindings.findChildViewById(rootView, id);
      if (liteProxyModeMeta == null) {
        break missingId;
      }

      id = R.id.lite_proxy_mode_name;
      TextView liteProxyModeName = ViewBindings.findChildViewById(rootView, id);
      if (liteProxyModeName == null) {
        break missingId;
      }

      id = R.id.lite_renew_button;
      MaterialButton liteRenewButton = ViewBindings.findChildViewById(rootView, id);
      if (liteRenewButton == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned views; the cast throws ClassCastException
      // if rootView is not a LinearLayout.
      return new LayoutHomeLiteBinding((LinearLayout) rootView, liteConnectButton,
          liteConnectionStatus, liteCurrentLineCard, liteCurrentLineMeta, liteCurrentLineName,
          litePlanExpire, litePlanName, litePlanPercent, litePlanProgress, litePlanUsage,
          liteProxyModeCard, liteProxyModeMeta, liteProxyModeName, liteRenewButton);
    }
    // getResourceName expands the failing id into its full package:type/entry name, so the message
    // points at the exact layout id that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
