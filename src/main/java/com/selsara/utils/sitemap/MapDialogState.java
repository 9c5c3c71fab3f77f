/*
 * Declares three distinct int constants, 0, 1 and 2, for map dialog states.
 */
package com.selsara.utils.sitemap;

public interface MapDialogState
{
	public static final int CANCEL = 0;
	public static final int OK = 1;
	public static final int DELETE = 2;
}
