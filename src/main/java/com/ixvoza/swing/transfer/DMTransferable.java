/*
 * Holds an ordered set of payloads, each tagged with a DataFlavor, and serves them through the AWT
 * Transferable interface. setTransferData appends to two parallel Vectors, and lookups scan them
 * in insertion order. DMTransferHandler registers these four flavour constants, and importers
 * check for them.
 */
package com.ixvoza.swing.transfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

public class DMTransferable implements Transferable {
	/**
	 * DataFlavor equality compares MIME type and representation class, so these four flavours are
	 * told apart by their classes. The name is only for display.
	 */
	public static final DataFlavor CAMERA_DATA_FLAVOUR = new DataFlavor(DMCameraAndSourceComponentTransferData.class,
		                                                                "dmCamera");
	public static final DataFlavor CAMERA_LIST_DATA_FLAVOUR = new DataFlavor(DMCameraListAndSourceComponentTransferData.class,
			                                                                 "dmCameraList");
	public static final DataFlavor CAMERA_HANDLE_DATA_FLAVOUR = new DataFlavor(DMCameraHandle.class,
                                                                               "dmCameraHandle");
	public static final DataFlavor CAMERA_HANDLE_LIST_DATA_FLAVOUR = new DataFlavor(DMCameraHandleList.class,
			                                                                        "dmCameraCollection");
	/**
	 * Next free slot, which always equals the size of both Vectors.
	 */
	private int index = 0;
	private Vector transferData = new Vector();
	private Vector dataFlavours = new Vector();

	public void setTransferData(final Object transferData,
			                    final DataFlavor dataFlavour) {
		// Grows each Vector by one. For example, after two calls index is 2 and both Vectors hold
		// two entries.
		this.transferData.setSize(this.index + 1);
		this.transferData.set(this.index, transferData);

		this.dataFlavours.setSize(this.index + 1);
		this.dataFlavours.set(this.index, dataFlavour);

		this.index++;
	}

	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException,
	                                                              IOException {
		for (int i = 0; i < this.transferData.size(); i++) {
			// The first match wins, so a flavour added twice returns its earlier payload.
			if (this.dataFlavours.get(i).equals(flavor)) {
				return this.transferData.get(i);
			}
		}
		
		throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors() {
		final DataFlavor[] dataFlavoursArray = new DataFlavor[this.dataFlavours.size()];
        
		for (int i = 0; i < this.dataFlavours.size(); i++) {
			dataFlavoursArray[i] = (DataFlavor)this.dataFlavours.get(i);
		}
		
        return dataFlavoursArray;
	}

	public boolean isDataFlavorSupported(final DataFlavor flavour) {
		for (int i = 0; i < this.dataFlavours.size(); i++) {
			if (this.dataFlavours.get(i).equals(flavour)) {
				return true;
			}
		}
		
		return false;
	}
}
