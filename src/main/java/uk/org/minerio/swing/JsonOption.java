/*
 * Selects the transfer that JsonMenu runs; IMAGESERVER_IMPORT reaches only the default branch.
 */
package uk.org.minerio.swing;

public enum JsonOption {
	IMAGESERVER_EXPORT, IMAGESERVER_IMPORT, STOREDSITES_EXPORT, STOREDSITES_IMPORT;
}
