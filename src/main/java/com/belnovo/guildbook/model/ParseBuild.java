/*
 * Wraps a Parse object for a build: a game name, text content, a user, a single video file, and a
 * list of video ids. The video ids are stored in the "videos" column as one JSON string shaped as
 * {"videos":[{"video_id":"..."}]}. getVideos parses that string into a list. addVideo and
 * addVideos append to the stored list, or create it if the column is unset, while putVideos and
 * clearVideos replace it outright. Changes are only staged on the object with put and are not
 * saved here.
 */
package com.belnovo.guildbook.model;

import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("Build")
public class ParseBuild extends ParseObject {
    public static final String COL_GAME = "game";
    public static final String COL_CONTENT = "content";
    public static final String COL_USER = "user";
    public static final String COL_VIDEO = "video";
    public static final String COL_VIDEOS = "videos";

    public String getGame() {
        return getString(COL_GAME);
    }

    public String getContent() {
        return getString(COL_CONTENT);
    }

    public ParseUser getUser() {
        return getParseUser(COL_USER);
    }

    public void setGame(String game) {
        put(COL_GAME, game);
    }

    public void setContent(String content) {
        put(COL_CONTENT, content);
    }

    public void setUser(ParseUser user) {
        put(COL_USER, user);
    }

    public ParseFile getVideo() {
        return getParseFile(COL_VIDEO);
    }

    public void setVideo(ParseFile video) {
        put(COL_VIDEO, video);
    }

    /**
     * Returns null when the column is unset or the string is not a JSON object. If the "videos"
     * array is missing, it returns an empty list, because the list is created before the array is
     * read. If an item fails to parse partway through, the ids read so far are returned. For
     * example, {"videos":[{"video_id":"a"},{"video_id":"b"}]} yields [a, b].
     */
    public ArrayList<String> getVideos() {
        ArrayList<String> result = null;
        String jsonVideos = getString(COL_VIDEOS);

        if (jsonVideos != null) {
            try {
                JSONObject root = new JSONObject(jsonVideos);
                result = new ArrayList<String>();

                JSONArray arr = root.getJSONArray("videos");
                for (int i = 0; i < arr.length(); i++) {
                    String videoId = arr.getJSONObject(i).getString("video_id");
                    result.add(videoId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void addVideo(String videoId) {
        String jsonVideos = getString(COL_VIDEOS);

        // With no stored value, the document is built by string concatenation around the single
        // id. For example, id a gives { "videos" : [ { "video_id" : "a" } ] }.
        if (jsonVideos == null) {
            jsonVideos = "{ \"videos\" : [ { \"video_id\" : \"" + videoId + "\" } ] }";
            Log.d("ParseBuild", "Json videos:\r\n" + jsonVideos);
        } else {
            // With an existing value, the string is parsed, one item is appended, and the result
            // is re-serialized. If parsing throws, jsonVideos keeps the old string, so the column
            // is written back unchanged.
            try {
                JSONObject root = new JSONObject(jsonVideos);
                JSONArray arr = root.getJSONArray("videos");

                JSONObject newItem = new JSONObject("{ \"video_id\" : \"" + videoId + "\" }");
                arr.put(newItem);

                Log.d("ParseBuild", "Json videos:\r\n" + root.toString());

                jsonVideos = root.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        put(COL_VIDEOS, jsonVideos);
    }

    public void addVideos(ArrayList<String> videoIds) {
        String jsonVideos = getString(COL_VIDEOS);

        // The counter i puts a comma only before the second and later items. For ids [a, b] this
        // gives "{ "video_id" : "a" }, { "video_id" : "b" }". An empty list gives an empty array.
        if (jsonVideos == null) {
            String jsonIds = "";
            int i = 0;
            for (String id : videoIds) {
                if (i == 0) {
                    jsonIds += "{ \"video_id\" : \"" + id + "\" }";
                } else {
                    jsonIds += ", { \"video_id\" : \"" + id + "\" }";
                }

                i++;
            }

            jsonVideos = "{ \"videos\" : [ " + jsonIds + " ] }";
            Log.d("ParseBuild", "Json videos:\r\n" + jsonVideos);
        } else {
            try {
                JSONObject root = new JSONObject(jsonVideos);
                JSONArray arr = root.getJSONArray("videos");

                // Each id is appended after the existing items in list order. If any parse throws,
                // none of the new ids are stored and the old string is kept.
                for (String id : videoIds) {
                    JSONObject newItem = new JSONObject("{ \"video_id\" : \"" + id + "\" }");
                    arr.put(newItem);
                }

                Log.d("ParseBuild", "Json videos:\r\n" + root.toString());

                jsonVideos = root.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        put(COL_VIDEOS, jsonVideos);
    }

    /**
     * Replaces whatever was stored with a fresh document built from videoIds alone, using the same
     * comma-joining as addVideos. An empty list stores an empty "videos" array.
     */
    public void putVideos(ArrayList<String> videoIds) {
        String jsonIds = "";

        int i = 0;
        for (String id : videoIds) {
            if (i == 0) {
                jsonIds += "{ \"video_id\" : \"" + id + "\" }";
            } else {
                jsonIds += ", { \"video_id\" : \"" + id + "\" }";
            }

            i++;
        }
        String jsonVideos = "{ \"videos\" : [ " + jsonIds + " ] }";

        Log.d("ParseBuild", "Json videos:\r\n" + jsonVideos);

        put(COL_VIDEOS, jsonVideos);
    }

    /**
     * Stores an empty "videos" array instead of removing the column. getVideos then returns an
     * empty list, and later adds append to it.
     */
    public void clearVideos()
    {
        putVideos(new ArrayList<String>());
    }
}
