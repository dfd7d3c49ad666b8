/*
 * Offers a stream of enhanced metafile image data on a clipboard under one custom flavor.
 * installEmfFlavor maps that flavor to the native ENHMETAFILE format in the default
 * SystemFlavorMap. A clipboard reads the data through getTransferData, and the stream is closed
 * and dropped when ownership is lost.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * <p>
 * <strong>EnhancedMetaFile を Transferable として扱えるようにするクラスです。</strong>
 * </p>
 *
 */
public class EmfSelection implements Transferable, ClipboardOwner {

    /**
     * Emf Flavor
     */
    public static final DataFlavor EMF_FLAVOR = new DataFlavor("image/x-emf", "emf");

    /**
     * SystemFlavorMap を変更して、EmfFlavor を新設します。
     */
    public static void installEmfFlavor() {

        FlavorMap flavorMap = SystemFlavorMap.getDefaultFlavorMap();

        // only a SystemFlavorMap can be changed
        if (!(flavorMap instanceof SystemFlavorMap)) {
            // Only a SystemFlavorMap offers setNativesForFlavor; any other map leaves the flavor
            // unmapped.
            return;
        }

        // map the flavor to the native ENHMETAFILE format
        ((SystemFlavorMap) flavorMap).setNativesForFlavor(EMF_FLAVOR, new String[] {"ENHMETAFILE"});
    }

    /**
     * 画像データ
     */
    protected InputStream data;

    /**
     *
     * Constructor
     *
     * @param data
     */
    public EmfSelection(final InputStream data) {
        this.data = data;
    }

    /**
     * Release Data
     */
    @Override
    public void lostOwnership(final Clipboard clipboard, final Transferable contents) {

        try {
            // The selection owns the stream and closes it once another owner takes the clipboard;
            // a failure to close is ignored.
            data.close();
        } catch (IOException e) {
            // do nothing
        }

        // From here on, getTransferData returns null for the supported flavor.
        data = null;
    }

    /**
     * Transferable override methods.
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // A new array is built on each call, so a caller that alters it cannot affect later calls.
        DataFlavor[] types = {EMF_FLAVOR};
        return types;
    }

    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor) {
        return EMF_FLAVOR.equals(flavor);
    }

    @Override
    public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {

        if (isDataFlavorSupported(flavor)) {
            // Each call hands back the same stream object, so a second reader sees only what the
            // first left unread.
            return data;
        }

        else {
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
