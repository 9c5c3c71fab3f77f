/*
 * A site map component subtype that adds no members of its own.
 */
package com.selsara.utils.sitemap.jaxb;

public interface MapComponentType extends SiteMapComponentType
{
}
