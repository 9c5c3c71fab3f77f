/*
 * The root SiteMap element: a site map type that is also a JAXB element.
 */
package com.selsara.utils.sitemap.jaxb;

public interface SiteMap extends javax.xml.bind.Element, SiteMapType {}
