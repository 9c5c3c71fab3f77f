/*
 * Kinds of alarm change that an AlarmsEvent can carry.
 */
package uk.org.minerio.edp2.client;

public enum AlarmsEventType {
	ALARMS_RAISED,
	ALARMS_ACCEPTED,
	ALARMS_CLOSING,
	ALARMS_CLOSED,
	ALARMS_UPDATED
}
