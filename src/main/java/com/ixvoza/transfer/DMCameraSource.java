package com.ixvoza.transfer;

import com.ixvoza.domainclasses.DMCamera;

/** 
 * Basic ancestor interface for classes wanting to supply camera settings data  
 * to clients wishing to receive the data. 
 * 
 */

public interface DMCameraSource  {
	/**
	 * Implementations decide whether a fresh or shared DMCamera is returned.
	 */
	public DMCamera getDMCamera();
}
