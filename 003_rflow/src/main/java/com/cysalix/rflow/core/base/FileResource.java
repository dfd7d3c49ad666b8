/*
 * Static helpers for bundled resources: icons are loaded once and cached by path, or by path and
 * size, and help, license and function files are swapped for variants named after the default
 * locale's language when those exist. The function file and tutorial folder are worked out on
 * first use and then cached, so a later Locale.setDefault does not change them.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.common.util.Utility;

import java.awt.Image;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.commons.io.FilenameUtils;

public class FileResource {
    @Deprecated
    private static File functionFile = null;

    @Deprecated
    public static final File USER_FUNCTION_FILE = UserFolder.getUserDirFile("function.xml");

    // sample folder. ex. help/tutorial/en, help/tutorial/default
    private static File sampleFolder = null;

    // icon files
    public static final String DESKTOP_16 = "img/desktop_16.png";
    public static final String DOC_16 = "img/doc_16.png";
    public static final String SPLASH = "img/splash.png";

    public static final String ACTION_STOP = "img/action/stop.png";

    public static final String FLAG_IMAGE = "img/node/flag.png";
    public static final String BOX = "img/node/box.png";

    // image src
    public static final String ERROR = "img/error_16.png";
    public static final String WARNING = "img/warning_16.png";

    /**
     * Unsynchronized cache whose keys are either a plain path or path plus ":size:" plus a number.
     */
    private static Map<String, ImageIcon> map = new HashMap<String, ImageIcon>(
            10);

    public static ImageIcon getIcon(String src) {
        ImageIcon icon = map.get(src);
        if (icon == null) {
            icon = new ImageIcon(Utility.getPathStr(src));
            map.put(src, icon);
        }
        return icon;
    }

    /**
     * The key for img/error_16.png at 32 is "img/error_16.png:size:32". The unscaled icon is
     * cached as well, and the scaled copy is forced to a square of size by size, whatever the
     * original aspect ratio.
     */
    public static ImageIcon getIcon(String src, int size) {
        final String s = src + ":size:" + size;
        ImageIcon icon = map.get(s);
        if (icon == null) {
            icon = getIcon(src);

            ImageIcon is = new ImageIcon(icon.getImage().getScaledInstance(size,
                    size, Image.SCALE_SMOOTH));
            map.put(s, is);

            return is;
        }
        return icon;
    }


    public static Path getLicense() {
        return getLocaleFile(Utility.getPath("license.txt"));
    }

    public static Path getStarterGuide() {
        return getLocaleFile(Utility.getPath("help/doc/readme.html"));
    }

    public static Path getReleaseNotes() {
        return getLocaleFile(Utility.getPath("help/doc/releasenote.html"));
    }

    /**
     * For help/doc/readme.html under language "ja", looks for help/doc/readme_ja.html and falls
     * back to the original path when that file does not exist.
     */
    private static Path getLocaleFile(Path file) {
        String fileName = file.getFileName().toString();

        String baseName = FilenameUtils.removeExtension(fileName);
        String extension = FilenameUtils.getExtension(fileName);

        String lang = Locale.getDefault().getLanguage();
        Path localFile = file.getParent()
                .resolve(baseName + '_' + lang + '.' + extension);

        if (Files.exists(localFile)) {
            return localFile;
        }
        return file;
    }

    public static File getFunctionFile() {
        if (functionFile == null) {
            functionFile = getLocaleFile(Utility.getPath("function.xml")).toFile();
        }
        return functionFile;
    }

    /**
     * Uses a help/tutorial subfolder named exactly as the language code, and "default" when none
     * matches or the folder cannot be listed.
     */
    public static File getSampleFolder() {
        if (sampleFolder == null) {
            File sampleParent = new File(Utility.getPathStr("help/tutorial"));
            String lang = "default";
            File[] sampleLangs = sampleParent.listFiles();
            if (sampleLangs != null) {
                String current = Locale.getDefault().getLanguage();
                for (File f : sampleLangs) {
                    if (f.isDirectory() && f.getName().equals(current)) {
                        lang = f.getName();
                        break;
                    }
                }
            }
            sampleFolder = new File(Utility.getPathStr("help/tutorial/" + lang));
        }
        return sampleFolder;
    }
}
