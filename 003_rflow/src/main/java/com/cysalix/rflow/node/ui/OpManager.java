/*
 * A single shared registry of operations and of the toolbar trees that present them. init runs
 * once: it creates the addon folder, builds the built-in default tree, adds one tree per XML file
 * in the user "toolbar" folder, fills the addon folder from YAML files in the custom UI folder,
 * and then selects the default tree. idToModelMap links ids and class names either to a Class,
 * seeded in the constructor or by add(String, Class), or to an Operation prototype registered
 * while trees are built. getInstance resolves a name through this map and hands out copies, so
 * callers do not share the prototype. setCurrentTreeNode notifies registered change handlers
 * whenever the selected tree changes.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.RAddonBuilderModel;
import com.cysalix.rflow.core.app.r.RAddonOp;
import com.cysalix.rflow.core.app.r.RAggregate;
import com.cysalix.rflow.core.app.r.RCluster;
import com.cysalix.rflow.core.app.r.RColumnFilter;
import com.cysalix.rflow.core.app.r.RCorCov;
import com.cysalix.rflow.core.app.r.RDirectDataInput;
import com.cysalix.rflow.core.app.r.REditColumns;
import com.cysalix.rflow.core.app.r.REvaluate;
import com.cysalix.rflow.core.app.r.RFormula2;
import com.cysalix.rflow.core.app.r.RLatticeBWPlot;
import com.cysalix.rflow.core.app.r.RLatticeHistogram;
import com.cysalix.rflow.core.app.r.RLatticeXYPlot;
import com.cysalix.rflow.core.app.r.RManageObjects;
import com.cysalix.rflow.core.app.r.RMerge2;
import com.cysalix.rflow.core.app.r.RModeling;
import com.cysalix.rflow.core.app.r.RPrcomp;
import com.cysalix.rflow.core.app.r.RPredict;
import com.cysalix.rflow.core.app.r.RPropertyTable;
import com.cysalix.rflow.core.app.r.RProportionTest2;
import com.cysalix.rflow.core.app.r.RReadObject;
import com.cysalix.rflow.core.app.r.RReadTable;
import com.cysalix.rflow.core.app.r.RReplaceMissingValues;
import com.cysalix.rflow.core.app.r.RReplaceNames;
import com.cysalix.rflow.core.app.r.RSampleData;
import com.cysalix.rflow.core.app.r.RSampling;
import com.cysalix.rflow.core.app.r.RScript;
import com.cysalix.rflow.core.app.r.RScriptFile;
import com.cysalix.rflow.core.app.r.RSelectColumns;
import com.cysalix.rflow.core.app.r.RSelectRows2;
import com.cysalix.rflow.core.app.r.RSetColumnTypes;
import com.cysalix.rflow.core.app.r.RSort;
import com.cysalix.rflow.core.app.r.RTWilcoxTest;
import com.cysalix.rflow.core.app.r.RWriteObject;
import com.cysalix.rflow.core.app.r.RWriteTable;
import com.cysalix.rflow.core.app.r.RXTabs;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.ChangeEventSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OpManager implements OpClass {

  private static final Logger LOGGER = Logger.getLogger(OpManager.class.getName());

  /**
   * Created eagerly. The constructor only seeds the id map; trees are built later by init.
   */
  private static OpManager instance = new OpManager();

  private List<OpTreeNode> trees = new ArrayList<>();
  private OpTreeNode defaultNode;

  /**
   * Holds operations read from YAML files and those added through addToAddon or updateAddonModel.
   * It is created in init, so the addon methods require init to have run.
   */
  private OpTreeNode addon;

  private OpTreeNode currentTreeNode;
  private ChangeEventSupport eventSupport = new ChangeEventSupport(this);

  /**
   * Values are either Class objects, which getInstance instantiates, or Operation prototypes,
   * which it copies. Keys are operation ids or class names, and a later registration under the
   * same key replaces the earlier one.
   */
  private Map<String, Object> idToModelMap;

  public static final String R_PREFIX = "R:";

  public static OpManager getInstance() {
    return instance;
  }

  private OpManager() {
    // Class entries let getInstance create these operations by the listed keys even before any
    // prototype is registered. The last two keys are class-name strings in the advanced.node
    // package that map to the core R classes.
    idToModelMap = new HashMap<>();
    idToModelMap.put("ui:r:read.table", RReadTable.class);
    idToModelMap.put("ui:r:write.table", RWriteTable.class);
    idToModelMap.put("ui:r:column_filter", RColumnFilter.class);
    idToModelMap.put("com.cysalix.rflow.core.app.advanced.node.RSetColumnTypes", RSetColumnTypes.class);
    idToModelMap.put("com.cysalix.rflow.core.app.advanced.node.RReplaceMissingValues",
        RReplaceMissingValues.class);
  }

  public void init() {
    // A non-null defaultNode marks the registry as initialized, so repeated calls do nothing.
    if (defaultNode != null) {
      return;
    }

    // The addon folder must exist before loadAddons adds to it.
    addon = OpTreeNode.folder(ADDON);
    // The default tree must be built before loadTrees, which puts it first in trees and copies
    // from it wherever a toolbar XML file has a "default" element.
    defaultNode = createDefaultToolbar();
    loadTrees();
    loadAddons(UserFolder.getCustomUIDir());

    setCurrentTreeNode(defaultNode);
  }

  private OpTreeNode createDefaultToolbar() {
    OpTreeNode root = OpTreeNode.rootFolder(Messages.getString("Message.default"));

    OpTreeNode inout = OpTreeNode.folder(INOUT);
    OpTreeNode transform = OpTreeNode.folder(TRANSFORM);
    OpTreeNode chart = OpTreeNode.folder(CHART);
    OpTreeNode summary = OpTreeNode.folder(SUMMARY);
    OpTreeNode output = OpTreeNode.folder(OUTPUT);
    OpTreeNode model = OpTreeNode.folder(MODEL);
    OpTreeNode script = OpTreeNode.folder(SCRIPT);

    // Each add call loads the operation's resources and registers it as a prototype under its id.
    // Folders are attached to root below in a different order from their creation, with model
    // before output.
    add(inout, new RReadTable(), new RSampleData(), new RReadObject(), new RDirectDataInput(), new RPropertyTable());
    add(transform, new REditColumns(), new RReplaceNames(), new RSetColumnTypes(), new RSelectRows2(),
        new RSelectColumns(), new RReplaceMissingValues(), new RSort(), new RSampling(),
        new RAggregate(), new RMerge2(), new RManageObjects());
    add(chart, new RLatticeHistogram(), new RLatticeBWPlot(), new RLatticeXYPlot());
    add(summary, new RXTabs(), new RCorCov(), new RTWilcoxTest(), new RProportionTest2(), new RPrcomp(),
        new RCluster());
    add(model, new RModeling(), new RPredict(), new REvaluate(), new RFormula2());
    add(output, new RWriteTable(), new RWriteObject());
    add(script, new RScript(), new RScriptFile());

    root.add(inout);
    root.add(transform);
    root.add(chart);
    root.add(summary);
    root.add(model);
    root.add(output);
    root.add(script);

    return root;
  }

  private void loadTrees() {
    trees.clear();
    trees.add(defaultNode);

    File[] files = UserFolder.getUserDirFile("toolbar").listFiles();
    // listFiles returns null when the folder is missing or is not a directory. In that case only
    // the default tree is kept.
    if (files == null) {
      return;
    }
    for (File file : files) {
      loadToolbar(file, null);
    }
  }

  /**
   * Expects an XML root holding an optional i18n block and a required toolbar element. Files
   * without an .xml extension are skipped silently. uiFile's path is the base for "plugin:" icons,
   * and a null uiFile disables them. On an IOException the error is logged and no tree is added.
   */
  public void loadToolbar(File file, File uiFile) {
    try {
      if (!FilenameUtils.isExtension(file.getName(), "xml")) {
        return;
      }

      Document doc = XmlUtility.readXml(file);
      Map<String, String> i18n = new HashMap<>();
      Element elem = XmlUtility.getChild("i18n", doc.getDocumentElement());
      if (elem != null) {
        // Picks the child named after the default locale's language code, such as "en". Each
        // replace child maps a whole "from" string to a "to" string, and entries with an empty
        // "from" are ignored.
        elem = XmlUtility.getChild(Locale.getDefault().getLanguage(), elem);
        if (elem != null) {
          for (Element elem2 : XmlUtility.getChildren("replace", elem)) {
            String value = elem2.getAttribute("from");
            if (!StringUtils.isEmpty(value)) {
              i18n.put(value, elem2.getAttribute("to"));
            }
          }
        }
      }

      elem = XmlUtility.getChild("toolbar", doc.getDocumentElement());
      if (elem == null) {
        throw new IOException("No 'toolbar' element found.");
      }

      // Translate the name; if it is empty, use the file name instead.
      String name = elem.getAttribute("name");
      // Names are translated by exact match only, and a name with no entry is kept as written. If
      // both the name and its translation are empty, the file name without its extension is used,
      // so "stats.xml" gives a tree named "stats".
      String treeName = i18n.getOrDefault(name, name);
      if (StringUtils.isEmpty(treeName)) {
        treeName = FilenameUtils.removeExtension(file.getName());
      }

      OpTreeNode root = OpTreeNode.rootFolder(treeName);
      load(root, elem, i18n, uiFile == null ? null : uiFile.toPath());

      trees.add(root);
      // In development mode a tree named "Advanced" becomes the current tree as it loads.
      if (Rflow.isDevel() && treeName.equals("Advanced")) {
        setCurrentTreeNode(root);
      }
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Failed to read: " + file.getPath(), e);
    }
  }

  /**
   * Walks the child elements recursively. "folder" creates or reuses a subfolder, "node" adds an
   * operation entry, "default" copies the built-in tree, and any other tag is ignored.
   */
  private void load(OpTreeNode parentNode, Element parentElem, Map<String, String> i18n, Path imagePath) {
    for (Element elem : XmlUtility.elements(parentElem)) {
      switch (elem.getTagName()) {
      case "folder": {
        String id = elem.getAttribute("id");
        String name = elem.getAttribute("name");
        name = i18n.getOrDefault(name, name);

        String icon = elem.getAttribute("icon");
        String smallIcon = elem.getAttribute("smallIcon");

        OpTreeNode folder;
        // Folders are matched by id within one parent, so two folder elements with the same id are
        // merged. The later element's children are appended, and its name and icons are ignored.
        folder = parentNode.getChildById(id);
        if (folder == null) {
          // Plugin icons are resolved to Icon objects only when a base path exists. Otherwise the
          // raw icon strings are passed to OpTreeNode.folder. An empty small icon falls back to
          // the large icon's name.
          if (imagePath != null && (icon.startsWith("plugin:") || smallIcon.startsWith("plugin:"))) {
            if (StringUtils.isEmpty(smallIcon)) {
              smallIcon = icon;
            }
            Icon smIcon = resolveIcon(smallIcon, true, imagePath);
            Icon lgIcon = resolveIcon(icon, false, imagePath);
            folder = OpTreeNode.folder(id, name, smIcon, lgIcon);
          } else {
            folder = OpTreeNode.folder(id, name, smallIcon, icon);
          }
          parentNode.add(folder);
        }

        load(folder, elem, i18n, imagePath);
        break;
      }
      case "node":
        String modelName = elem.getAttribute("name");
        modelName = i18n.getOrDefault(modelName, modelName);
        if (modelName.isEmpty()) {
          modelName = null;
        }
        // An empty or missing name attribute is passed as null. The element's text content is
        // passed unchanged as the model reference.
        parentNode.add(OpTreeNode.model(modelName, elem.getTextContent()));
        break;
      case "default":
        // Appends a copy of every node the default tree iterates over, so the same nodes are not
        // attached under two parents.
        for (OpTreeNode node : defaultNode) {
          parentNode.add(node.copy());
        }
        break;
      }
    }
  }

  private Icon resolveIcon(String iconName, boolean smallIcon, Path imagePath) {
    // Example: "plugin:img/a.png" with base path P loads an ImageIcon from the absolute form of
    // P/img/a.png. Any other name goes to OpClass, so category keys and plain file names both
    // resolve to bundled icons.
    if (iconName.startsWith("plugin:")) {
      iconName = iconName.substring("plugin:".length());
      return new ImageIcon(imagePath.resolve(iconName).toAbsolutePath().toString());
    } else {
      return smallIcon ? OpClass.getSmallIcon(iconName) : OpClass.getIcon(iconName);
    }
  }

  /**
   * Reads only the first YAML document in each .yml or .yaml file. A file that fails to read or
   * parse is logged as a warning and skipped, without stopping the others. A null directory
   * listing adds nothing.
   */
  private void loadAddons(File directory) {
    File[] files = directory.listFiles();
    if (files == null) {
      return;
    }

    for (File file : files) {
      String[] extensions = new String[] { "yml", "yaml" };

      if (FilenameUtils.isExtension(file.getName(), extensions)) {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
          Iterable<Object> documents = new YamlEx().loadAll(fileInputStream);

          if (documents.iterator().hasNext()) {
            Object document = documents.iterator().next();
            // The inner try gives a separate log message when the file was read but building the
            // addon from its document failed.
            try {
              RAddonBuilderModel builder = new RAddonBuilderModel(null);
              builder.load(document);
              RAddonOpData data = builder.getModelData(file.getName());
              RAddonOp model = new RAddonOp(data);
              add(addon, model);
            } catch (Exception e) {
              LOGGER.log(Level.WARNING, "Failed to read document in file: " + file.getPath(), e);
            }
          }
        } catch (Exception e) {
          LOGGER.log(Level.WARNING, "Failed to read: " + file.getPath(), e);
        }
      }
    }
  }

  /**
   * Resources are loaded before the operation is registered. An id that is already present is
   * overwritten, so the last operation added with an id is the prototype getInstance copies.
   */
  private void add(OpTreeNode node, Operation... models) {
    for (Operation model : models) {
      model.loadResource();
      node.add(OpTreeNode.model(model));
      idToModelMap.put(model.getId(), model);
    }
  }

  /**
   * Registers only a class. getInstance creates an instance from it the first time the id is
   * requested.
   */
  public void add(String id, Class<? extends Operation> model) {
    idToModelMap.put(id, model);
  }

  /**
   * Registers a prototype without placing it in any tree.
   */
  public void add(Operation model) {
    model.loadResource();
    idToModelMap.put(model.getId(), model);
  }

  /**
   * Searches the addon folder for a node whose model has the same id, skipping nodes without a
   * valid model. A match has its model replaced in place and keeps its position; otherwise the
   * model is appended as a new addon entry.
   */
  public void updateAddonModel(Operation model) {
    OpTreeNode node = null;
    Enumeration<?> e = addon.children();
    while (e.hasMoreElements()) {
      OpTreeNode n = (OpTreeNode) e.nextElement();
      if (n.isModelValid()) {
        if (n.getModel().getId().equals(model.getId())) {
          node = n;
          break;
        }
      }
    }
    if (node != null) {
      model.loadResource();
      node.setModel(model);
      idToModelMap.put(model.getId(), model);
    } else {
      add(addon, model);
    }
  }

  public List<OpTreeNode> getTrees() {
    return trees;
  }

  public OpTreeNode getDefaultNode() {
    return defaultNode;
  }

  public OpTreeNode getAddon() {
    return addon;
  }

  public void addToAddon(Operation model) {
    add(addon, model);
  }

  /**
   * The map holds one entry per id, so the id is dropped for every tree using it. Later
   * getInstance calls for that id fall back to Class.forName.
   */
  public void removeAddon(OpTreeNode node) {
    addon.remove(node);
    idToModelMap.remove(node.getModel().getId());
  }

  public void setCurrentTreeNode(OpTreeNode currentTreeNode) {
    // Compares by identity, so setting the node that is already current fires no event.
    if (this.currentTreeNode != currentTreeNode) {
      this.currentTreeNode = currentTreeNode;
      eventSupport.dispatchEvent();
    }
  }

  public OpTreeNode getCurrentTreeNode() {
    return currentTreeNode;
  }

  /**
   * Names starting with "R:" are shortened names for classes in the core R package, e.g. "R:RSort"
   * becomes com.cysalix.rflow.core.app.r.RSort. Returns a copy of the prototype, never the
   * registered object itself, or null on any failure.
   */
  public Operation getInstance(String className) {
    if (className.startsWith(R_PREFIX)) {
      className = "com.cysalix.rflow.core.app.r." + className.substring(R_PREFIX.length());
    }

    // A name found in the map skips class loading. Otherwise the name is treated as a fully
    // qualified class name.
    Object clazz = idToModelMap.get(className);
    if (clazz == null) {
      try {
        // An unknown class name throws here, and the catch returns null.
        Class<?> loadedClass = Class.forName(className);

        // Loading the class may have registered the model.
        clazz = idToModelMap.get(className);
        if (clazz instanceof Operation) {
          return ((Operation) clazz).copy();
        }

        // Requires an accessible no-argument constructor. Any failure to instantiate ends in the
        // catch and returns null.
        Object newInstance = loadedClass.newInstance();
        if (!(newInstance instanceof Operation)) {
          return null;
        }

        // If this model has not been register yet, add to the id map.
        Operation model = (Operation) newInstance;
        // The instance's own id can differ from the class name used for the lookup, so the map is
        // checked again under that id.
        clazz = idToModelMap.get(model.getId());
        if (clazz instanceof Operation) {
          return ((Operation) clazz).copy();
        }
        // A new id registers this instance as the prototype and returns a copy of it. If a Class
        // is already mapped under the id, the fresh instance is returned without being registered.
        if (!idToModelMap.containsKey(model.getId())) {
          add(model);
          model = model.copy();
        }
        return model;
      } catch (Exception e) {
        return null;
      }
    } else {
      try {
        if (clazz instanceof Operation) {
          return ((Operation) clazz).copy();
        }
        // A map value that is neither an Operation nor a Class gives null.
        if (!(clazz instanceof Class)) {
          return null;
        }

        Object instance = ((Class<?>) clazz).newInstance();
        if (!(instance instanceof Operation)) {
          return null;
        }

        // If this model has not been register yet, add to the id map.
        Operation model = (Operation) instance;
        clazz = idToModelMap.get(model.getId());
        if (clazz instanceof Operation) {
          // While we create a new model, this model is registered.
          return ((Operation) clazz).copy();
        } else if (clazz == null) {
          add(model);
          model = model.copy();
        }
        return model.copy();
      } catch (Exception e) {
        return null;
      }
    }
  }

  /**
   * Handlers are notified from setCurrentTreeNode, and only when the current tree actually
   * changes.
   */
  public void addChangeEventHandler(ChangeEventHandler handler) {
    eventSupport.addEventHandler(handler);
  }

  public void removeChangeEventHandler(ChangeEventHandler handler) {
    eventSupport.removeEventHandler(handler);
  }
}
