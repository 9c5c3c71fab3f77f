package org.jboss.invocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * The object stream JBoss Cache 1.4 (TreeCache marshalling and state transfer) reads replicated
 * values with. It came with JBoss 4's jboss-j2se jar, which is not on Maven Central; this is the
 * same stream: a plain ObjectInputStream that resolves classes through the thread's context
 * class loader first.
 */
public class MarshalledValueInputStream extends ObjectInputStream {

	public MarshalledValueInputStream(InputStream is) throws IOException {
		super(is);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass v) throws IOException, ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				return Class.forName(v.getName(), false, loader);
			} catch (ClassNotFoundException e) {
				// fall back to the default resolution below
			}
		}
		return super.resolveClass(v);
	}
}
