/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * asset helpers: reading an asset and copying one into a folder.
 */
package at.bravalia.anyline.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class AssetUtil {

    public static String readFile(Context context, String assetPath) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Copies the asset into the folder; an existing copy is kept unless overwrite is set. */
    public static void copyAssetFile(Context context, String assetPath, File folder, boolean overwrite) throws IOException {
        File target = new File(folder, new File(assetPath).getName());
        if (target.exists() && !overwrite) {
            return;
        }
        folder.mkdirs();
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
        }
    }

    /** Copies the asset when the version tag differs from the one of the last copy. */
    public static void copyAssetFile(Context context, String assetPath, File folder, String versionTag) throws IOException {
        File tagFile = new File(folder, new File(assetPath).getName() + ".version");
        boolean current = tagFile.exists() && versionTag.equals(new String(java.nio.file.Files.readAllBytes(tagFile.toPath()), StandardCharsets.UTF_8));
        copyAssetFile(context, assetPath, folder, !current);
        java.nio.file.Files.write(tagFile.toPath(), versionTag.getBytes(StandardCharsets.UTF_8));
    }
}
