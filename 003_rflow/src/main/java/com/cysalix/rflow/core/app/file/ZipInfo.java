/*
 * Keeps one per-archive setting, the character set used to decode entry names, and persists it per
 * project in zip.yaml under the project's conf directory. When a project starts, load reads stored
 * settings into PROJECT_ZIPINFOS as prototypes keyed by absolute file, and get later moves a
 * prototype's encoding into a live instance in ZIPINFOS. When the project ends, save writes the
 * changed live instances plus the prototypes never requested, then both maps are cleared.
 * createZipFile opens the archive with the stored encoding.
 */
package com.cysalix.rflow.core.app.file;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.resource.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.zip.ZipFile;

@SuppressWarnings("unchecked")
public class ZipInfo extends ValueMap {

    private static final Logger LOGGER = Logger.getLogger(ZipInfo.class.getName());

    /**
     * <system_default> is a marker that createZipFile resolves to the JVM default charset; it is
     * not itself a charset name.
     */
    public static final ChoiceKey ENCODING = ChoiceKey.builder("encoding", Messages.getString("File.Zip.filename_encoding")) //$NON-NLS-1$
            .setDefaultValue("<system_default>") //$NON-NLS-1$
            .setChoices(TextFile.ENCODING_CHOICES)
            .setIcon("16/script_binary.png") //$NON-NLS-1$
            .setLabelPosition("empty") //$NON-NLS-1$
            .build();

    /**
     * Set only for instances built by get; instances built by load have no file and serve only as
     * holders of stored values.
     */
    private File file;
    private boolean dirty;

    /**
     * Live instances keyed by absolute path; each archive has one shared instance, so a change
     * made through any caller is seen by all.
     */
    private static final Map<File, ZipInfo> ZIPINFOS = new HashMap<File, ZipInfo>();
    /**
     * Settings read from zip.yaml that no caller has asked for yet; get removes an entry when it
     * promotes it.
     */
    private static final Map<File, ZipInfo> PROJECT_ZIPINFOS = new HashMap<File, ZipInfo>();

    static {
        Rflow.getInstance().addRflowEventHandler(new RflowEventHandler() {

            @Override
            public void rflowWillShutdown() {
            }

            @Override
            public void rflowProjectWillEnd() {

                // Saving must come before the clears, because save reads both maps.
                save();

                ZIPINFOS.clear();
                PROJECT_ZIPINFOS.clear();
            }

            @Override
            public void rflowProjectDidStart() {
                load();
            }
        });
    }

    private ZipInfo(File file) {
        init();
        this.file = file;
    }

    private ZipInfo() {
        init();
    }

    private void init() {
        registerKeys(ENCODING);
    }

    @Override
    protected void processValueChanged(ValueChangeEvent valueChangeEvent) {
        super.processValueChanged(valueChangeEvent);
        // Every value change marks the instance so that save writes it.
        dirty = true;
    }

    public static ZipInfo get(File path) {
        if (path == null)
            return null;

        File abs = WorkingDirectory.toAbsolutePath(path);

        ZipInfo zipinfo = ZIPINFOS.get(abs);
        if (zipinfo == null) {
            zipinfo = new ZipInfo(abs);

            // A prototype is used at most once: its encoding is copied into the new live instance
            // and it is removed, so save no longer writes it from PROJECT_ZIPINFOS.
            ZipInfo proto = PROJECT_ZIPINFOS.remove(abs);
            if (proto != null) {
                zipinfo.putValue(ENCODING, proto.getValue(ENCODING));
            }
            ZIPINFOS.put(abs, zipinfo);
        }
        return zipinfo;
    }

    private static java.nio.file.Path getConfigFile() {
        return Rflow.project().getConfDir().toPath().resolve("zip.yaml"); //$NON-NLS-1$
    }

    protected static void save() {
        // Nothing is written for a project still flagged as new.
        if (Rflow.project().isNewProject())
            return;

        try {
            java.nio.file.Path path = getConfigFile();
            Files.createDirectories(path.getParent());

            LinkedHashMap<String, Object> yamlMap = new LinkedHashMap<>();
            YamlEx yamlex = new YamlEx();

            Consumer<Map.Entry<File, ZipInfo>> forEach = (e) -> {
                yamlMap.put(Rflow.project().toProjectAbstractPath(e.getKey()), e.getValue().toYamlValue(yamlex));
            };

            // Unchanged live instances are skipped, while all remaining prototypes are written, so
            // stored settings not requested in this project session are kept.
            ZIPINFOS.entrySet().stream().filter(e -> e.getValue().isDirty()).forEach(forEach);
            PROJECT_ZIPINFOS.entrySet().stream().forEach(forEach);

            FileUtility.safeSave(path, path.getParent(), t -> yamlex.dump(t.toFile(), yamlMap));

        } catch (Exception e) {
            // Failures anywhere in saving are logged as warnings and not thrown, so ending a
            // project does not fail because of this file.
            LOGGER.log(Level.WARNING, "Failed to zip info file settings.", e); //$NON-NLS-1$
        }
    }

    protected static void load() {
        try {

            java.nio.file.Path path = getConfigFile();
            if (!Files.exists(path))
                return;

            YamlEx yamlEx = new YamlEx();

            Map<String, Object> yamlMap = (Map<String, Object>) yamlEx.load(path.toFile());

            yamlMap.entrySet().stream().forEach(e -> {

                File f = new File(Rflow.project().toProjectAbsolutePath(e.getKey()));

                ZipInfo zi = new ZipInfo();
                zi.loadYamlValue(yamlEx, e.getValue());
                zi.dirty = false; // loadYamlValue で dirty が true になるため戻す

                PROJECT_ZIPINFOS.put(f, zi);
                // Dropping any cached live instance makes the next get rebuild it from this
                // freshly loaded prototype.
                ZIPINFOS.remove(f);
            });

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to read text file settings.", e); //$NON-NLS-1$
        }
    }

    public ZipFile createZipFile() throws IOException {
        String encoding = getEncoding();
        // For example, with the default value on a JVM whose default charset is UTF-8, the archive
        // is opened with UTF-8.
        if (encoding.equals("<system_default>")) //$NON-NLS-1$
            encoding = Charset.defaultCharset().name();

        return new ZipFile(file, encoding);
    }

    public String getEncoding() {
        return getValue(ENCODING);
    }

    public boolean isDirty() {
        return dirty;
    }
}
