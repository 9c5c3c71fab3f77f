/*
 * Lets an object create the handler that unmarshals it for a context.
 */
package com.selsara.utils.sitemap.jaxb.impl.runtime;

public interface UnmarshallableObject {
    UnmarshallingEventHandler createUnmarshaller( UnmarshallingContext context );
}
