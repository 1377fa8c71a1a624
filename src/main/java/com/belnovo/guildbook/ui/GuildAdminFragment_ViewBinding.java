/*
 * Binds GuildAdminFragment's views from an inflated layout and wires the edit button to
 * showEditGuildDetails, building on the bottom-bar binding for the views of the superclass. unbind
 * reverses this by clearing the fields and the click listener.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class GuildAdminFragment_ViewBinding<T extends GuildAdminFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  /**
   * The edit button is kept here so unbind can remove the click listener set in the constructor.
   */
  private View view2131689841;

  @UiThread
  public GuildAdminFragment_ViewBinding(final T target, View source) {
    super(target, source);

    // Each lookup is required: a missing view or a view of the wrong type fails at bind time, with
    // the description naming the field.
    target.guildLogo = Utils.findRequiredViewAsType(source, R.id.guild_logo, "field 'guildLogo'", ImageView.class);
    target.guildTitle = Utils.findRequiredViewAsType(source, R.id.guild_title, "field 'guildTitle'", TextView.class);
    target.guildDescription = Utils.findRequiredViewAsType(source, R.id.guild_description, "field 'guildDescription'", TextView.class);
    View view = Utils.findRequiredView(source, R.id.btn_edit_details, "field 'btnEditDetails' and method 'showEditGuildDetails'");
    target.btnEditDetails = view;
    view2131689841 = view;
    // The debouncing listener drops clicks that arrive right after a previous one, so a quick
    // double tap opens the editor once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showEditGuildDetails();
      }
    });
    target.membersContainer = Utils.findRequiredViewAsType(source, R.id.members_container, "field 'membersContainer'", LinearLayout.class);
    target.requestsContainer = Utils.findRequiredViewAsType(source, R.id.requests_container, "field 'requestsContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();

    // Nulling the fields drops the fragment's references to views of a layout that is going away.
    target.guildLogo = null;
    target.guildTitle = null;
    target.guildDescription = null;
    target.btnEditDetails = null;
    target.membersContainer = null;
    target.requestsContainer = null;

    view2131689841.setOnClickListener(null);
    view2131689841 = null;
  }
}
