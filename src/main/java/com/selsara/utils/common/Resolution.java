package com.selsara.utils.common;

/**
 * The camera image resolution a site map item asks for.
 */
public enum Resolution {
    /**
     * The combo box in CameraEditDialog lists these in this order, but it maps them explicitly and
     * not by ordinal.
     */
    HIGH,
    MEDIUM,
    LOW
}
