/*
 * The first test starts MainActivity and polls the games grid until it holds eleven items of type
 * "game", then checks that Chess and Mancala are among them. The second test writes three asset
 * files into a zip and attaches a new GuildBookProvider to a context whose assets come from that
 * zip. It then polls the provider's games table until the last file's game appears and checks the
 * full list.
 */
package com.belnovo.guildbook.data;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.widget.GridView;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.model.DBGameOrGuild;
import com.belnovo.guildbook.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The games catalogue is seeded from the assets on the first start. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * The grid's adapter holds DBGameOrGuild items, and only those of type "game" are kept.
     */
    private static List<String> games(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            DBGameOrGuild item = (DBGameOrGuild) grid.getAdapter().getItem(i);
            if ("game".equals(item.getType())) {
                names.add(item.getName());
            }
        }
        return names;
    }

    @Test
    public void firstStartSeedsTheGamesOfTheAssets() throws Exception {
        MainActivity main = AppFixtures.startMain();
        final GridView grid = main.findViewById(R.id.main_screen_gv_games);
        // TestServer.waitFor runs the main looper and polls every 20 ms, failing after 20 s;
        // eleven is one game per asset file response0 to response10.
        TestServer.waitFor("the eleven games of response0..10.txt", () -> games(grid).size() == 11);
        List<String> names = games(grid);
        // After retainAll only Chess and Mancala entries remain, so a size of 2 means each appears
        // once.
        names.retainAll(Arrays.asList("Chess", "Mancala"));
        assertEquals(2, names.size());
    }

    /** The provider's own loading path, reading asset files of this test instead of the app's. */
    @Test
    public void malformedEntryOrFileIsSkipped() throws Exception {
        String box = "\"box\": {\"large\": \"l\", \"medium\": \"m\", \"small\": \"s\"}";
        String logo = "\"logo\": {\"large\": \"l\", \"medium\": \"m\", \"small\": \"s\"}";
        // File 0 holds Alpha and Beta complete and Broken without a logo; file 1 is cut off
        // mid-JSON; file 2 holds only Gamma.
        String[] files = {
                "{\"top\": [{\"game\": {\"name\": \"Alpha\", \"popularity\": 3, \"_id\": 1, " + box + ", " + logo + "}},"
                        + " {\"game\": {\"name\": \"Broken\", \"popularity\": 2, \"_id\": 2, " + box + "}},"
                        + " {\"game\": {\"name\": \"Beta\", \"popularity\": 1, \"_id\": 3, " + box + ", " + logo + "}}]}",
                "{\"top\": [{\"game\": {\"name\": \"Lost\"",
                "{\"top\": [{\"game\": {\"name\": \"Gamma\", \"popularity\": 1, \"_id\": 4, " + box + ", " + logo + "}}]}"};
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < files.length; i++) {
                // Naming the entries assets/responseN.txt exposes them to the AssetManager under
                // the same names the app's own assets use.
                out.putNextEntry(new ZipEntry("assets/response" + i + ".txt"));
                out.write(files[i].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getAbsolutePath());
        ProviderInfo info = new ProviderInfo();
        info.authority = GuildBook.AUTHORITY;
        final GuildBookProvider provider = new GuildBookProvider();
        // ContentProvider.attachInfo calls onCreate, so the provider starts loading with this
        // context, whose getAssets returns the zip's assets.
        provider.attachInfo(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, info);

        final List<String> names = new ArrayList<>();
        TestServer.waitFor("the last file's game", () -> {
            // The list is rebuilt on each poll, so after the wait it holds exactly the last read.
            names.clear();
            try (Cursor c = provider.query(GuildBook.GamesTwitch.CONTENT_URI,
                    GuildBook.GamesTwitch.DEFAULT_PROJECTION, null, null, "sid ASC")) {
                while (c.moveToNext()) {
                    names.add(c.getString(c.getColumnIndex("name")));
                }
            }
            return names.contains("Gamma");
        });
        // Broken is dropped while Alpha and Beta from the same file stay, and the truncated file
        // is skipped while Gamma in the next file still loads. The order follows the "sid ASC"
        // sort.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names);
    }
}
