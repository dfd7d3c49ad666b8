/*
 * Keeps one settings object per text file, and holds the open editor document for that file.
 * TextFile.get builds the object on first use: it guesses settings from the file, overlays any
 * saved user and project settings, and caches it under its absolute path. The load method reads
 * the file, or its backup, into an RSyntaxDocument with LF newlines, and the save methods write it
 * back out with the chosen newline and encoding. The reader and page-reader classes parse the file
 * as separated values using the separator, quoting and header settings. The shared caches are
 * flushed to text.yaml when a project ends and reloaded when a project starts.
 */
package com.cysalix.rflow.core.app.file;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditBackups;
import com.cysalix.rflow.core.base.FileEditSupport;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.FileKey;
import com.cysalix.rflow.core.common.keyvalue.IntKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.util.Archive;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.resource.Messages;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;

import com.orangesignal.csv.CsvConfig;
import com.orangesignal.csv.CsvReader;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;

/**
 * Besides keeping settings as key values, this class listens to its own document so that any
 * insert or remove marks it dirty.
 */
public class TextFile extends ValueMap implements FileEdit, DocumentListener{
	private static final Logger LOGGER = Logger.getLogger(TextFile.class.getName());
	/** システムデフォルトエンコーディング */
	public static final String ENCODING_SYSTEM_DEFAULT = "<system_default>";
	/** システムデフォルト改行 */
	public static final String NEWLINE_SYSTEM_DEFAULT = ENCODING_SYSTEM_DEFAULT;
	/**
	 * Stored values of the NEWLINE key; getNewLine turns them into the actual newline characters.
	 */
	public static final String NEWLINE_LF = "LF";
	public static final String NEWLINE_CRLF = "CRLF";
	public static final String TYPE_PLAIN = "Plain Text";
	public static final String TYPE_SEP_DATA = "Separated Data";
	public static final String SYNTAX_PLAIN = "plain";
	public static final String SYNTAX_ACTIONSCRIPT = "actionscript";
	public static final String SYNTAX_ASSEMBLER_X86 = "asm";
	public static final String SYNTAX_BBCODE = "bbcode";
	public static final String SYNTAX_C = "c";
	public static final String SYNTAX_CLOJURE = "clojure";
	public static final String SYNTAX_CPLUSPLUS = "cpp";
	public static final String SYNTAX_CSHARP = "cs";
	public static final String SYNTAX_CSS = "css";
	public static final String SYNTAX_D = "d";
	public static final String SYNTAX_DART = "dart";
	public static final String SYNTAX_DELPHI = "delphi";
	public static final String SYNTAX_DOCKERFILE = "dockerfile";
	public static final String SYNTAX_DTD = "dtd";
	public static final String SYNTAX_FORTRAN = "fortran";
	public static final String SYNTAX_GROOVY = "groovy";
	public static final String SYNTAX_HOSTS = "hosts";
	public static final String SYNTAX_HTACCESS = "htaccess";
	public static final String SYNTAX_HTML = "html";
	public static final String SYNTAX_JAVA = "java";
	public static final String SYNTAX_JAVASCRIPT = "javascript";
	public static final String SYNTAX_JSHINTRC = "jshintrc";
	public static final String SYNTAX_JSON = "json";
	public static final String SYNTAX_JSP = "jsp";
	public static final String SYNTAX_LATEX = "latex";
	public static final String SYNTAX_LESS = "less";
	public static final String SYNTAX_LISP = "lisp";
	public static final String SYNTAX_LUA = "lua";
	public static final String SYNTAX_MAKEFILE = "makefile";
	public static final String SYNTAX_MXML = "mxml";
	public static final String SYNTAX_NSIS = "nsis";
	public static final String SYNTAX_PERL = "perl";
	public static final String SYNTAX_PHP = "php";
	public static final String SYNTAX_PROPERTIES_FILE = "properties";
	public static final String SYNTAX_PYTHON = "python";
	public static final String SYNTAX_RUBY = "ruby";
	public static final String SYNTAX_SAS = "sas";
	public static final String SYNTAX_SCALA = "scala";
	public static final String SYNTAX_SQL = "sql";
	public static final String SYNTAX_TCL = "tcl";
	public static final String SYNTAX_TYPESCRIPT = "typescript";
	public static final String SYNTAX_UNIX_SHELL = "shellscript";
	public static final String SYNTAX_VISUAL_BASIC = "visualbasic";
	public static final String SYNTAX_WINDOWS_BATCH = "bat";
	public static final String SYNTAX_XML = "xml";
	public static final String SPACE = " ";
	public static final String TAB = "\t";
	public static final String COMMA = ",";
	public static final String SEMICOLON = ";";
	public static final String QUOTED_NONE = "none";
	public static final String QUOTED_SIMPLE = "simple";
	public static final String QUOTED_NORMAL = "quoted";
	/** エンコーディング選択肢 */
	public static final List<Choice> ENCODING_CHOICES;
	/** 入力ファイル */
	public static final FileKey FILE = FileKey.builder("file", "File").setFileNameEdit(true).setNoSave(true).build();
	/** 文字エンコーディング */
	public static final ChoiceKey ENCODING;
	/** 改行コード */
	public static final ChoiceKey NEWLINE = ChoiceKey.builder("newline", Messages.getString("File.TextSettings.new_line_for_save")).setValuesAndLabels(NEWLINE_LF, "",
			NEWLINE_CRLF, "").setNoSave(true).build();
	/** 読み飛ばし行数 */
	public static final IntKey SKIPLINES = IntKey.builder("skiplines", "").setDefaultValue(0).setNoSave(true).build();
	/**
	 * Set to TYPE_SEP_DATA when a separator is detected in the file, and to TYPE_PLAIN otherwise.
	 */
	public static final ChoiceKey TYPE = ChoiceKey.builder("type", "").setDefaultValue(TYPE_PLAIN).setValues(TYPE_PLAIN, TYPE_SEP_DATA).setNoSave(true).build();
	/** 圧縮 */
	public static final ChoiceKey ARCHIVE = ChoiceKey.builder("archive", "").setDefaultValue("").setValues("None", Archive.GZIP.toString(),
			Archive.ZIP.toString()).setNoSave(true).build();
	/** LFの個数 */
	public static final IntKey NUM_LF = IntKey.builder("num_lf", "Number of LF").setDefaultValue(-1).setNoSave(true).build();
	/** CRLFの個数 */
	public static final IntKey NUM_CRLF = IntKey.builder("num_crlf", "Number of CRLF").setDefaultValue(-1).setNoSave(true).build();
	/** CRの個数 */
	public static final IntKey NUM_CR = IntKey.builder("num_cr", "Number of CR").setDefaultValue(-1).setNoSave(true).build();
	/** 構文ハイライト表示 */
	public static final ChoiceKey SYNTAX = ChoiceKey.builder("syntax", Messages.getString("File.TextSettings.syntax_highlighting")).setValuesAndLabels(SYNTAX_PLAIN, "("
			+ Messages.getString("Message.none") + ")", SYNTAX_ACTIONSCRIPT, "ActionScript", SYNTAX_ASSEMBLER_X86, "Assembly x86", SYNTAX_BBCODE, "BBCode", SYNTAX_C, "C",
			SYNTAX_CLOJURE, "Clojure", SYNTAX_CPLUSPLUS, "C++", SYNTAX_CSHARP, "C#", SYNTAX_CSS, "CSS", SYNTAX_D, "D", SYNTAX_DART, "Dart", SYNTAX_DELPHI, "Delphi",
			SYNTAX_DOCKERFILE, "Dockerfile", SYNTAX_DTD, "DTD", SYNTAX_FORTRAN, "FORTRAN", SYNTAX_GROOVY, "Groovy", SYNTAX_HOSTS, "hosts", SYNTAX_HTACCESS, "htaccess",
			SYNTAX_HTML, "HTML", SYNTAX_JAVA, "Java", SYNTAX_JAVASCRIPT, "JavaScript", SYNTAX_JSHINTRC, "jshintrc", SYNTAX_JSON, "JSON", SYNTAX_JSP, "JSP", SYNTAX_LATEX,
			"Latex", SYNTAX_LESS, "LESS", SYNTAX_LISP, "Lisp", SYNTAX_LUA, "Lua", SYNTAX_MAKEFILE, "Makefile", SYNTAX_MXML, "MXML", SYNTAX_NSIS, "NSIS", SYNTAX_PERL, "Perl",
			SYNTAX_PHP, "PHP", SYNTAX_PROPERTIES_FILE, "Properties", SYNTAX_PYTHON, "Python", SYNTAX_RUBY, "Ruby", SYNTAX_SAS, "SAS", SYNTAX_SCALA, "Scala", SYNTAX_SQL, "SQL",
			SYNTAX_TCL, "Tcl", SYNTAX_TYPESCRIPT, "TypeScript", SYNTAX_UNIX_SHELL, "ShellScript", SYNTAX_WINDOWS_BATCH, "Windows Batch", SYNTAX_VISUAL_BASIC, "Visual Basic",
			SYNTAX_XML, "XML").build();
	/** スペース表示 */
	public static final BoolKey WHITESPACE = BoolKey.builder("whitespace", Messages.getString("File.TextSettings.show_whitespace")).setNoSave(true).build();
	/** 区切り記号 */
	public static final ChoiceKey SEP = ChoiceKey.builder("separator", Messages.getString("File.TextSettings.separator")).setDefaultValue(COMMA).setValuesAndLabels(COMMA,
			Messages.getString("File.TextSettings.comma"), TAB, Messages.getString("File.TextSettings.tab"), SPACE, Messages.getString("File.TextSettings.space"), SEMICOLON,
			Messages.getString("File.TextSettings.semicolon")).build();
	/** 引用符 */
	public static final ChoiceKey QUOTED = ChoiceKey.builder("quoted", "").setDefaultValue(QUOTED_NORMAL).setValues("none", "simple", "quoted").setNoSave(true).build();
	/** ヘッダーあり */
	public static final BoolKey HEADER = BoolKey.builder("header", Messages.getString("File.TextSettings.header")).build();
	/** 未保存の変更あり */
	public static final BoolKey DIRTY = BoolKey.builder("dirty", "").setNoSave(true).build();
	/** ユーザー設定用のキー値の変更あり */
	public static final BoolKey USER_CHECK_KEY_DIRTY = BoolKey.builder("user_check_key_dirty", "").setNoSave(true).build();
	/** プロジェクト設定用のキー値の変更あり */
	public static final BoolKey PROJECT_CHECK_KEY_DIRTY = BoolKey.builder("project_check_key_dirty", "").setNoSave(true).build();
	/**
	 * Created lazily by getFileEditSupport and reused after that.
	 */
	private FileEditSupport resourceSupport;
	/** 読み込み済みファイル内容のドキュメントモデル（未読み込みの場合はnull） */
	private RSyntaxDocument document;
	/** ユーザー設定を保存するキー値 */
	private static final Set<Key<?>> USER_CHECK_KEYS = Sets.newHashSet(SYNTAX);
	/** プロジェクト設定を保存するキー値 */
	private static final Set<Key<?>> PROJECT_CHECK_KEYS;
	/** テキストファイル設定 */
	private static final Map<File, TextFile> TEXTFILES = new HashMap<File, TextFile>();
	/** テキストファイルのユーザー設定（一時的なもの） */
	private static final Map<File, TextFile> USER_TEXTFILES = new HashMap<File, TextFile>();
	/** テキストファイルのプロジェクト設定（一時的なもの） */
	private static final Map<File, TextFile> PROJECT_TEXTFILES = new HashMap<File, TextFile>();

	static {
		// Choices are the system-default sentinel followed by every registered charset, in the
		// sorted order that Charset.availableCharsets returns.
		ENCODING_CHOICES = new ArrayList<Choice>();
		// 常にシステムデフォルトエンコーディングを必ず含むようにする。
		// プロジェクトのデフォルトエンコーディングではない。
		ENCODING_CHOICES.add(new Choice(ENCODING_SYSTEM_DEFAULT, "(" + Messages.getString("File.TextSettings.system_default") + ")"));
		for (Charset charset : Charset.availableCharsets().values()) {
			if (charset.isRegistered()) {
				String description = "";
				// Only windows-31j gets a description; other charsets get an empty one.
				if (charset.name().equals("windows-31j")) {
					description = "windows-31j (Windows Shift_JIS)";
				}
				Choice choice = new Choice(charset.name(), description);
				ENCODING_CHOICES.add(choice);
			}
		}
		// Built here rather than inline because it needs ENCODING_CHOICES, which is only filled in
		// this static block.
		ENCODING = ChoiceKey.builder("encoding", Messages.getString("File.TextSettings.encoding")).setDefaultValue(ENCODING_SYSTEM_DEFAULT).setChoices(ENCODING_CHOICES)
				.addEnabledKeyLink(DIRTY, false).build();
		// Created after ENCODING exists, because a static field initialiser would see ENCODING as
		// null.
		PROJECT_CHECK_KEYS = Sets.newHashSet(ENCODING, SEP, HEADER);
		Rflow.getInstance().addRflowEventHandler(new RflowEventHandler() {
			
			@Override
			public void rflowWillShutdown() {
			}
			
			@Override
			public void rflowProjectWillEnd() {
				// Saving must run before the maps are cleared, because saveConfig reads TEXTFILES
				// and the pending maps.
				save();
				TEXTFILES.clear();
				USER_TEXTFILES.clear();
				PROJECT_TEXTFILES.clear();
			}
			
			@Override
			public void rflowProjectDidStart() {
				// Fills the pending user and project maps; get applies them the first time each
				// file is requested.
				load();
			}
		});
	}

	/**
	 * Registers every key this class reads or writes; new keys must be added here too.
	 */
	public TextFile() {
		registerKeys(FILE, ENCODING, NEWLINE, SKIPLINES, TYPE, ARCHIVE, NUM_LF, NUM_CR, NUM_CRLF, SYNTAX, WHITESPACE, SEP, QUOTED, HEADER, DIRTY, USER_CHECK_KEY_DIRTY,
				PROJECT_CHECK_KEY_DIRTY);
	}

	/**
	 * Returns the cached instance for a file, or null when file is null. The cache key is the
	 * absolute path, so relative and absolute forms of the same file share one instance.
	 */
	public static TextFile get(File file) {
		if (file == null) {
			return null;
		}
		file = WorkingDirectory.toAbsolutePath(file);
		TextFile textFile = TEXTFILES.get(file);
		if (textFile == null) {
			textFile = new TextFile();
			// Guessing runs first so that saved settings can override the guesses. User settings
			// (syntax) are applied before project settings (encoding, separator, header).
			textFile.setFileAndGuessSettings(file);
			overwriteConfig(file, textFile, USER_TEXTFILES, USER_CHECK_KEYS);
			overwriteConfig(file, textFile, PROJECT_TEXTFILES, PROJECT_CHECK_KEYS);
			TEXTFILES.put(file, textFile);
		}
		return textFile;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void overwriteConfig(File file, TextFile textFile, Map<File, TextFile> textFiles, Set<Key<?>> checkKeys) {
		// remove consumes the pending entry, so it is applied only once. When these puts raise
		// change events, processValueChanged sets the matching dirty flag, and the entry is then
		// written again from TEXTFILES on the next save.
		TextFile configTextFile = textFiles.remove(file);
		if (configTextFile != null) {
			for (Key key : checkKeys) {
				textFile.putValue(key, configTextFile.getValue(key));
			}
		}
	}

	private void setFileAndGuessSettings(File file) {
		putValue(FILE, file.getPath());
		// The detected separator drives both TYPE and SEP; a null result gives Plain Text with the
		// comma separator.
		String separator = FileUtility.detectSeparator2(file);
		putValue(TYPE, separator == null ? TYPE_PLAIN : TYPE_SEP_DATA);
		putValue(SEP, separatorKey(separator));
		Charset charset = FileUtility.detectEncoding(file, null);
		// When no encoding is detected, the project encoding is used; the guessed charset,
		// possibly null, is passed straight to guessHeader.
		putValue(ENCODING, charset == null ? Rflow.project().getEncoding() : charset.name());
		putValue(HEADER, FileUtility.guessHeader(file, charset, separator));
		Archive archive = FileUtility.detectArchive(file);
		if (archive != null) {
			putValue(ARCHIVE, archive.toString());
		}
		guessSyntax();
		// 推測した設定は変更扱いにしない
		putValue(USER_CHECK_KEY_DIRTY, false);
		putValue(PROJECT_CHECK_KEY_DIRTY, false);
	}

	@Override
	protected void processValueChanged(ValueChangeEvent event) {
		super.processValueChanged(event);
		// Setting a dirty flag here leads saveConfig to include this file in the matching YAML
		// file.
		if (USER_CHECK_KEYS.contains(event.getKey())) {
			putValue(USER_CHECK_KEY_DIRTY, true);
		}
		if (PROJECT_CHECK_KEYS.contains(event.getKey())) {
			putValue(PROJECT_CHECK_KEY_DIRTY, true);
		}
		// A new encoding with no unsaved edits drops the loaded document so that the next load
		// decodes the file again with the new charset. Unsaved edits are kept.
		if (ENCODING.equals(event.getKey()) && isDirty() == false) {
			clearEdit();
			dispatchFileEditEvent(4);
		}
	}

	/**
	 * User settings live in the project state directory, and project settings in its conf
	 * directory; both files are named text.yaml.
	 */
	private static Path getUserConfigFile() {
		return Rflow.project().getStateDir().toPath().resolve("text.yaml");
	}

	private static Path getProjectConfigFile() {
		return Rflow.project().getConfDir().toPath().resolve("text.yaml");
	}

	/** テキストファイル設定を読み込む。 */
	private static void load() {
		loadConfig(getUserConfigFile(), USER_TEXTFILES);
		loadConfig(getProjectConfigFile(), PROJECT_TEXTFILES);
	}
	
	/**
	 * A missing file is not an error. Any exception is logged, and entries added before the
	 * failure stay in the map.
	 */
	private static void loadConfig(Path configFile, Map<File, TextFile> textFiles) {
		try {
			if (!Files.exists(configFile)) {
				return;
			}
			YamlEx yaml = new YamlEx();
			@SuppressWarnings("unchecked")
			Map<String, Object> yamlValueMap = (Map<String, Object>) yaml.load(configFile.toFile());
			yamlValueMap.entrySet().stream().forEach(entry -> {
				// YAML keys are project-relative paths, turned here into the absolute form that
				// TEXTFILES also uses as its key.
				File file = new File(Rflow.project().toProjectAbsolutePath(entry.getKey()));
				TextFile textFile = new TextFile();
				textFile.loadYamlValue(yaml, entry.getValue());
				textFiles.put(file, textFile);
				// Evicting the cached instance makes the next get rebuild it, so the newly loaded
				// settings take effect.
				TEXTFILES.remove(file); // すでに読み込み済みのものは新設定を使う
			});
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to read text file settings.", e);
		}
	}

	/** テキストファイル設定を保存する。 */
	private static void save() {
		// New projects are not written to disk.
		if (Rflow.project().isNewProject()) {
			return;
		}
		saveConfig(getUserConfigFile(), USER_CHECK_KEY_DIRTY, USER_CHECK_KEYS, USER_TEXTFILES);
		saveConfig(getProjectConfigFile(), PROJECT_CHECK_KEY_DIRTY, PROJECT_CHECK_KEYS, PROJECT_TEXTFILES);
	}
	
	private static void saveConfig(Path configFile, BoolKey checkKeyDirty, Set<Key<?>> checkKeys, Map<File, TextFile> textFiles) {
		try {
			Files.createDirectories(configFile.getParent());
			LinkedHashMap<String, Map<Object, Object>> yamlValue = new LinkedHashMap<String, Map<Object, Object>>();
			YamlEx yaml = new YamlEx();
			// Each entry is keyed by its project-relative path, and only the checkKeys values are
			// stored, so user and project files hold different keys.
			Consumer<Map.Entry<File, TextFile>> consumer = e -> {
				yamlValue.put(Rflow.project().toProjectAbstractPath(e.getKey()), e.getValue().toYamlValue(yaml, checkKeys));
			};
			// Cached files are written only if one of their checked keys changed; entries still
			// pending from loading are written as they are, so unopened files keep their settings.
			TEXTFILES.entrySet().stream().filter(e -> e.getValue().getValue(checkKeyDirty)).forEach(consumer);
			textFiles.entrySet().stream().forEach(consumer);
			// Writing goes through FileUtility.safeSave with the parent directory passed in,
			// instead of dumping straight to configFile.
			FileUtility.safeSave(configFile, configFile.getParent(), path -> {
				yaml.dump(path.toFile(), yamlValue);
			});
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to write text file settings.", e);
		}
	}

	@Override
	public File getFile() {
		return new File(getValue(FILE));
	}

	public Charset getEncoding() {
		return getEncoding(Charset.defaultCharset());
	}

	public Charset getEncoding(Charset systemDefaultEncoding) {
		return getEncoding(ENCODING, systemDefaultEncoding);
	}

	/**
	 * The sentinel value maps to the caller's charset. Any other value goes to Charset.forName,
	 * which throws for a name it does not support.
	 */
	private Charset getEncoding(ChoiceKey encoding, Charset systemDefaultEncoding) {
		String value = getValue(encoding);
		if (value.equals(ENCODING_SYSTEM_DEFAULT)) {
			return systemDefaultEncoding;
		} else {
			return Charset.forName(value);
		}
	}

	public boolean isDefaultEncoding() {
		return getValue(ENCODING).equals(ENCODING_SYSTEM_DEFAULT);
	}

	/**
	 * Any value other than LF or CRLF falls back to "\n".
	 */
	public String getNewLine() {
		String value = getValue(NEWLINE);
		if (value.equals(NEWLINE_LF)) {
			return "\n";
		} else if (value.equals(NEWLINE_CRLF)) {
			return "\r\n";
		}
		return "\n";
	}

	public Archive getArchive() {
		String value = getValue(ARCHIVE);
		// An empty value, or any value that Archive.valueOf rejects, gives null.
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		try {
			return Archive.valueOf(value);
		} catch (Exception ignore) {
			return null;
		}
	}

	public String getType() {
		return getValue(TYPE);
	}
	
	/**
	 * When a document is already loaded, it is returned as is and no arguments are used. Otherwise
	 * a backup file takes the place of the given file, unless forceUseCurrentModel is set.
	 */
	public synchronized RSyntaxDocument load(Path file, boolean withCharset, boolean forceUseCurrentModel) throws IOException {
		if (document != null) {
			return document;
		}
		boolean openBackup = false;
		if (!forceUseCurrentModel) {
			Path backupFile = FileEditBackups.getInstance().getBackupFile(this);
			if (backupFile != null && Files.exists(backupFile)) {
				file = backupFile;
				openBackup = true;
			}
		}
		String content;
		// A path that does not exist gives an empty document instead of an exception.
		if (!Files.exists(file)) {
			content = "";
		} else {
			// An InputStreamReader built from a Charset replaces bytes it cannot decode. One built
			// from a fresh CharsetDecoder reports them by default, so bad input throws an
			// IOException instead.
			if (withCharset) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(FileUtility.createInputStream(file.toFile()), getEncoding()))) {
					content = IOUtils.toString(reader);
				}
			} else {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(FileUtility.createInputStream(file.toFile()), getEncoding()
						.newDecoder()))) {
					content = IOUtils.toString(reader);
				}
			}
		}
		// Newlines are counted on the raw text, before any conversion, so NEWLINE and the NUM_*
		// counts describe the file as stored.
		countNewLines(content);
		if (!allLFNewLines()) {
			// The document always holds LF-only text; saveInternal turns LF back into CRLF when
			// needed.
			content = FileUtility.replaceToLF(content);
		}
		document = new RSyntaxDocument("");
		try {
			document.insertString(0, content, null);
		} catch (BadLocationException e) {
			throw new IOException(e);
		}
		// The listener is added only after the initial insert, so loading the content does not
		// mark the file dirty.
		document.addDocumentListener(this);
		if (openBackup) {
			// Content taken from a backup counts as unsaved, and its backup entry is cleared now
			// that it is loaded.
			setDirty(true);
			FileEditBackups.getInstance().clearBackupEntry(this);
		} else {
			setDirty(false);
		}
		updateLastModified();
		return document;
	}

	@Override
	public void save(Path saveFile) throws IOException {
		saveInternal(saveFile);
	}
	
	@Override
	public void saveBackup(Path backupFile) throws IOException {
		saveInternal(backupFile);
	}
	
	/**
	 * Saving and backups share one writer; both throw when no document has been loaded.
	 */
	private void saveInternal(Path saveFile) throws IOException {
		RSyntaxDocument doc = document;
		if (doc == null) {
			throw new IOException("No document model to save");
		}
		// The read lock keeps the document from changing while it is written out.
		doc.readLock();
		try {
			String newLine = getNewLine();
			try (Writer out = Files.newBufferedWriter(saveFile, this.getEncoding())) {
				Segment segment = new Segment();
				// With partial return, getText may hand back only part of the range, so each loop
				// below writes what it got and moves forward until nothing remains.
				segment.setPartialReturn(true);
				// For LF output the document text is written unchanged, because it already holds
				// LF newlines only.
				if (newLine.equals("\n")) {
					int offset = 0;
					int remaining = doc.getLength();
					while (remaining > 0) {
						doc.getText(offset, remaining, segment);
						out.write(segment.array, segment.offset, segment.count);
						remaining -= segment.count;
						offset += segment.count;
					}
				} else {
					// For other newlines the text is written line by line from the root element,
					// with each trailing '\n' replaced by newLine.
					Element map = doc.getDefaultRootElement();
					for (int i = 0; i < map.getElementCount(); i++) {
						Element line = map.getElement(i);
						int end = line.getEndOffset();
						// The last line element ends one past the document length, so the end is
						// clamped. Example: "a\nb" (length 3) gives lines [0,2) and [2,4→3], which
						// are written as "a", newLine, "b".
						if (end > doc.getLength()) {
							end = doc.getLength();
						}
						int start = line.getStartOffset();
						int len = end - line.getStartOffset();
						// An empty line element, such as the final one after a trailing '\n',
						// writes nothing.
						if (len != 0) {
							boolean newLineAtEnd = doc.charAt(end - 1) == '\n';
							if (newLineAtEnd) {
								len--;
							}
							while (len > 0) {
								doc.getText(start, len, segment);
								out.write(segment.array, segment.offset, segment.count);
								len -= segment.count;
								start += segment.count;
							}
							if (newLineAtEnd) {
								out.write(newLine);
							}
						}
					}
				}
			}
		} catch (BadLocationException e) {
			throw new IOException(e);
		} finally {
			doc.readUnlock();
		}
	}

	/**
	 * InputStreamReaderで読み取った内容について、LF・CRLF・CRの個数を調べてキー値を変更する
	 */
	public void countNewLines(String content) {
		// A CR directly followed by LF counts once as CRLF, with the LF skipped; a CR that stands
		// alone, including one at the end of the text, counts as CR.
		int[] count = new int[3];// 0=LF 1=CRLF 2=CR
		for (int i = 0; i < content.length(); i++) {
			char ch = content.charAt(i);
			switch (ch) {
			case '\n': {
				count[0]++;
				break;
			}
			case '\r': {
				if (i + 1 < content.length()) {
					if (content.charAt(i + 1) == '\n') {
						i++;
						count[1]++;
						break;
					}
				}
				count[2]++;
				break;
			}
			}
		}
		// The quiet puts store the counts and the chosen newline without the change handling that
		// putValue goes through.
		putValueQuietly(NUM_LF, count[0]);
		putValueQuietly(NUM_CRLF, count[1]);
		putValueQuietly(NUM_CR, count[2]);
		// Text with no line breaks takes the project newline setting.
		if (Arrays.stream(count).allMatch(x -> x == 0)) {
			putValueQuietly(NEWLINE, Rflow.project().getNewline());
		} else {
			// Finds the index of the highest count; ties go to the lower index, so LF beats CRLF
			// beats CR. Example: LF=3, CRLF=3, CR=0 picks index 0, which is LF.
			OptionalInt max = IntStream.range(0, count.length).reduce((i, j) -> {
				if (count[i] > count[j]) {
					return i;
				} else if (count[i] < count[j]) {
					return j;
				} else {
					return i;
				}
			});
			if (max.isPresent()) {
				switch (max.getAsInt()) {
				case 0: {
					putValueQuietly(NEWLINE, "LF");
					break;
				}
				case 1: {
					putValueQuietly(NEWLINE, "CRLF");
					break;
				}
				// When CR is the most common, the project newline is used, because NEWLINE has no
				// CR choice.
				default: {
					putValueQuietly(NEWLINE, Rflow.project().getNewline());
				}
				}
			}
		}
	}

	public boolean allLFNewLines() {
		// Counts are -1 before countNewLines has run, so this is false until then.
		return getValue(NUM_CRLF) == 0 && getValue(NUM_CR) == 0;
	}

	public boolean areNewlinesMixed() {
		// Counts how many newline kinds have a count of zero; fewer than two zeros means at least
		// two kinds are present. Example: LF=5, CRLF=2, CR=0 gives one zero, so the result is
		// true.
		int count = 0;
		IntKey[] keys = { NUM_LF, NUM_CRLF, NUM_CR };
		for (IntKey key : keys) {
			if (getValue(key) == 0)
				count++;
		}
		return count < 2 ? true : false;
	}

	/** 編集中の内容をコピーしてモデルを渡してもらう。 */
	public synchronized void copyValuesFrom(TextFile textfile) {
		// Both instances then share the same document object, and both are registered as its
		// listeners.
		copyValues(textfile);
		document = textfile.getDocument();
		if (document != null) {
			document.addDocumentListener(this);
		}
	}

	/** 編集中の内容はそのままでモデルだけコピーして別のモデルにする。 */
	public synchronized void copyModel() {
		// Detaches from the shared document and moves to a private copy with the same syntax style
		// and text, so later edits no longer reach the other instance.
		if (document != null) {
			document.removeDocumentListener(this);
		} else {
			return;
		}
		RSyntaxDocument newDocument = new RSyntaxDocument(document.getSyntaxStyle());
		try {
			newDocument.insertString(0, document.getText(0, document.getLength()), null);
		} catch (BadLocationException e) {
			// A failed copy is only logged, and the new document still replaces the old one.
			LOGGER.log(Level.SEVERE, "Failed to copy document.", e);
		}
		newDocument.addDocumentListener(this);
		document = newDocument;
	}

	/** ファイル名と拡張子から構文ハイライトを推測する。ファイルの内容（shebangなど）は見ていない。 */
	private void guessSyntax() {
		// An exact file name, compared case-insensitively, takes priority. For example, "Makefile"
		// selects makefile before any extension is checked.
		String syntax = SYNTAX_PLAIN;
		String name = getFile().getName();
		switch (name.toLowerCase()) {
		case "makefile": {
			syntax = SYNTAX_MAKEFILE;
			break;
		}
		case "dockerfile": {
			syntax = SYNTAX_DOCKERFILE;
			break;
		}
		case "hosts": {
			syntax = SYNTAX_HOSTS;
			break;
		}
		case ".htaccess": {
			syntax = SYNTAX_HTACCESS;
			break;
		}
		}
		// The identity check works because syntax still holds the SYNTAX_PLAIN constant unless a
		// case above replaced it.
		if (syntax == SYNTAX_PLAIN) {
			// The extension is compared as written, so only the lowercase extensions listed here
			// match.
			switch (FilenameUtils.getExtension(name)) {
			case "as": {
				syntax = SYNTAX_ACTIONSCRIPT;
				break;
			}
			case "asm": {
				syntax = SYNTAX_ASSEMBLER_X86;
				break;
			}
			case "c":
			case "h": {
				syntax = SYNTAX_C;
				break;
			}
			case "clj": {
				syntax = SYNTAX_CLOJURE;
				break;
			}
			case "cpp":
			case "hpp": {
				syntax = SYNTAX_CPLUSPLUS;
				break;
			}
			case "cs": {
				syntax = SYNTAX_CSHARP;
				break;
			}
			case "css": {
				syntax = SYNTAX_CSS;
				break;
			}
			case "d": {
				syntax = SYNTAX_D;
				break;
			}
			case "dart": {
				syntax = SYNTAX_DART;
				break;
			}
			case "pas": {
				syntax = SYNTAX_DELPHI;
				break;
			}
			case "dtd": {
				syntax = SYNTAX_DTD;
				break;
			}
			case "f":
			case "f90":
			case "f95":
			case "f03":
			case "for": {
				syntax = SYNTAX_FORTRAN;
				break;
			}
			case "groovy": {
				syntax = SYNTAX_GROOVY;
				break;
			}
			case "html":
			case "htm": {
				syntax = SYNTAX_HTML;
				break;
			}
			case "java": {
				syntax = SYNTAX_JAVA;
				break;
			}
			case "js": {
				syntax = SYNTAX_JAVASCRIPT;
				break;
			}
			case "json": {
				syntax = SYNTAX_JSON;
				break;
			}
			case "jshintrc": {
				syntax = SYNTAX_JSHINTRC;
				break;
			}
			case "jsp": {
				syntax = SYNTAX_JSP;
				break;
			}
			case "tex": {
				syntax = SYNTAX_LATEX;
				break;
			}
			case "less": {
				syntax = SYNTAX_LESS;
				break;
			}
			case "lisp": {
				syntax = SYNTAX_LISP;
				break;
			}
			case "lua": {
				syntax = SYNTAX_LUA;
				break;
			}
			case "mxml": {
				syntax = SYNTAX_MXML;
				break;
			}
			case "nsh":
			case "nsi": {
				syntax = SYNTAX_NSIS;
				break;
			}
			case "pl": {
				syntax = SYNTAX_PERL;
				break;
			}
			case "php": {
				syntax = SYNTAX_PHP;
				break;
			}
			case "properties": {
				syntax = SYNTAX_PROPERTIES_FILE;
				break;
			}
			case "py": {
				syntax = SYNTAX_PYTHON;
				break;
			}
			case "rb": {
				syntax = SYNTAX_RUBY;
				break;
			}
			case "sas": {
				syntax = SYNTAX_SAS;
				break;
			}
			case "scala": {
				syntax = SYNTAX_SCALA;
				break;
			}
			case "sql": {
				syntax = SYNTAX_SQL;
				break;
			}
			case "tcl": {
				syntax = SYNTAX_TCL;
				break;
			}
			case "ts": {
				syntax = SYNTAX_TYPESCRIPT;
				break;
			}
			case "sh": {
				syntax = SYNTAX_UNIX_SHELL;
				break;
			}
			case "bat": {
				syntax = SYNTAX_WINDOWS_BATCH;
				break;
			}
			case "vb": {
				syntax = SYNTAX_VISUAL_BASIC;
				break;
			}
			case "xml": {
				syntax = SYNTAX_XML;
				break;
			}
			}
		}
		putValue(SYNTAX, syntax);
	}

	public boolean isHeader() {
		return getValue(HEADER);
	}
	
	public Character getSeparator() {
		// Unknown stored values fall back to a comma.
		switch (getValue(SEP)) {
		case " ":
			return ' ';
		case "\t":
			return '\t';
		case ",":
			return ',';
		case ";":
			return ';';
		default:
			return ',';
		}
	}

	/**
	 * Turns a detected separator string into a SEP key value; null or anything unrecognised gives
	 * COMMA.
	 */
	public static String separatorKey(String separator) {
		if (separator == null) {
			return COMMA;
		}
		switch (separator) {
		case " ":
			return SPACE;
		case "\t":
			return TAB;
		case ",":
			return COMMA;
		case ";":
			return SEMICOLON;
		default:
			return COMMA;
		}
	}

	public int getSkipLines() {
		// The header row adds to the configured skip count. Example: skiplines 2 with a header
		// gives 3.
		return getValue(SKIPLINES) + (getValue(HEADER) ? 1 : 0);
	}

	/** ヘッダー有りの場合、ファイルの中身は読まずにファイルサイズだけ見る */
	public boolean isColumnNames() {
		// Only the file size is checked, so any non-empty file with HEADER set is treated as
		// having column names.
		return getValue(HEADER) && FileUtility.getFileSize(getFile()) > 0;
	}

	public String[] getColumnNames() throws IOException {
		// Reads from position 0 with no header skip, so the first row returned is the header
		// itself. An empty file returns null, which becomes an IOException.
		CsvReader reader = createReader(0, false);
		try {
			List<String> columnNames = reader.readValues();
			if (columnNames == null) {
				throw new IOException();
			}
			return columnNames.toArray(new String[columnNames.size()]);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}
	
	public TextReader reader() throws IOException {
		return new SepTextReader(0, true);
	}
	
	public TextReader reader(long pos) throws IOException {
		// The header row is skipped only when reading starts at the beginning of the file.
		return new SepTextReader(pos, pos == 0);
	}
	
	public PageTextReader pageReader(int startLine, int pageLines) throws IOException {
		return new SepPageTextReader(startLine, pageLines);
	}
	
	public boolean supportsPageReader() {
		// Paging reads raw bytes with FileInputStream, so it is offered only for existing files
		// that are not archives.
		return getFile().exists() && FileUtility.detectArchive(getFile()) == null;
	}
	
	/**
	 * Reads rows one ahead of the caller, so it can tell when a row is the last one.
	 */
	private class SepTextReader extends TextReader {
		private CsvReader csvReader;
		private boolean closed;
		private boolean started;
		private List<String> nextLine;
		
		public SepTextReader(long pos, boolean headerIfFirstPage) throws IOException {
			CsvConfig config = createConfig(headerIfFirstPage);
			InputStream inputStream = FileUtility.createInputStream(getFile());
			if (pos > 0) {
				inputStream.skip(pos);
			}
			this.csvReader = new CsvReader(new InputStreamReader(inputStream, getEncoding()), config);
		}
		
		@Override
		protected List<String> next() throws IOException {
			if (!started) {
				started = true;
				nextLine = csvReader.readValues();
			}
			List<String> line = nextLine;
			nextLine = csvReader.readValues();
			// A blank last row is dropped. For example, content ending in "a,b" and then an empty
			// line stops after "a,b".
			if (nextLine == null && line != null && (line.isEmpty() || (line.size() == 1 && StringUtils.isWhitespace(line.get(0))))) {
				// 最後の行が空行あるいは空白だけの場合は無視
				return null;
			}
			return line;
		}
		
		@Override
		public void close() throws IOException {
			// The closed flag makes a second close do nothing.
			if (!closed && csvReader != null) {
				IOUtils.closeQuietly(csvReader);
			}
			closed = true;
		}
	}
	
	/**
	 * pos holds the byte offset where the next page starts. Each call reads up to pageLines lines
	 * from there, then parses only those bytes.
	 */
	private class SepPageTextReader extends PageTextReader {
		private long pos;
		private int columnCount;

		public SepPageTextReader(int startLine, int pageLines) {
			super(startLine, pageLines);
		}

		@Override
		public List<String[]> nextPage() throws IOException {
			// The header is skipped only for the page that starts at byte 0.
			boolean headerIfFirstPage = (pos == 0);
			CsvConfig config = createConfig(headerIfFirstPage);
			ByteArrayOutputStream buff = new ByteArrayOutputStream(1048576);
			byte[] bytes = new byte[1024];
			try (FileInputStream inputStream = new FileInputStream(getFile())) {
				if (pos > 0) {
					inputStream.skip(pos);
				}
				int lineCount = 0;
				int len;
				// Bytes are copied until the pageLines-th '\n' is found; that block is cut just
				// after it, so the next page starts at the following line.
				outerLoop: while ((len = inputStream.read(bytes)) > 0) {
					for (int k = 0; k < len; k++) {
						if (bytes[k] == '\n') {
							lineCount++;
							if (lineCount == getPageLines()) {
								buff.write(bytes, 0, k + 1);
								break outerLoop;
							}
						}
					}
					buff.write(bytes, 0, len);
				}
			}
			// The offset moves forward by the exact bytes taken, so a call after end of file finds
			// nothing and returns an empty list.
			pos += buff.size();
			// The column count starts from getHeaderColumnCount and grows to the widest row on
			// this page.
			this.columnCount = getHeaderColumnCount();
			List<String[]> list = new ArrayList<>(getPageLines());
			try (CsvReader reader = new CsvReader(new InputStreamReader(new ByteArrayInputStream(buff.toByteArray()), getEncoding()), config)) {
				for (int k = 0; k < getPageLines(); k++) {
					List<String> values = reader.readValues();
					if (values == null) {
						break;
					}
					columnCount = Math.max(columnCount, values.size());
					list.add(values.toArray(new String[values.size()]));
				}
			}
			return list;
		}
		
		@Override
		public int getColumnCount() {
			return columnCount;
		}
	}

	/**
	 * Opens the file through FileUtility.createInputStream, skipping pos bytes first; the caller
	 * must close the reader.
	 */
	private CsvReader createReader(long pos, boolean headerIfFirstPage) throws IOException {
		CsvConfig config = createConfig(headerIfFirstPage);
		InputStream inputStream = FileUtility.createInputStream(getFile());
		if (pos > 0) {
			inputStream.skip(pos);
		}
		return new CsvReader(new InputStreamReader(inputStream, getEncoding()), config);
	}
	
	private CsvConfig createConfig(boolean headerIfFirstPage) {
		// One header line is skipped only when headerIfFirstPage is set and HEADER is true.
		int skipLines = (headerIfFirstPage && getValue(HEADER).booleanValue()) ? 1 : 0;
		CsvConfig config = new CsvConfig();
		config.setSeparator(getSeparator());
		config.setSkipLines(skipLines);
		// Quoting is turned off only for "none"; "simple" and "quoted" both leave it on.
		config.setQuoteDisabled(getValue(TextFile.QUOTED).equals(TextFile.QUOTED_NONE));
		return config;
	}
	
	@Override
	public String getFileEditName() {
		return getFile().getName();
	}
	
	@Override
	public boolean canBackup() {
		File file = getFile();
		// A backup needs a loaded document, a path that is not a directory, and a length under 10
		// × 1024 × 1024 = 10,485,760 bytes.
		return document != null && !file.isDirectory() && file.length() < (10 * 1024 * 1024); // 10MB未満
	}

	@Override
	public synchronized void clearEdit() {
		// The listener is removed before the reference is dropped, so the old document no longer
		// marks this instance dirty.
		if (document != null) {
			document.removeDocumentListener(this);
			document = null;
		}
		setDirty(false);
	}
	
	@Override
	public void loadFileEdit() {
		getFileEditSupport().loadFileEdit();
		Path backupFile = FileEditBackups.getInstance().getBackupFile(this);
		// When a backup exists but nothing is loaded yet, the file is shown as modified, because
		// load will open the backup's content.
		if (document == null && backupFile != null && Files.exists(backupFile)) {
			setDirty(true);
		}
	}
	
	@Override
	public void unloadFileEdit(boolean shouldClearEdit) {
		getFileEditSupport().unloadFileEdit(shouldClearEdit);
		// When edits are cleared, dirty content is saved to a backup first. In the other case the
		// edits are dropped and any existing backup is removed too.
		if (shouldClearEdit) {
			if (isDirtyForBackup()) {
				try {
					FileEditBackups.getInstance().backup(this);
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Failed to save backup.", e);
				}
			}
			this.clearEdit();
		} else {
			this.clearEdit();
			FileEditBackups.getInstance().removeBackup(this);
		}
	}

	@Override
	public FileEditSupport getFileEditSupport() {
		if (resourceSupport == null) {
			resourceSupport = new FileEditSupport(this);
		}
		return resourceSupport;
	}
	
	@Override
	public boolean autoOpenView() {
		return true;
	}
	
	@Override
	public void setDirty(boolean dirty) {
		// The state is mirrored into the DIRTY key as well, so code that reads that key sees it.
		FileEdit.super.setDirty(dirty);
		putValue(DIRTY, dirty);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		setDirty(true);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		setDirty(true);
	}

	/**
	 * Attribute-only changes such as highlighting do not alter the text, so they do not mark the
	 * file dirty.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
	}

	public RSyntaxDocument getDocument() {
		return document;
	}

	public synchronized void setDocument(RSyntaxDocument document) {
		// Only the reference is replaced; adding this instance as a document listener is left to
		// the caller.
		this.document = document;
	}
}
