/*
 * Resolves a file name inside the app's internal "skins" folder, making the folder on each call.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.download;

import com.welvirel.tl.audioplayer.edgemusic.Common;

import java.io.File;

/**
 * Where downloaded skin backgrounds are kept: the app's own "skins" folder.
 */
public class StorageFiles {

    /** The file of that name in the skins folder, which is made when missing. */
    public static File getFile(String name) {
        File folder = new File(Common.getAppContext().getFilesDir(), "skins");
        // The result is ignored; it is also false when the folder already exists, and the returned
        // path is the same either way.
        folder.mkdirs();
        return new File(folder, name);
    }
}
