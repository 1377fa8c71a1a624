/*
 * Wires a PostNMAdapter.ViewHolder to the views of one inflated row. The constructor looks each
 * view up by ID in the source view and stores it in the holder's fields. It then attaches click
 * listeners that forward to the holder's onAvatarClick, onNameClick and onPlayback. It keeps its
 * own references to those three clickable views so unbind can detach their listeners later. unbind
 * undoes the constructor and may run only once. Subclasses bind their extra fields after super and
 * clear them after super.unbind.
 */
package com.belnovo.guildbook.util;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.belnovo.guildbook.R;

public class PostNMAdapter$ViewHolder_ViewBinding<T extends PostNMAdapter.ViewHolder> implements Unbinder {
  /**
   * Holder being bound; set to null at the end of unbind, which is how a second unbind is
   * detected.
   */
  protected T target;

  /**
   * The clickable views are kept apart from the holder's fields so unbind can still remove their
   * listeners after it has nulled those fields.
   */
  private View avatarView;

  private View nameView;

  private View playbackView;

  @UiThread
  public PostNMAdapter$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = source.findViewById(R.id.post_author_avatar);
    target.ivAvatar = butterknife.internal.Utils.castView(view, R.id.post_author_avatar, "field 'ivAvatar'", ImageView.class);
    // castView leaves the field null when the layout has no such view. The check then skips the
    // listener, so a row layout without an avatar binds without error.
    if (view != null) {
      avatarView = view;
      // The debouncing listener drops a repeat click that arrives before it re-arms, then calls
      // the holder's handler.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAvatarClick();
        }
      });
    }
    view = source.findViewById(R.id.post_author_name);
    target.tvName = butterknife.internal.Utils.castView(view, R.id.post_author_name, "field 'tvName'", TextView.class);
    if (view != null) {
      nameView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onNameClick();
        }
      });
    }
    // These views get no listener, so an optional lookup is enough; each field is null when the
    // row layout lacks the ID.
    target.tvDate = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.post_date, "field 'tvDate'", TextView.class);
    target.tvMessage = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.post_message, "field 'tvMessage'", TextView.class);
    target.ivImage = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.post_image, "field 'ivImage'", ImageView.class);
    target.progressBar = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.vvVideo = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.video, "field 'vvVideo'", VideoView.class);
    view = source.findViewById(R.id.video_btn_play_pause);
    target.btnPlayback = butterknife.internal.Utils.castView(view, R.id.video_btn_play_pause, "field 'btnPlayback'", ImageButton.class);
    if (view != null) {
      playbackView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onPlayback();
        }
      });
    }
    target.pbLoadingVideo = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.video_loading_pb, "field 'pbLoadingVideo'", ProgressBar.class);
    // videoPanel is declared as a plain View, so no type cast is needed.
    target.videoPanel = source.findViewById(R.id.video_panel);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of this method, so calling unbind twice throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivAvatar = null;
    target.tvName = null;
    target.tvDate = null;
    target.tvMessage = null;
    target.ivImage = null;
    target.progressBar = null;
    target.vvVideo = null;
    target.btnPlayback = null;
    target.pbLoadingVideo = null;
    target.videoPanel = null;

    // Listeners are removed so the views no longer hold closures that reference the holder.
    if (avatarView != null) {
      avatarView.setOnClickListener(null);
      avatarView = null;
    }
    if (nameView != null) {
      nameView.setOnClickListener(null);
      nameView = null;
    }
    if (playbackView != null) {
      playbackView.setOnClickListener(null);
      playbackView = null;
    }

    this.target = null;
  }
}
