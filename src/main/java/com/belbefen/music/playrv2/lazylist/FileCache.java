package com.belbefen.music.playrv2.lazylist;

import android.content.Context;

import java.io.File;

/**
 * Downloaded images in the app's cache folder, one file per url (named by the url's hash).
 */
public class FileCache {
    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "LazyList");
        // Where the folder already exists this does nothing.
        cacheDir.mkdirs();
    }

    public File getFile(String url) {
        // The same url always gives the same name; a negative hash gives a name starting with '-'.
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        // listFiles returns null when the folder is missing or cannot be read.
        if (files == null) {
            return;
        }
        for (File f : files) {
            // A file that cannot be deleted is left behind without an error.
            f.delete();
        }
    }
}
