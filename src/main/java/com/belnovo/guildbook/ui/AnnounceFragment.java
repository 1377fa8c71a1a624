/*
 * Lets the current user write a broadcast for one guild and hands the text to QBService instead of
 * sending it here. onCreate reads the guild from the "extraGuild" argument and turns on the
 * options menu. onCreateView binds the views, sets the action bar title and cancel icon, and fills
 * in the author's name and avatar from the current Parse user. The send menu item calls
 * onAnnounceClick, which checks the text, starts the service with the "action_announce" action,
 * hides the keyboard and closes the screen.
 */
package com.belnovo.guildbook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.QBService;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

public class AnnounceFragment extends BottomBarDetailsFragment {

    private static final String TAG = AnnounceFragment.class.getSimpleName();

    @BindView(R.id.et_announce)
    EditText etAnnounce;
    @BindView(R.id.author_avatar)
    ImageView ivAvatar;
    @BindView(R.id.author_name)
    TextView tvName;

    /**
     * Stays null when the arguments lack "extraGuild"; onAnnounceClick then only logs an error and
     * sends nothing.
     */
    private DBGuild mSelectedGuild;

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_main;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get data from fragment arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("extraGuild")) {
                mSelectedGuild = arguments.getParcelable("extraGuild");
            }
        }

        // Without this, onCreateOptionsMenu is never called and the send action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_announce, container, false);
        // Must run before any use of etAnnounce, ivAvatar or tvName, because this call assigns
        // them through AnnounceFragment_ViewBinding.
        ButterKnife.bind(this, rootView);

        setupBottomBar();
        // The null checks skip the title and icon setup when the fragment is detached or the
        // activity has no support action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setTitle(R.string.make_broadcast);
                ab.setHomeAsUpIndicator(R.drawable.ic_cancel);
            }
        }

        // With no logged-in Parse user, the name and avatar keep whatever the layout shows.
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            tvName.setText(FormatUtils.getFullName(currentUser));
            ParseFile file = currentUser.getParseFile("avatar");
            if (file != null) {
                // The avatar URL comes from the user's "avatar" file; the image is resized to
                // 150x150, center-cropped, and shows shadow_bg until it loads.
                Picasso.with(getActivity())
                        .load(file.getUrl())
                        .resize(150, 150).centerCrop()
                        .placeholder(R.drawable.shadow_bg)
                        .into(ivAvatar);
            }
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.create_broadcast, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the send item is handled here; every other item, such as home, goes to the parent's
        // handling.
        if (item.getItemId() == R.id.action_send_broadcast) {
            onAnnounceClick();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void onAnnounceClick() {
        String post = etAnnounce.getText().toString();
        // Whitespace-only input is rejected: "   " trims to "" and shows a toast. Otherwise the
        // untrimmed text is what gets sent.
        if (post.trim().equals("")) {
            Utils.showShortToast(getActivity(), "Message cannot be empty");
        } else {
            if (mSelectedGuild != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("extraGuild", mSelectedGuild);
                bundle.putString("post", post);

                // The guild and post travel as intent extras, so QBService must read the same
                // "extraGuild" and "post" keys for the "action_announce" action.
                Intent tntent = new Intent(getActivity(), QBService.class);
                tntent.putExtras(bundle);
                tntent.setAction("action_announce");
                getActivity().startService(tntent);

                // The keyboard is hidden before leaving, while etAnnounce is still attached.
                Utils.hideSoftKeyboard(getActivity(), etAnnounce);

                // The screen closes right after the service is started, without waiting for any
                // result from it.
                getActivity().onBackPressed();
            } else {
                // With no guild, nothing is sent, no toast appears and the screen stays open with
                // the text intact.
                Log.e(TAG, "No guild is set");
            }
        }
    }
}
