/*
 * Exposes one constant version string, which CameraDataTypeImpl references through its version
 * field.
 */
package com.selsara.utils.sitemap.jaxb.impl;

public class JAXBVersion {

    public final static String version = "1.0.4";

}
