/*
 * Declares the two photo-source callbacks, takePhoto and pickPhoto.
 */
package com.belnovo.guildbook.util;

public interface ChoosePhotoCallback {

    void takePhoto();

    void pickPhoto();
}
