/*
 * Binds the content_main layout in the same way as the activity binding. inflate creates the tree,
 * adds it to the parent only when asked, and always ends in bind. bind finds the two LinearLayouts
 * and the peak-to-peak TextView by id, in that order, and throws NullPointerException naming the
 * first one missing. The root is cast to ConstraintLayout, so the layout must use that root type.
 */
package nz.ac.talritia.mg7001.oscilloscopeAdv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nz.ac.talritia.mg7001.oscilloscopeAdv.R;

public final class ContentMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout Text;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView peakToPeak;

  private ContentMainBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout Text,
      @NonNull LinearLayout container, @NonNull TextView peakToPeak) {
    this.rootView = rootView;
    this.Text = Text;
    this.container = container;
    this.peakToPeak = peakToPeak;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false: the tree stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the returned view is the layout root; the optional addView
    // below does the attaching.
    View root = inflater.inflate(R.layout.content_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    // Keeps the id of the current lookup so a missing view can be reported.
    int id;
    // Any lookup that returns null breaks out to the error path, with id holding the missing
    // view's id.
    missingId: {
      id = R.id.Text;
      LinearLayout Text = ViewBindings.findChildViewById(rootView, id);
      if (Text == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.peakToPeak;
      TextView peakToPeak = ViewBindings.findChildViewById(rootView, id);
      if (peakToPeak == null) {
        break missingId;
      }

      // Fails with ClassCastException if the root is not a ConstraintLayout.
      return new ContentMainBinding((ConstraintLayout) rootView, Text, container, peakToPeak);
    }
    // Resolves the id to its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
