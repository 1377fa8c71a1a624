/*
 * Wires the member post row's views into a PostMAdapter.ViewHolder and sends their clicks to its
 * handler methods, after the parent binding class has bound its own views. The constructor looks
 * up each id in source and stores the result in the matching holder field. For each clickable view
 * found, it also keeps the view in a private field and attaches a debouncing listener. unbind
 * reverses both steps: it clears the holder fields and detaches exactly the listeners that were
 * attached.
 */
package com.belnovo.guildbook.util;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class PostMAdapter$ViewHolder_ViewBinding<T extends PostMAdapter.ViewHolder> extends PostNMAdapter$ViewHolder_ViewBinding<T> {
  /**
   * Each of these six fields holds a view that got a click listener in the constructor. A field
   * stays null when the layout lacks that id, so unbind detaches only listeners that were actually
   * set.
   */
  private View view2131690026;

  private View view2131690029;

  private View view2131690031;

  private View view2131690032;

  private View view2131690021;

  private View view2131690088;

  @UiThread
  public PostMAdapter$ViewHolder_ViewBinding(final T target, View source) {
    // The parent binding runs first, so the holder fields it owns are filled before these.
    super(target, source);

    View view;
    // findViewById returns null when the inflated layout, such as the progress footer, has no such
    // id. castView then yields null, and the if below skips the listener.
    view = source.findViewById(R.id.post_likes);
    target.tvLikes = Utils.castView(view, R.id.post_likes, "field 'tvLikes'", TextView.class);
    if (view != null) {
      view2131690026 = view;
      // The debouncing listener ignores a click that comes before the previous one has been
      // handled, so a quick double tap calls onLikesCount once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onLikesCount();
        }
      });
    }
    // The optional lookup leaves the field null when the id is absent, rather than failing the
    // bind.
    target.tvComments = Utils.findOptionalViewAsType(source, R.id.post_comment, "field 'tvComments'", TextView.class);
    target.tvShares = Utils.findOptionalViewAsType(source, R.id.post_share, "field 'tvShares'", TextView.class);
    view = source.findViewById(R.id.post_btn_like);
    // This is assigned without a cast because btnLike is declared as a plain View.
    target.btnLike = view;
    if (view != null) {
      view2131690029 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onLike();
        }
      });
    }
    target.tvLike = Utils.findOptionalViewAsType(source, R.id.post_btn_like_text, "field 'tvLike'", TextView.class);
    view = source.findViewById(R.id.post_btn_comment);
    target.btnComment = view;
    if (view != null) {
      view2131690031 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onComment();
        }
      });
    }
    view = source.findViewById(R.id.post_btn_share);
    target.btnShare = view;
    if (view != null) {
      view2131690032 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onShare();
        }
      });
    }
    view = source.findViewById(R.id.post_btn_post_menu);
    // Same pattern as the likes count: the view is cast to ImageButton, and the listener is
    // attached only when the view exists.
    target.btnOptions = Utils.castView(view, R.id.post_btn_post_menu, "field 'btnOptions'", ImageButton.class);
    if (view != null) {
      view2131690021 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onOptionClick();
        }
      });
    }
    target.llComments = Utils.findOptionalViewAsType(source, R.id.post_comments_container, "field 'llComments'", ViewGroup.class);
    target.listComments = Utils.findOptionalViewAsType(source, R.id.list_first_comments, "field 'listComments'", RecyclerView.class);
    view = source.findViewById(R.id.post_more_comments);
    // Same pattern again; the view is cast to TextView, and onMoreComments is wired only when the
    // view is present.
    target.btnMoreComments = Utils.castView(view, R.id.post_more_comments, "field 'btnMoreComments'", TextView.class);
    if (view != null) {
      view2131690088 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMoreComments();
        }
      });
    }
  }

  @Override
  public void unbind() {
    // target is copied into a local before super.unbind(), so the holder can still be reached to
    // clear its fields whatever the parent does to its stored target.
    T target = this.target;

    super.unbind();

    target.tvLikes = null;
    target.tvComments = null;
    target.tvShares = null;
    target.btnLike = null;
    target.tvLike = null;
    target.btnComment = null;
    target.btnShare = null;
    target.btnOptions = null;
    target.llComments = null;
    target.listComments = null;
    target.btnMoreComments = null;

    // Each listener is removed and its field cleared, so the views no longer point back to the
    // holder.
    if (view2131690026 != null) {
      view2131690026.setOnClickListener(null);
      view2131690026 = null;
    }
    if (view2131690029 != null) {
      view2131690029.setOnClickListener(null);
      view2131690029 = null;
    }
    if (view2131690031 != null) {
      view2131690031.setOnClickListener(null);
      view2131690031 = null;
    }
    if (view2131690032 != null) {
      view2131690032.setOnClickListener(null);
      view2131690032 = null;
    }
    if (view2131690021 != null) {
      view2131690021.setOnClickListener(null);
      view2131690021 = null;
    }
    if (view2131690088 != null) {
      view2131690088.setOnClickListener(null);
      view2131690088 = null;
    }
  }
}
