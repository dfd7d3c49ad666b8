/*
 * Puts one EMF stream on the clipboard under a single flavor and releases that stream when the
 * clipboard takes other contents. installEmfFlavor should run first so the flavor maps to the
 * native clipboard format name. The selection then hands out the stream it was built with.
 */
package com.cysalix.rcommons.ui.common;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;

/** Emfの転送を宣言する転送オブジェクトです。
 * このクラスは、windowsでクリップボードにEnhanced metaFile(EMF)を転送
 * するために利用されます。
 * MIMEタイプとWindowsのフォーマット名を対応づけるには
 * {@link #installEmfFlavor() }を呼び出してください。
 */
public class EmfSelection implements Transferable, ClipboardOwner{
	public static final DataFlavor EMF_FLAVOR =
		new DataFlavor("image/x-emf", "emf");
	
	/** MIMEタイプをWindowsのフォーマット名に対応づけます。
	 */
	public static void installEmfFlavor(){
		FlavorMap map = SystemFlavorMap.getDefaultFlavorMap();
		// The mapping is made only when the default map is a SystemFlavorMap; otherwise the call
		// does nothing.
		if(map instanceof SystemFlavorMap){
			SystemFlavorMap smap = (SystemFlavorMap)map;
			smap.setNativesForFlavor(EMF_FLAVOR, new String[]{"ENHMETAFILE"});
		}
	}

	/** Emfのストリームを保持します。
	 */
	protected InputStream data;
	
	/** コンストラクター
	 * @param in Emfを読み出すストリームのオブジェクト
	 */
	public EmfSelection(InputStream in){
		this.data = in;
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents){
		try{
			data.close();
		}catch(IOException ex){}
		// Once ownership is lost, getTransferData returns null for the EMF flavor.
		data = null;
	}

	public DataFlavor[] getTransferDataFlavors(){
		return new DataFlavor[]{EMF_FLAVOR};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor){
		return EMF_FLAVOR.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
	{
		if(isDataFlavorSupported(flavor)){
			// Each call returns the same stream object, so every reader shares one read position.
			return data;
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
