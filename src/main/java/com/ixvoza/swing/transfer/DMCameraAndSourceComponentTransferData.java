/*
 * Wraps a DMCamera as the payload returned for DMTransferable.CAMERA_DATA_FLAVOUR, and
 * getTransferData hands back that camera.
 */
package com.ixvoza.swing.transfer;

import com.ixvoza.domainclasses.DMCamera;

import javax.swing.JComponent;

public class DMCameraAndSourceComponentTransferData
{
	/**
	 * Private members
	 */

	private DMCamera dmCamera;

	/**
	 * Functions
	 */
	
	public DMCameraAndSourceComponentTransferData(final JComponent sourceComponent,
			                                      final DMCamera dmCamera) {
		this.dmCamera = dmCamera;
	}

	public DMCamera getTransferData() {
		return dmCamera;
	}
}
