/*
 * Discovers plugins in the subdirectories of the plugin folder, registers them, and later starts
 * their R hook. init reads each directory's plugin.yaml, puts the jars from its lib folder on the
 * class path, creates the configured Plugin class and runs its load at once, then hands every file
 * in its toolbar folder to OpManager. The single shared instance keeps the loaded plugins so initR
 * can call each one's initR afterwards. initR finds no plugins unless init has run first.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.ui.OpManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

public class PluginManager {
        private static final Logger LOGGER = Logger.getLogger(PluginManager.class.getName());
        private static final PluginManager instance = new PluginManager();

        /**
         * Only grows: nothing removes entries, so a second init call adds a new instance for each
         * plugin.
         */
        private List<Plugin> plugins = new ArrayList<>();

        public static PluginManager getInstance() {
                return instance;
        }

        private PluginManager() {
        }

        public void init() {
                // listFiles returns null when the folder is missing or unreadable, and init then
                // loads nothing. Entry order is not defined, so plugin load order is not defined
                // either.
                File[] dirs = new File(Utility.getPathStr("plugin")).listFiles();
                if (dirs == null) {
                        return;
                }
                for (File dir: dirs) {
                        File pluginFile = new File(dir, "plugin.yaml");
                        // Directories without plugin.yaml, and plain files, are skipped.
                        if (!pluginFile.exists()) {
                                continue;
                        }
                        Map<Object, Object> config;
                        try {
                                config = YamlEx.map(new YamlEx().load(pluginFile));
                        } catch (IOException e) {
                                LOGGER.log(Level.SEVERE, "Failed to read plugin config file: " + pluginFile.getPath(), e);
                                continue;
                        }
                        // Jars are added before the plugin class is created so the class can be
                        // found in them. A jar that fails is logged and the rest still load.
                        File libDir = new File(dir, "lib");
                        if (libDir.exists()) {
                                File[] libs = libDir.listFiles();
                                if (libs != null) {
                                        for (File file: libs) {
                                                if (FilenameUtils.isExtension(file.getName(), "jar")) {
                                                        try {
                                                                Utility.addClassPath(file.toURI().toURL());
                                                        } catch (IOException e) {
                                                                LOGGER.log(Level.SEVERE, "Failed to load jar: " + file.getPath(), e);
                                                        }
                                                }
                                        }
                                }
                        }
                        // A missing or non-string plugin_class skips creating the plugin without a
                        // log entry, but the toolbar folder below is still read.
                        Object pluginClass = config.get("plugin_class");
                        if (pluginClass instanceof String) {
                                Object obj = Utility.createInstance((String) pluginClass);
                                if (obj instanceof Plugin) {
                                        Plugin plugin = (Plugin) obj;
                                        plugins.add(plugin);
                                        plugin.load();
                                } else {
                                        LOGGER.severe("Failed to load plugin class: " + pluginClass);
                                }
                        }
                        File toolbarDir = new File(dir, "toolbar");
                        if (toolbarDir.exists()) {
                                File[] files = toolbarDir.listFiles();
                                if (files != null) {
                                        for (File file: files) {
                                                OpManager.getInstance().loadToolbar(file, dir);
                                        }
                                }
                        }
                }
        }

        /**
         * Runs in registration order and covers only plugins whose class was created as a Plugin.
         */
        public void initR() {
                for (Plugin plugin: plugins) {
                        plugin.initR();
                }
        }

}
