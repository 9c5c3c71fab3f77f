/*
 * Keeps one shared DMCamera per server address and camera number, so the same pair always resolves
 * to the same instance. A static map holds a Vector for each address, indexed by camera number.
 * getDMCamera looks up or fills that slot, and handles convert back through the same lookup.
 */
package com.ixvoza.domainclasses;

import com.ixvoza.swing.transfer.DMCameraHandle;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Vector;

public class DMCamera
{
	private final InetAddress serverAddress;
	private final int cameraNumber;
	private static HashMap serverCameraLists;

	static {
		DMCamera.serverCameraLists = new HashMap();
	}
	
	/**
	 * Resolves a deserialized handle back to the shared instance.
	 */
	public static DMCamera getDMCamera(final DMCameraHandle cameraHandle) {
		return getDMCamera(cameraHandle.getServerAddress(),
				           cameraHandle.getCameraNumber());
	}
	
	public static DMCamera getDMCamera(final InetAddress serverAddress,
			                            final int cameraNumber) {
		Vector dmCameras = (Vector)DMCamera.serverCameraLists.get(serverAddress);
		if (dmCameras == null) {
			dmCameras = new Vector();
			DMCamera.serverCameraLists.put(serverAddress,
                    					   dmCameras);
		}

		// Only grow the list so cameras with higher numbers are kept
		if (dmCameras.size() <= cameraNumber) {
			// For example, camera 3 on a new address calls setSize(4), which pads slots 0 to 3
			// with null. A negative number skips this step and fails in get.
			dmCameras.setSize(cameraNumber+1);
		}

		DMCamera dmCamera = (DMCamera)dmCameras.get(cameraNumber);
		if (dmCamera == null) {
			dmCamera = new DMCamera(serverAddress, cameraNumber);
			dmCameras.set(cameraNumber, dmCamera);
		}

		return dmCamera;
	}

	private DMCamera(final InetAddress serverAddress,
			         final int cameraNumber) {
		this.serverAddress = serverAddress;
		this.cameraNumber = cameraNumber;
	}

	public InetAddress getServerAddress() {
		return this.serverAddress;
	}

	public int getCameraNumber() {
		return this.cameraNumber;
	}

	public String toString() {
		return this.serverAddress.getHostAddress() + " (" + this.cameraNumber + ")";
	}

	public DMCameraHandle getCameraHandle() {
		return new DMCameraHandle(this);
	}

	/**
	 * Identity is enough here because the factory never creates two instances for one pair.
	 */
	public boolean equals(final Object object) {
		return this == object;
	}
}
