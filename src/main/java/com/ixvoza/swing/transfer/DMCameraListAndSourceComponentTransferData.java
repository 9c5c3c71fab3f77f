/*
 * Payload registered under the camera list data flavour.
 */
package com.ixvoza.swing.transfer;

import javax.swing.JComponent;

public class DMCameraListAndSourceComponentTransferData
{
	public DMCameraListAndSourceComponentTransferData(final JComponent sourceComponent) {
		
	}
}
