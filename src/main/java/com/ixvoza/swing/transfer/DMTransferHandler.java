/*
 * Base Swing TransferHandler for camera drag-and-drop. Subclasses supply createTransferable,
 * importData, exportDone and canImport, and can use the two static helpers to build a
 * DMTransferable. Each helper asks its source for data and returns null when there is none.
 * Otherwise it registers two payloads: one carries the in-process object and the other the
 * serializable handle form.
 */
package com.ixvoza.swing.transfer;

import com.ixvoza.domainclasses.DMCamera;
import com.ixvoza.transfer.DMCameraListSource;
import com.ixvoza.transfer.DMCameraSource;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public abstract class DMTransferHandler extends TransferHandler {
	@Override
	public int getSourceActions(final JComponent component) {
        // Sources allow both copy and move, and the action actually chosen reaches exportDone.
        return COPY_OR_MOVE;
	}

	@Override
	abstract protected Transferable createTransferable(final JComponent c);

	public static DMTransferable createDMCameraTransferable(final JComponent sourceComponent,
			                                                final DMCameraSource dmCameraSource) {
		final DMCamera dmCamera = dmCameraSource.getDMCamera();
		// When createTransferable returns null, Swing starts no transfer.
		if (dmCamera == null) {
			return null;
		} else {
			final DMTransferable dmTransferable = new DMTransferable();
			// Registration order sets flavour order, so camera data comes first and the handle
			// second.
			dmTransferable.setTransferData(new DMCameraAndSourceComponentTransferData(sourceComponent,
	                                                                 				dmCamera),
			                               DMTransferable.CAMERA_DATA_FLAVOUR);
			// The handle flavour is the serializable form of the same camera.
			dmTransferable.setTransferData(dmCamera.getCameraHandle(),
					                       DMTransferable.CAMERA_HANDLE_DATA_FLAVOUR);
			return dmTransferable;
		}
	}
	
	public static DMTransferable createDMCameraListTransferable(final JComponent sourceComponent,
			                                                    final DMCameraListSource dmCameraListSource) {
		final List dmCameraList = dmCameraListSource.getDMCameraList();
		// Only a null list aborts, so an empty list still yields a transferable.
		if (dmCameraList == null) {
			return null;
		} else {
			final DMTransferable dmTransferable = new DMTransferable();
			dmTransferable.setTransferData(new DMCameraListAndSourceComponentTransferData(sourceComponent),
	                                                                 				      DMTransferable.CAMERA_LIST_DATA_FLAVOUR);
			dmTransferable.setTransferData(new DMCameraHandleList(),
					                       DMTransferable.CAMERA_HANDLE_LIST_DATA_FLAVOUR);
			return dmTransferable;
		}
	}

	@Override
	abstract public boolean importData(final JComponent component,
			                           final Transferable transferable);

	@Override
	abstract protected void exportDone(final JComponent source,
                                       final Transferable data,
                                       final int action);

	@Override
	abstract public boolean canImport(final JComponent component,
			                          final DataFlavor[] flavors);
}
