/*
 * Keeps the settings of one photo layout (grid cell count, guide shape, and the names of the
 * app-private files written for the cells and the guide) and persists it between runs as a Gson
 * JSON string under one key in a private SharedPreferences file. `save` stores the object, `load`
 * rebuilds it, and `remove` deletes the files a stored record points to and then drops the record,
 * while `cleanup` deletes the files of an in-memory instance without touching preferences.
 */
package com.dalvirio.surya.android.heartphotomaker.model;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

import com.google.gson.Gson;

public class ImageInfo2 implements Serializable {
    public enum GuideType {Heart, Star, Peace, SelfMade, HandWrite}

    public ImageInfo2() {

    }

    public ImageInfo2(String[] filenames, int cell, GuideType guide, String guideFilename) {
        mFilenames = filenames;
        mGuideType = guide;
        mCell = cell;
        mGuideFilename = guideFilename;
    }

    /**
     * Uses the application context so the same preferences file is reached from any caller's
     * context.
     */
    private static SharedPreferences getPreference(Context context) {
        return context.getApplicationContext().getSharedPreferences("image_info_2", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing has been saved or after `remove` has cleared the key.
     */
    public static ImageInfo2 load(Context context) {
        String json = getPreference(context).getString("last_data", null);
        if (json == null) {
            return null;
        }

        return new Gson().fromJson(json, ImageInfo2.class);
    }

    /**
     * Synchronized on the class together with `save`, so a save and a remove do not interleave;
     * `load` itself is not synchronized.
     */
    public static synchronized void remove(Context context) {
        ImageInfo2 info = load(context);
        if (info == null) {
            return;
        }
        // イメージ分消す
        final int total = info.getCell() * info.getCell();
        // Expects at least cell×cell filenames: with cell 3 it deletes indices 0 to 8. A failed
        // delete is only logged and the loop goes on.
        for (int i = 0; i < total; ++i) {
            File cache = context.getFileStreamPath(info.getFilename(i));
            if (!cache.delete()) {
                Logger.INSTANCE.warn("");
            }
        }
        if (info.getGuideFilename() != null) {
            File cache = context.getFileStreamPath(info.getGuideFilename());
            if (!cache.delete()) {
                Logger.INSTANCE.warn("");
            }
        }

        // A null value makes the editor remove the key, so a later `load` returns null.
        getPreference(context).edit().putString("last_data", null).apply();
    }

    public static synchronized void save(Context context, ImageInfo2 info) {
        String json = new Gson().toJson(info, ImageInfo2.class);
        getPreference(context).edit().putString("last_data", json).apply();
    }

    /**
     * Walks every stored filename rather than cell×cell entries, and leaves the saved preference
     * in place.
     */
    public void cleanup(Context context) {
        // 書き込まれたファイルを削除
        for (String filename : mFilenames) {
            File cache = context.getFileStreamPath(filename);
            if (!cache.delete()) {
                Logger.INSTANCE.warn("");
            }
            Logger.INSTANCE.debug("file delete -> " + filename);
        }
        if (mGuideFilename != null) {
            File cache = context.getFileStreamPath(mGuideFilename);
            if (!cache.delete()) {
                Logger.INSTANCE.warn("");
            }
            Logger.INSTANCE.debug("file delete -> " + mGuideFilename);
        }
    }

    public int getCell() {
        return mCell;
    }

    public String getFilename(int pos) {
        return mFilenames[pos];
    }

    public String getGuideFilename() {
        return mGuideFilename;
    }

    public GuideType getGuideType() {
        return mGuideType;
    }

    @Override
    public String toString() {
        return "mFilenames:" + Arrays.toString(mFilenames) + " mCell:" + mCell
            + " mGuideType:" + mGuideType + " mGuideFilename:" + mGuideFilename;
    }

    /**
     * Gson uses these field names as JSON keys, so renaming one stops previously saved records
     * from restoring that value.
     */
    private String[] mFilenames;
    private String mGuideFilename;
    private int mCell;
    private GuideType mGuideType;
}
