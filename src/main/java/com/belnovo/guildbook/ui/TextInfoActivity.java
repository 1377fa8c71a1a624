/*
 * Shows a text asset, named by the "extraTextFile" intent extra, as formatted HTML under a toolbar
 * with a back arrow. The title comes from three known file names; any other name keeps the default
 * title.
 */
package com.belnovo.guildbook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.util.Utils;

public class TextInfoActivity extends AppCompatActivity {
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.text) TextView tvText;

    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_info);
        ButterKnife.bind(this);

        Intent i = getIntent();
        if (i != null) {
            // getStringExtra returns null when the extra is absent, leaving fileName null.
            fileName = i.getStringExtra("extraTextFile");
        }

        setSupportActionBar(mToolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setHomeAsUpIndicator(R.drawable.ic_back);

            if (fileName != null) {
                // Names must match exactly, e.g. "about.txt" gives the About title and "About.txt"
                // keeps the default.
                if (fileName.equals("about.txt")) {
                    bar.setTitle(R.string.about);
                } else if (fileName.equals("privacy.txt")){
                    bar.setTitle(R.string.privacy);
                } else if (fileName.equals("terms.txt")){
                    bar.setTitle(R.string.terms);
                }
            }
        }

        // The toolbar arrow acts like the system back button and closes this screen.
        mToolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                }
        );

        // The asset is rendered with Html.fromHtml, so tags in the file show as formatting rather
        // than as literal text.
        String textContent = Utils.readFileFromAssets(this, fileName);
        tvText.setText(Html.fromHtml(textContent));
    }

}
