/*
 * Binds the views of the dialog_icon_list_item layout to typed fields. inflate loads the layout,
 * optionally attaches it to a parent, then passes the root to bind. bind looks up each of the five
 * required child views by ID and builds the binding from them. If any lookup fails, bind throws
 * instead of returning a partial binding, so every public field of a built instance is non-null.
 */
package com.sellarix.paltoscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellarix.paltoscan.R;
import com.google.android.material.card.MaterialCardView;

public final class DialogIconListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cardIconContainer;

  @NonNull
  public final ImageView ivOptionIcon;

  @NonNull
  public final ImageView ivOptionThumb;

  @NonNull
  public final TextView tvOptionSubtitle;

  @NonNull
  public final TextView tvOptionTitle;

  private DialogIconListItemBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView cardIconContainer, @NonNull ImageView ivOptionIcon,
      @NonNull ImageView ivOptionThumb, @NonNull TextView tvOptionSubtitle,
      @NonNull TextView tvOptionTitle) {
    this.rootView = rootView;
    this.cardIconContainer = cardIconContainer;
    this.ivOptionIcon = ivOptionIcon;
    this.ivOptionThumb = ivOptionThumb;
    this.tvOptionSubtitle = tvOptionSubtitle;
    this.tvOptionTitle = tvOptionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogIconListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogIconListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added by hand afterward, so the returned root is the
    // inflated view, not parent. When attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.dialog_icon_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogIconListItemBinding bind(@NonNull View rootView) {
    // id keeps the last ID tried, so after a failed lookup it names the view that was missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the shared error path below; only a
    // full set of views returns from inside it.
    missingId: {
      id = R.id.cardIconContainer;
      MaterialCardView cardIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardIconContainer == null) {
        break missingId;
      }

      id = R.id.ivOptionIcon;
      ImageView ivOptionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivOptionIcon == null) {
        break missingId;
      }

      id = R.id.ivOptionThumb;
      ImageView ivOptionThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivOptionThumb == null) {
        break missingId;
      }

      id = R.id.tvOptionSubtitle;
      TextView tvOptionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOptionSubtitle == null) {
        break missingId;
      }

      id = R.id.tvOptionTitle;
      TextView tvOptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOptionTitle == null) {
        break missingId;
      }

      // The cast requires the passed root to be a LinearLayout; any other view type makes bind
      // throw ClassCastException.
      return new DialogIconListItemBinding((LinearLayout) rootView, cardIconContainer, ivOptionIcon,
          ivOptionThumb, tvOptionSubtitle, tvOptionTitle);
    }
    // Turns the numeric ID into its resource name, so the exception message names the missing view
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
