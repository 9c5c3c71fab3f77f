package com.selsara.utils.sitemap.jaxb.impl.runtime;

import com.sun.msv.verifier.DocumentDeclaration;

/**
 * Object which is marked as allowing run-time validations must implement
 * this interface.
 */
public interface ValidatableObject extends XMLSerializable {
    /**
     * Creates a run-time validator for the given document.
     *
     * <p>
     * The documentDecl must be inflated already.
     *
     * @return
     *      always non-null.
     *      The returned object implements {@link DocumentDeclaration}
     *      but without validation functions.
     */
	DocumentDeclaration createRawValidator();
	
	/**
	 * Returns the "primary interface" implemented by this object.
	 * If the class implement more than one interface,
	 * application may get confused. So if it's the case,
	 * the implementation needs to provide this method to
	 * specify the interface most suitable for the identification of
	 * the class.
	 * 
	 * If null is returned, the Validator needs to scan super interfaces
	 * by itself.
	 */
	Class getPrimaryInterface();
}
