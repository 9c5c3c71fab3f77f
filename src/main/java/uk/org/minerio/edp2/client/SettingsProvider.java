package uk.org.minerio.edp2.client;

/**
 * Supplies the Settings a client should use (the newer form of EdpSettingsProvider).
 */
public interface SettingsProvider {
	
	/**
	 * The Settings a client should use; implementers may build a new one on each call.
	 */
	public Settings getEdpSettings();

}
