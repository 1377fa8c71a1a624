package com.belnovo.guildbook;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts a post's comments like NavDetailsActivity, and returns the post's list "position" so the
 * opening screen can refresh that row.
 */
public class PostDetailsActivity extends NavDetailsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("position", getIntent().getIntExtra("position", -1)));
    }
}
