/*
 * Gives typed access to the required views of layout_my_lite, whose root is a LinearLayout.
 * inflate creates the tree, optionally adds it to a parent, and passes it to bind. bind finds each
 * view by id in a fixed order, and the private constructor runs only after every lookup has
 * returned a view. The first absent view ends the lookups and produces a NullPointerException
 * naming its id.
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

/**
 * Binding for layout_my_lite: nine cards, four text views, a progress indicator and a renew button.
 * All fields are non-null, because bind throws if any view is absent.
 */
public final class LayoutMyLiteBinding {
  /**
   * Root as passed to bind, after a cast to LinearLayout; a root of another type makes that cast
   * throw ClassCastException before any binding is made.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The public final fields are assigned once in the constructor, each from a lookup that bind has
   * already checked against null.
   */
  @NonNull
  public final MaterialCardView myAccount;

  @NonNull
  public final MaterialCardView myCheckUpdate;

  @NonNull
  public final TextView myEmail;

  @NonNull
  public final MaterialCardView myInvite;

  @NonNull
  public final MaterialCardView myLogout;

  @NonNull
  public final MaterialCardView myOrders;

  @NonNull
  public final TextView myPlanExpire;

  @NonNull
  public final TextView myPlanName;

  @NonNull
  public final LinearProgressIndicator myPlanProgress;

  @NonNull
  public final TextView myPlanUsage;

  @NonNull
  public final MaterialButton myRenewButton;

  @NonNull
  public final MaterialCardView mySettings;

  @NonNull
  public final MaterialCardView myTelegram;

  @NonNull
  public final MaterialCardView myWallet;

  @NonNull
  public final MaterialCardView myWebsite;

  /**
   * Only bind calls this, so every argument has passed a null check; the constructor copies the
   * references and does nothing else.
   */
  private LayoutMyLiteBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView myAccount,
      @NonNull MaterialCardView myCheckUpdate, @NonNull TextView myEmail,
      @NonNull MaterialCardView myInvite, @NonNull MaterialCardView myLogout,
      @NonNull MaterialCardView myOrders, @NonNull TextView myPlanExpire,
      @NonNull TextView myPlanName, @NonNull LinearProgressIndicator myPlanProgress,
      @NonNull TextView myPlanUsage, @NonNull MaterialButton myRenewButton,
      @NonNull MaterialCardView mySettings, @NonNull MaterialCardView myTelegram,
      @NonNull MaterialCardView myWallet, @NonNull MaterialCardView myWebsite) {
    this.rootView = rootView;
    this.myAccount = myAccount;
    this.myCheckUpdate = myCheckUpdate;
    this.myEmail = myEmail;
    this.myInvite = myInvite;
    this.myLogout = myLogout;
    this.myOrders = myOrders;
    this.myPlanExpire = myPlanExpire;
    this.myPlanName = myPlanName;
    this.myPlanProgress = myPlanProgress;
    this.myPlanUsage = myPlanUsage;
    this.myRenewButton = myRenewButton;
    this.mySettings = mySettings;
    this.myTelegram = myTelegram;
    this.myWallet = myWallet;
    this.myWebsite = myWebsite;
  }

  /**
   * Returns the stored root itself, the same object that bind was given.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout attributes are not resolved against a container, and nothing
   * is attached.
   */
  @NonNull
  public static LayoutMyLiteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMyLiteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching yields suitable layout parameters. The addView
    // below attaches only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_my_lite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMyLiteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is reassigned before every lookup, so after a break it still names the failing view.
    // Example: if my_account and my_check_update are found but my_email is not, the block ends
    // there, my_invite onward are never searched, and the message names my_email.
    missingId: {
      id = R.id.my_account;
      // findChildViewById searches under rootView and returns null when the id is absent; a null
      // is the only condition that stops the sequence.
      MaterialCardView myAccount = ViewBindings.findChildViewById(rootView, id);
      if (myAccount == null) {
        break missingId;
      }

      id = R.id.my_check_update;
      MaterialCardView myCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (myCheckUpdate == null) {
        break missingId;
      }

      id = R.id.my_email;
      TextView myEmail = ViewBindings.findChildViewById(rootView, id);
      if (myEmail == null) {
        break missingId;
      }

      id = R.id.my_invite;
      MaterialCardView myInvite = ViewBindings.findChildViewById(rootView, id);
      if (myInvite == null) {
        break missingId;
      }

      id = R.id.my_logout;
      MaterialCardView myLogout = ViewBindings.findChildViewById(rootView, id);
      if (myLogout == null) {
        break missingId;
      }

      id = R.id.my_orders;
      MaterialCardView myOrders = ViewBindings.findChildViewById(rootView, id);
      if (myOrders == null) {
        break missingId;
      }

      id = R.id.my_plan_expire;
      TextView myPlanExpire = ViewBindings.findChildViewById(rootView, id);
      if (myPlanExpire == null) {
        break missingId;
      }

      id = R.id.my_plan_name;
      TextView myPlanName = ViewBindings.findChildViewById(rootView, id);
      if (myPlanName == null) {
        break missingId;
      }

      id = R.id.my_plan_progress;
      LinearProgressIndicator myPlanProgress = ViewBindings.findChildViewById(rootView, id);
      if (myPlanProgress == null) {
        break missingId;
      }

      id = R.id.my_plan_usage;
      TextView myPlanUsage = ViewBindings.findChildViewById(rootView, id);
      if (myPlanUsage == null) {
        break missingId;
      }

      id = R.id.my_renew_button;
      MaterialButton myRenewButton = ViewBindings.findChildViewById(rootView, id);
      if (myRenewButton == null) {
        break missingId;
      }

      id = R.id.my_settings;
      MaterialCardView mySettings = ViewBindings.findChildViewById(rootView, id);
      if (mySettings == null) {
        break missingId;
      }

      id = R.id.my_telegram;
      MaterialCardView myTelegram = ViewBindings.findChildViewById(rootView, id);
      if (myTelegram == null) {
        break missingId;
      }

      id = R.id.my_wallet;
      MaterialCardView myWallet = ViewBindings.findChildViewById(rootView, id);
      if (myWallet == null) {
        break missingId;
      }

      id = R.id.my_website;
      MaterialCardView myWebsite = ViewBindings.findChildViewById(rootView, id);
      if (myWebsite == null) {
        break missingId;
      }

      // Reached only when no lookup returned null. The argument order must match the constructor's
      // parameters, because many of them share the type MaterialCardView and a swap would compile
      // but bind the wrong card.
      return new LayoutMyLiteBinding((LinearLayout) rootView, myAccount, myCheckUpdate, myEmail,
          myInvite, myLogout, myOrders, myPlanExpire, myPlanName, myPlanProgress, myPlanUsage,
          myRenewButton, mySettings, myTelegram, myWallet, myWebsite);
    }
    // getResourceName expands the id into its full resource name, so the exception text identifies
    // the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
