package org.jboss.invocation;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The object stream JBoss Cache 1.4 (TreeCache marshalling and state transfer) writes replicated
 * values with. It came with JBoss 4's jboss-j2se jar, which is not on Maven Central; this is the
 * same stream, a plain ObjectOutputStream, read back by MarshalledValueInputStream.
 */
public class MarshalledValueOutputStream extends ObjectOutputStream {

	public MarshalledValueOutputStream(OutputStream os) throws IOException {
		super(os);
	}
}
