/*
 * Binds the purchase screen's layout, whose LinearLayout root holds a single WebView; inflate
 * creates the views and bind looks the WebView up, throwing if it is absent.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class ActivityPurchaseWebviewBinding implements ViewBinding {
    public final WebView purchaseWebview;
    private final LinearLayout rootView;

    private ActivityPurchaseWebviewBinding(LinearLayout rootView, WebView purchaseWebview) {
        this.rootView = rootView;
        this.purchaseWebview = purchaseWebview;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityPurchaseWebviewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityPurchaseWebviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the parent only supplies layout parameters; addView then attaches
        // it when asked, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_purchase_webview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityPurchaseWebviewBinding bind(View rootView) {
        WebView webView = ViewBindings.findChildViewById(rootView, R.id.purchase_webview);
        if (webView != null) {
            // The LinearLayout cast happens only once the WebView is found, so a wrong root type
            // surfaces as ClassCastException.
            return new ActivityPurchaseWebviewBinding((LinearLayout) rootView, webView);
        }
        // With one required view the id is fixed, so no tracking variable is needed.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.purchase_webview)));
    }
}
