package com.ixvoza.transfer;

import java.util.List;

/**
 * Basic ancestor interface for classes wanting to supply a list of camera to 
 * clients wishing to receive the list.
 */
public interface DMCameraListSource {
    /**
     * Callers get a raw List, so element types are not checked at compile time.
     */
    public List getDMCameraList();
}
