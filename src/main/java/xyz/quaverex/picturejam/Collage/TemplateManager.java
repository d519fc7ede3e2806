package xyz.quaverex.picturejam.Collage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Manages the downloaded template packs in filesDir/collage-models/<pack>, each with a file telling
 * its version.
 */
public class TemplateManager {

    private static final String VERSION_FILE = "version";

    private final File packsDir;
    /** The version each pack was last checked against, which its download then has */
    private final Map<String, Integer> requestedVersions = new HashMap<>();

    public TemplateManager(Context context) {
        packsDir = new File(context.getFilesDir(), "collage-models");
    }

    /**
     * Tells whether the pack is installed at the given version or a newer one.
     */
    public boolean isPackUpToDate(String pack, int version) {
        requestedVersions.put(pack, version);
        File file = new File(new File(packsDir, pack), VERSION_FILE);
        if (!file.exists())
            return false;
        try {
            Scanner scanner = new Scanner(file);
            int installed = scanner.nextInt();
            scanner.close();
            return installed >= version;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unzips a downloaded pack into its folder and records the version the pack was checked
     * against.
     * @param replace   removes the pack's old files first
     */
    public void parseZip(String zip, String pack, boolean replace) throws IOException {
        File folder = new File(packsDir, pack);
        if (replace)
            invalidatePack(pack);
        folder.mkdirs();
        ZipInputStream stream = new ZipInputStream(new FileInputStream(zip));
        byte[] buffer = new byte[10240];
        ZipEntry entry;
        while ((entry = stream.getNextEntry()) != null) {
            if (entry.isDirectory())
                continue;
            // the pack's files lie flat in its folder
            OutputStream out = new FileOutputStream(new File(folder, new File(entry.getName()).getName()));
            int length;
            while ((length = stream.read(buffer)) > 0)
                out.write(buffer, 0, length);
            out.close();
        }
        stream.close();

        Integer version = requestedVersions.get(pack);
        OutputStream out = new FileOutputStream(new File(folder, VERSION_FILE));
        out.write(Integer.toString(version == null ? 1 : version).getBytes());
        out.close();
    }

    /**
     * Deletes the pack, so that it is downloaded again when next chosen.
     */
    public void invalidatePack(String pack) {
        delete(new File(packsDir, pack));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    /**
     * Names a collage's template for analytics: "pack/model", or null without a collage.
     */
    public String getReadableTemplateSignature(Collage collage) {
        return collage == null ? null : collage.getPack() + "/" + collage.getModel();
    }
}
