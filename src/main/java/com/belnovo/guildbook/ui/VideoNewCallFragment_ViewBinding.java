/*
 * Connects a VideoNewCallFragment to its incoming-call layout: it fills the fragment's opponent
 * image and name fields and wires the accept and cancel buttons to onAcceptCall and onRejectCall.
 * The button views are kept in fields so that unbind can detach their listeners. Unbind then nulls
 * the fragment fields and the target, which leaves the binding unusable.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class VideoNewCallFragment_ViewBinding<T extends VideoNewCallFragment> implements Unbinder {
    protected T target;

    private View view2131689753;

    private View view2131689744;

    @UiThread
    public VideoNewCallFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Each lookup fails at once, with a message naming the field or method, if the layout
        // lacks that id, rather than leaving a null field.
        target.ivOpponent = Utils.findRequiredViewAsType(source, R.id.image_opponent, "field 'ivOpponent'", ImageView.class);
        target.tvNameOpponent = Utils.findRequiredViewAsType(source, R.id.name_opponent, "field 'tvNameOpponent'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_accept_call, "method 'onAcceptCall'");
        view2131689753 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAcceptCall();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_cancel_call, "method 'onRejectCall'");
        view2131689744 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRejectCall();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Unbinding twice throws here, since the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.ivOpponent = null;
        target.tvNameOpponent = null;

        view2131689753.setOnClickListener(null);
        view2131689753 = null;
        view2131689744.setOnClickListener(null);
        view2131689744 = null;

        this.target = null;
    }
}
