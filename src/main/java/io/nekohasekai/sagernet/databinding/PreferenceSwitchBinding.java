/*
 * Binds a layout whose root view is itself a MaterialSwitch, so no child lookup is needed. Both
 * inflate overloads inflate the layout and pass the root to bind. bind casts that root and exposes
 * it twice, as the root and as switchWidget.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

public final class PreferenceSwitchBinding implements ViewBinding {
  @NonNull
  private final com.google.android.material.materialswitch.MaterialSwitch rootView;

  @NonNull
  public final com.google.android.material.materialswitch.MaterialSwitch switchWidget;

  private PreferenceSwitchBinding(
      @NonNull com.google.android.material.materialswitch.MaterialSwitch rootView,
      @NonNull com.google.android.material.materialswitch.MaterialSwitch switchWidget) {
    this.rootView = rootView;
    this.switchWidget = switchWidget;
  }

  @Override
  @NonNull
  public com.google.android.material.materialswitch.MaterialSwitch getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and adding afterwards lets parent supply layout params. Setting
    // attachToParent to true requires a non-null parent.
    View root = inflater.inflate(R.layout.preference_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceSwitchBinding bind(@NonNull View rootView) {
    // This explicit check makes a null argument fail with a NullPointerException named rootView,
    // instead of failing later at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // switchWidget and the root are the same object. The cast throws ClassCastException if the
    // view passed in is not a MaterialSwitch.
    com.google.android.material.materialswitch.MaterialSwitch switchWidget = (com.google.android.material.materialswitch.MaterialSwitch) rootView;

    return new PreferenceSwitchBinding((com.google.android.material.materialswitch.MaterialSwitch) rootView, switchWidget);
  }
}
