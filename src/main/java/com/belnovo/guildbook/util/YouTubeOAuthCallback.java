/*
 * Contract for authorizing a YouTube account, checking and clearing that state, and uploading a
 * video file with a listener.
 */
package com.belnovo.guildbook.util;

import com.belnovo.guildbook.ui.CreateBuildFragmentNew;

import java.io.File;

public interface YouTubeOAuthCallback {
    public void authorize();
    public boolean isAuthorized();
    public void signOut();
    public void uploadVideo(File video, final CreateBuildFragmentNew.OnVideoUploadListener listener);
}
