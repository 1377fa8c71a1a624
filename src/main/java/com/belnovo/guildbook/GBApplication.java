package com.belnovo.guildbook;

import android.app.Application;

import com.belnovo.guildbook.model.ParseBuild;
import com.belnovo.guildbook.model.ParseComment;
import com.belnovo.guildbook.model.ParseEvent;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.model.ParseLike;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.model.ParseRelations;
import com.belnovo.guildbook.model.ParseReportedUser;
import com.belnovo.guildbook.model.ParseShare;
import com.belnovo.guildbook.model.ParseTag;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.squareup.otto.Bus;

/**
 * The one place where the app's libraries are set up, and the owner of the process-wide event bus.
 */
public class GBApplication extends Application {

    /**
     * Facebook's request codes start here; LoginFragment forwards only this code to Parse.
     */
    private static final int FACEBOOK_REQUEST_CODE = 333;

    private static final Bus sMainBus = new Bus();

    private static String sParseServer;

    public static Bus getMainBus() {
        return sMainBus;
    }

    /**
     * The Parse server's address, from the setting parse_server_url.
     */
    public static String getParseServer() {
        return sParseServer;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Subclasses must be registered before Parse is initialised.
        ParseObject.registerSubclass(ParseBuild.class);
        ParseObject.registerSubclass(ParseComment.class);
        ParseObject.registerSubclass(ParseEvent.class);
        ParseObject.registerSubclass(ParseGuild.class);
        ParseObject.registerSubclass(ParseLike.class);
        ParseObject.registerSubclass(ParsePost.class);
        ParseObject.registerSubclass(ParseRelations.class);
        ParseObject.registerSubclass(ParseReportedUser.class);
        ParseObject.registerSubclass(ParseShare.class);
        ParseObject.registerSubclass(ParseTag.class);
        // The server address is the setting parse_server_url, not ParseClient.PARSE_SERVER.
        sParseServer = getString(R.string.parse_server_url);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(ParseClient.APP_ID)
                .clientKey(ParseClient.APP_CLIENT_KEY)
                .server(sParseServer)
                .build());
        ParseFacebookUtils.initialize(this, FACEBOOK_REQUEST_CODE);

        // QuickBlox needs nothing here: QBClient.initChat configures chat when QBService (started
        // by MainActivity) logs in; the stand-in in stubs/ reads no QBClient keys.
    }
}
