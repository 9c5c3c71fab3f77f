/*
 * Serializable payload registered under the camera handle list flavour.
 */
package com.ixvoza.swing.transfer;

import java.io.Serializable;

public class DMCameraHandleList implements Serializable
{
}
