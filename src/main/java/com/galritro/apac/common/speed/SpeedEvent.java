package com.galritro.apac.common.speed;

import com.galritro.apac.common.gps.GpsData;

/**
 * One speed check result: the GPS fix it was made on, its outcome and the speed limit's origin.
 */
public class SpeedEvent {
    public enum EventType {SPEED_UNAVAILABLE, SPEED_NORMAL, SPEED_EXCEED, SPEED_AND_TIME_EXCEED}

    /**
     * Fields are final and set once; the constructor checks nothing, so any of them may be null.
     */
    public final GpsData gpsData;
    public final EventType eventType;
    public final String origin;

    public SpeedEvent(GpsData gpsData, EventType eventType, String origin) {
        this.gpsData = gpsData;
        this.eventType = eventType;
        this.origin = origin;
    }
}
