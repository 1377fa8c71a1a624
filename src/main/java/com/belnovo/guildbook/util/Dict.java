/*
 * Holds shared constants: field and bundle keys, Parse column names, numeric limits, and
 * intent-extra keys. None of them is computed.
 */
package com.belnovo.guildbook.util;

public class Dict {
    /**
     * Keys for sign-up and profile fields. Several hold the same text as the COL_ constants below,
     * for example FIRST_NAME and COL_FIRST_NAME are both "firstName".
     */
    public static final String CONFIRM_PWD = "confirmPassword";
    public static final String PWD = "password";
    public static final String EMAIL = "email";
    public static final String FULL_NAME = "fullName";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String AGE = "age";
    public static final String GENDER = "gender";
    public static final String PROFILE_IMAGE_PATH = "profileImagePath";

    /**
     * Fixed numeric values read by other classes. This class does not enforce them.
     */
    public static final int STARTING_AGE = 18;

    public static final int MAX_LENGTH_FIRST_NAME = 20;
    public static final int MAX_LENGTH_LAST_NAME = 40;

    public static final int MAX_LENGTH_POST_TEXT = 300;

    public static final int MAX_LENGTH_BUILD_NAME = 40;
    public static final int MAX_LENGTH_BUILD_ATTRIBUTE = 40;

    /**
     * Column names on Parse objects. ChatMessagesAdapter matches COL_QBID against message sender
     * ids and reads avatar files from COL_AVATAR.
     */
    public static final String COL_QBID = "qbid";
    public static final String COL_FIRST_NAME = "firstName";
    public static final String COL_LAST_NAME = "lastName";
    public static final String COL_AGE = "age";
    public static final String COL_GENDER = "gender";
    public static final String COL_LOCATION = "location";
    public static final String COL_IS_PUBLIC = "isPublic";
    public static final String COL_TIMEZONE = "timezone";
    public static final String COL_EMAIL = "email";
    public static final String COL_BLOCKED_USERS = "blockedUsers";
    public static final String COL_BLOCKED_POSTS = "blockedPosts";
    public static final String COL_AVATAR = "avatar";

    /**
     * 20 * 1024 * 1024 = 20,971,520. The product fits in an int before it is widened to long.
     */
    public static final long MAX_UPLOAD_SIZE = 20 * 1024 * 1024; // 20 MB

    /**
     * Keys for Intent and Bundle extras. EXTRA_POSITION and EXTRA_POST hold short plain values
     * ("position", "post") rather than the extra-prefixed style of the others.
     */
    public static final String EXTRA_ID = "extraId";
    public static final String EXTRA_TEXT_FILE = "extraTextFile";
    public static final String EXTRA_TAB_ID = "extraTabId";
    public static final String EXTRA_FRAGMENT = "fragmentName";
    public static final String EXTRA_DIALOG = "extraDialog";
    public static final String EXTRA_URL = "extraUrl";
    public static final String EXTRA_POSITION = "position";

    /**
     * Two separate object-id keys, so one intent can carry two ids together.
     */
    public static final String EXTRA_OBJECT_ID = "objectId";
    public static final String EXTRA_OBJECT_ID2 = "objectId2";
    public static final String EXTRA_GAME = "extraGame";
    public static final String EXTRA_GUILD = "extraGuild";
    public static final String EXTRA_USER = "extraUser";
    public static final String EXTRA_ATTACH = "extraAttach";
    public static final String EXTRA_POST = "post";
}
