package xyz.quaverex.picturejam;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;

/**
 * Holds the engine and the current collage for the whole process, so they survive activity
 * recreation, and keeps the project file (filesDir/project.xml).
 */
public class Static {

    private static final String PROJECT_FILE = "project.xml";

    private static Beatmup.Context context;
    private static Collage collage;

    /**
     * Creates the engine once per process.
     */
    public static void initialize(Context appContext) {
        if (context == null)
            context = new Beatmup.Context();
    }

    public static Beatmup.Context getContext() {
        return context;
    }

    public static boolean hasCollage() {
        return collage != null;
    }

    public static Collage getCollage() {
        return collage;
    }

    public static void setCollage(Collage newCollage) {
        collage = newCollage;
    }

    public static Photoslot selectedPhotoslot() {
        return collage == null ? null : collage.getSelectedPhotoslot();
    }

    public static boolean storedCollageExists(File filesDir) {
        return new File(filesDir, PROJECT_FILE).exists();
    }

    /**
     * Writes the current collage's project file. Without a collage (e.g. in the fresh process of the
     * crash report dialog) the saved project is left alone.
     */
    public static void saveCollageXml(File filesDir) {
        if (collage == null)
            return;
        try {
            FileOutputStream stream = new FileOutputStream(new File(filesDir, PROJECT_FILE));
            stream.write(collage.getStateXml().getBytes("UTF-8"));
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the saved project document, or null when there is none.
     */
    public static String restoreCollageXml(File filesDir) {
        File file = new File(filesDir, PROJECT_FILE);
        if (!file.exists())
            return null;
        try {
            FileInputStream stream = new FileInputStream(file);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = stream.read(buffer)) > 0)
                content.write(buffer, 0, length);
            stream.close();
            return content.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
