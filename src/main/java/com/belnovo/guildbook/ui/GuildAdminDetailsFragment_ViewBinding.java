/*
 * Connects the layout's views to the fragment's fields and sends the edit button's clicks to
 * onFabEditClick, adding to the bindings the parent class makes. The constructor finds each view
 * by id, and unbind clears the same fields and the click listener so the fragment no longer holds
 * them.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

/**
 * View binding for guild admin details page
 */

public class GuildAdminDetailsFragment_ViewBinding<T extends GuildAdminDetailsFragment>
        extends BottomBarDetailsFragment_ViewBinding<T> {

    /**
     * Kept so unbind can detach the listener from the same view.
     */
    private View fabEditView;

    @UiThread
    public GuildAdminDetailsFragment_ViewBinding(final T target, View source) {
        // The parent binds its own views before this class binds the guild form.
        super(target, source);

        target.ivLogo = Utils.findRequiredViewAsType(source, R.id.img_guild_logo, "field 'ivLogo'", ImageView.class);
        target.wrapperName = Utils.findRequiredViewAsType(source, R.id.guild_wrapper_name, "field 'wrapperName'", TextInputLayout.class);
        target.etName = Utils.findRequiredViewAsType(source, R.id.guild_et_name, "field 'etName'", TextInputEditText.class);
        target.wrapperDesc = Utils.findRequiredViewAsType(source, R.id.guild_wrapper_description, "field 'wrapperDesc'", TextInputLayout.class);
        target.etDesc = Utils.findRequiredViewAsType(source, R.id.guild_et_description, "field 'etDesc'", TextInputEditText.class);
        target.spinnerAccess = Utils.findRequiredViewAsType(source, R.id.spinner_guild_access, "field 'spinnerAccess'", Spinner.class);

        View view;
        view = Utils.findRequiredView(source, R.id.fab_edit, "method 'onFabEditClick'");
        fabEditView = view;
        // The debouncing listener ignores rapid repeated clicks, so one tap opens the photo choice
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFabEditClick();
            }
        });
    }

    @Override
    public void unbind() {
        // A local copy is taken before super.unbind() so the fields below can still be cleared
        // through it.
        T target = this.target;

        super.unbind();

        target.ivLogo = null;
        target.wrapperName = null;
        target.etName = null;
        target.wrapperDesc = null;
        target.etDesc = null;
        target.spinnerAccess = null;

        // Removing the listener drops its reference to the fragment held by the view.
        fabEditView.setOnClickListener(null);
        fabEditView = null;
    }
}
