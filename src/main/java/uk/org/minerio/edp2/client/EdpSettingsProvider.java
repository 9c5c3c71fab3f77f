/*
 * Source of EdpSettings for callers that need connection settings.
 */
package uk.org.minerio.edp2.client;

public interface EdpSettingsProvider {
	
	public EdpSettings getEdpSettings();

}
