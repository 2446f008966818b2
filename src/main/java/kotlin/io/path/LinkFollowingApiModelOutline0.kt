/*
 * Calls platform and Material Components APIs through JVM static methods on a singleton object,
 * each forwarding its arguments unchanged and returning the callee's result. The methods keep no
 * shared state, so they can be called in any order and from any caller that already holds the
 * target view or value.
 */
package kotlin.io.path

import android.app.job.JobInfo
import android.content.res.loader.ResourcesLoader
import android.net.Uri
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout

import java.nio.file.FileSystemException

// Thin wrappers around platform and Material APIs that need a newer API level.
object LinkFollowingApiModelOutline0 {

  @JvmStatic
  fun createFileSystemException(message: String?): FileSystemException {
    // The single-argument constructor treats its string as the affected file, so the value passed
    // as message becomes the exception's file rather than a separate reason.
    return FileSystemException(message)
  }

  @JvmStatic
  fun createTriggerContentUri(uri: Uri?, flags: Int): JobInfo.TriggerContentUri? {
    // The return type is nullable even though a constructor call always yields an object.
    return JobInfo.TriggerContentUri(uri, flags)
  }

  @JvmStatic
  fun noOpStubOne() {}
  @JvmStatic
  fun applyKeyboardNavigationCluster(layout: AppBarLayout, isCluster: Boolean) {
    layout.setKeyboardNavigationCluster(isCluster)
  }

  @JvmStatic
  fun applyOutlineAmbientShadowColor(bar: BottomAppBar, color: Int) {
    bar.setOutlineAmbientShadowColor(color)
  }

  @JvmStatic
  fun applyDefaultFocusHighlightEnabled(view: NavigationBarItemView, enabled: Boolean) {
    view.setDefaultFocusHighlightEnabled(enabled)
  }

  @JvmStatic
  fun provideAutofillStructure(layout: TextInputLayout, structure: ViewStructure?, flags: Int) {
    layout.onProvideAutofillStructure(structure, flags)
  }

  @JvmStatic
  fun noOpStubTwo() {}
  @JvmStatic
  fun applyOutlineSpotShadowColor(bar: BottomAppBar, color: Int) {
    bar.setOutlineSpotShadowColor(color)
  }

  @JvmStatic
  fun provideAutofillVirtualStructure(layout: TextInputLayout, structure: ViewStructure?, flags: Int) {
    layout.onProvideAutofillVirtualStructure(structure, flags)
  }

  @JvmStatic
  fun noOpStubThree() {}
  @JvmStatic
  fun createResourcesLoader(): ResourcesLoader? {
    // Each call builds a new loader; nothing is cached or reused between calls.
    return ResourcesLoader()
  }

  @JvmStatic
  fun getRootWindowInsets(layout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? {
    // The view returns null while it is not attached to a window, and that null passes straight
    // through.
    return layout.getRootWindowInsets()
  }

  @JvmStatic
  fun getAutofillId(layout: TextInputLayout): AutofillId? {
    return layout.getAutofillId()
  }
}
