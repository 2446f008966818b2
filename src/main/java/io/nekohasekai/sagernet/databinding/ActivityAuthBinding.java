/*
 * Binds the sign-in screen's layout: inflates it, looks up the email and password inputs with
 * their surrounding layouts plus the login and register buttons, and returns them as typed fields.
 * The CoordinatorLayout root serves both as getRoot and as the authRoot field. bind either finds
 * all six child views or throws, so no field of a returned binding is null.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

public final class ActivityAuthBinding implements ViewBinding {
    /**
     * authRoot is the same object as rootView, not a separate child view.
     */
    public final CoordinatorLayout authRoot;
    public final TextInputEditText emailInput;
    public final TextInputLayout emailLayout;
    public final MaterialButton loginButton;
    public final TextInputEditText passwordInput;
    public final TextInputLayout passwordLayout;
    public final MaterialButton registerButton;
    private final CoordinatorLayout rootView;

    private ActivityAuthBinding(CoordinatorLayout rootView, CoordinatorLayout authRoot, TextInputEditText emailInput, TextInputLayout emailLayout, MaterialButton loginButton, TextInputEditText passwordInput, TextInputLayout passwordLayout, MaterialButton registerButton) {
        this.rootView = rootView;
        this.authRoot = authRoot;
        this.emailInput = emailInput;
        this.emailLayout = emailLayout;
        this.loginButton = loginButton;
        this.passwordInput = passwordInput;
        this.passwordLayout = passwordLayout;
        this.registerButton = registerButton;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return this.rootView;
    }

    public static ActivityAuthBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityAuthBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false and then calling addView lets the parent provide layout
        // parameters while attaching stays under the caller's flag; a null parent with
        // attachToParent true throws from addView.
        View root = inflater.inflate(R.layout.activity_auth, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAuthBinding bind(View rootView) {
        // The cast runs before any lookup, so a root that is not a CoordinatorLayout fails with
        // ClassCastException before missing views are checked.
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;
        // id tracks the id being looked up, so the exception names the first view that is missing.
        int id = R.id.emailInput;
        // Lookups run in a fixed order (email input, email layout, login, password input, password
        // layout, register) and fall through to the throw at the first null.
        TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, R.id.emailInput);
        if (emailInput != null) {
            id = R.id.emailLayout;
            TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, R.id.emailLayout);
            if (emailLayout != null) {
                id = R.id.loginButton;
                MaterialButton loginButton = ViewBindings.findChildViewById(rootView, R.id.loginButton);
                if (loginButton != null) {
                    id = R.id.passwordInput;
                    TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, R.id.passwordInput);
                    if (passwordInput != null) {
                        id = R.id.passwordLayout;
                        TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, R.id.passwordLayout);
                        if (passwordLayout != null) {
                            id = R.id.registerButton;
                            MaterialButton registerButton = ViewBindings.findChildViewById(rootView, R.id.registerButton);
                            if (registerButton != null) {
                                // The root is passed twice because authRoot is the root itself;
                                // findChildViewById only searches children, so the root is passed
                                // directly rather than looked up.
                                return new ActivityAuthBinding(coordinatorLayout, coordinatorLayout, emailInput, emailLayout, loginButton, passwordInput, passwordLayout, registerButton);
                            }
                        }
                    }
                }
            }
        }
        // getResourceName converts the numeric id into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
