/*
 * Serves as the JAXB context for the site map interfaces and creates their implementation objects.
 * Static initialization builds grammarInfo from two maps. The static block then pairs each content
 * interface with its implementation class name and binds the SiteMap root element to the SiteMap
 * interface. Each constructed context receives that one static grammarInfo. The static create
 * methods use new on the implementation classes directly, while newInstance, getProperty and
 * setProperty only call the superclass.
 */
package com.selsara.utils.sitemap.jaxb;

import com.sun.tools.xjc.runtime.GrammarInfo;
import com.sun.tools.xjc.runtime.GrammarInfoImpl;

import java.util.HashMap;

import javax.xml.bind.JAXBException;
import javax.xml.bind.PropertyException;
import javax.xml.namespace.QName;

public class ObjectFactory
  extends com.sun.tools.xjc.runtime.DefaultJAXBContextImpl
{

  /**
   * Capacity 16 with load factor 0.75 gives a resize threshold of 12, so the nine entries fit
   * without rehashing.
   */
  private static HashMap defaultImplementations = new HashMap(16, 0.75F);
  /**
   * Maps a root element name to the interface it binds to; only SiteMap is registered.
   */
  private static HashMap rootTagMap = new HashMap();

  /**
   * Static fields initialize in textual order, so both maps are still empty here and are filled by
   * the static block afterwards; assigning a new map to either field later would leave this
   * grammar with the old object.
   */
  public static final GrammarInfo grammarInfo = new GrammarInfoImpl(rootTagMap, defaultImplementations, com.selsara.utils.sitemap.jaxb.ObjectFactory.class);

  public static final Class version = com.selsara.utils.sitemap.jaxb.impl.JAXBVersion.class;

  public ObjectFactory()
  {
    // Every context instance shares the single static grammarInfo.
    super(grammarInfo);
  }

  /**
   * Adds no behaviour; it only passes the interface to the superclass.
   */
  public Object newInstance(java.lang.Class javaContentInterface)
    throws JAXBException
  {
    return super.newInstance(javaContentInterface);
  }

  public Object getProperty(String name)
    throws PropertyException
  {
    return super.getProperty(name);
  }

  public void setProperty(String name, Object value)
    throws PropertyException
  {
    super.setProperty(name, value);
  }

  /**
   * These create methods never consult defaultImplementations or any context instance, so renaming
   * an implementation class means changing both its create method and its map entry.
   */
  public static SiteMapComponentType createSiteMapComponentType()
    throws JAXBException
  {
    return new com.selsara.utils.sitemap.jaxb.impl.SiteMapComponentTypeImpl();
  }

  public static SiteMap createSiteMap()
    throws JAXBException
  {
    return new com.selsara.utils.sitemap.jaxb.impl.SiteMapImpl();
  }

  public static CameraDataType createCameraDataType()
    throws JAXBException
  {
    return new com.selsara.utils.sitemap.jaxb.impl.CameraDataTypeImpl();
  }

  public static MapComponentType createMapComponentType()
    throws JAXBException
  {
    return new com.selsara.utils.sitemap.jaxb.impl.MapComponentTypeImpl();
  }

  public static SiteMapType createSiteMapType()
    throws JAXBException
  {
    return new com.selsara.utils.sitemap.jaxb.impl.SiteMapTypeImpl();
  }

  public static UnitDataType createUnitDataType()
    throws JAXBException
  {
    return new com.selsara.utils.sitemap.jaxb.impl.UnitDataTypeImpl();
  }

  public static UnitLeafType createUnitLeafType()
    throws JAXBException
  {
    return new com.selsara.utils.sitemap.jaxb.impl.UnitLeafTypeImpl();
  }

  public static CameraLeafType createCameraLeafType()
    throws JAXBException
  {
    return new com.selsara.utils.sitemap.jaxb.impl.CameraLeafTypeImpl();
  }

  public static CameraGroupLeafType createCameraGroupLeafType()
    throws JAXBException
  {
    return new com.selsara.utils.sitemap.jaxb.impl.CameraGroupLeafTypeImpl();
  }

  /**
   * Runs after grammarInfo has been built; a new content interface needs an entry here as well as
   * a create method above.
   */
  static
  {
    // maps each content interface to the name of its implementation class
    defaultImplementations.put(com.selsara.utils.sitemap.jaxb.SiteMapComponentType.class, "com.selsara.utils.sitemap.jaxb.impl.SiteMapComponentTypeImpl");
    defaultImplementations.put(com.selsara.utils.sitemap.jaxb.SiteMap.class, "com.selsara.utils.sitemap.jaxb.impl.SiteMapImpl");
    defaultImplementations.put(com.selsara.utils.sitemap.jaxb.CameraDataType.class, "com.selsara.utils.sitemap.jaxb.impl.CameraDataTypeImpl");
    defaultImplementations.put(com.selsara.utils.sitemap.jaxb.MapComponentType.class, "com.selsara.utils.sitemap.jaxb.impl.MapComponentTypeImpl");
    defaultImplementations.put(com.selsara.utils.sitemap.jaxb.SiteMapType.class, "com.selsara.utils.sitemap.jaxb.impl.SiteMapTypeImpl");
    defaultImplementations.put(com.selsara.utils.sitemap.jaxb.UnitDataType.class, "com.selsara.utils.sitemap.jaxb.impl.UnitDataTypeImpl");
    defaultImplementations.put(com.selsara.utils.sitemap.jaxb.UnitLeafType.class, "com.selsara.utils.sitemap.jaxb.impl.UnitLeafTypeImpl");
    defaultImplementations.put(com.selsara.utils.sitemap.jaxb.CameraLeafType.class, "com.selsara.utils.sitemap.jaxb.impl.CameraLeafTypeImpl");
    defaultImplementations.put(com.selsara.utils.sitemap.jaxb.CameraGroupLeafType.class, "com.selsara.utils.sitemap.jaxb.impl.CameraGroupLeafTypeImpl");
    // The empty namespace URI makes the key an unqualified SiteMap element, so a root element in
    // any namespace has a different QName.
    rootTagMap.put(new QName("", "SiteMap"), com.selsara.utils.sitemap.jaxb.SiteMap.class);
  }

}
