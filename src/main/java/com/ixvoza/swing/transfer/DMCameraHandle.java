/*
 * Serializable snapshot of a camera's server address and number, taken at construction.
 * DMCamera.getDMCamera(handle) maps it back to the shared instance for that pair.
 */
package com.ixvoza.swing.transfer;

import com.ixvoza.domainclasses.DMCamera;

import java.io.Serializable;
import java.net.InetAddress;

public class DMCameraHandle implements Serializable
{
	private final int refCameraNumber;
	private final InetAddress serverAddress;

	public DMCameraHandle(final DMCamera dmCamera) {
		this.refCameraNumber = dmCamera.getCameraNumber();
		this.serverAddress = dmCamera.getServerAddress();
	}

	public int getCameraNumber() {
		return this.refCameraNumber;
	}

	public InetAddress getServerAddress() {
		return this.serverAddress;
	}
}
