package com.galritro.apac.common.speed;

/**
 * Receives SpeedController's results on its handler's thread.
 */
public interface SpeedChangeListener {
    /**
     * This is the only callback without a SpeedEvent.
     */
    void onSpeedUnavailable();

    void onSpeedUnderLimit(SpeedEvent event);

    void onOverSpeed(SpeedEvent event);

    void onOverSpeedTimeExceed(SpeedEvent event);
}
