/*
 * Wraps the login dialog layout's inflated views, holding its root plus the email and password
 * inputs; callers either inflate the layout through here or bind an already inflated root, and
 * both paths end in bind, which checks every required child exists.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;

public final class DialogXboardLoginBinding {
  private final LinearLayout rootView;

  public final TextInputEditText etEmail;

  public final TextInputEditText etPassword;

  private DialogXboardLoginBinding(LinearLayout rootView, TextInputEditText etEmail,
      TextInputEditText etPassword) {
    this.rootView = rootView;
    this.etEmail = etEmail;
    this.etPassword = etPassword;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DialogXboardLoginBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogXboardLoginBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The view is always inflated unattached and then added by hand, so a null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.dialog_xboard_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogXboardLoginBinding bind(View rootView) {
    int id;
    // Each lookup stores its id before searching, so a break leaves id naming the first view not
    // found.
    missingId: {
      id = R.id.et_email;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.et_password;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      // The root is cast unchecked, so binding a view that is not a LinearLayout throws
      // ClassCastException.
      return new DialogXboardLoginBinding((LinearLayout) rootView, etEmail, etPassword);
    }
    // If et_email is absent, id still holds R.id.et_email and its full resource name goes into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
