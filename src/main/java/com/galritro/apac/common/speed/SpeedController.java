/*
 * Turns a stream of GPS fixes into a speed status and listener callbacks. onGPS converts each fix
 * from metres per second to km/h, classifies the result against speedLimit and speedLimitOffset,
 * and, once the speed first reaches limit plus offset, schedules alarmRunner to promote the status
 * to ALARM after overSpeedTimeFrame milliseconds. Both the alarm timer and the listener dispatch
 * run through one Handler. The no-argument Handler constructor binds that Handler to the Looper of
 * the constructing thread, so the object must be built on a looper thread, and all callbacks
 * arrive on that thread. The setters can reset the status to UNKNOWN, which lets the next fix
 * restart the alarm timer.
 */
package com.galritro.apac.common.speed;

import android.os.Handler;
import android.util.Log;

import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.gps.GpsNotify;
import com.galritro.apac.common.gps.MovementData;

/**
 * This class keeps track of the current speed, speedLimit, speedLimitOffset
 * and the time allowed above the offset speed.
 * <p/>
 * On each GPS update it sets the current status to NORMAL, OVERSPEED or
 * OVER_OFFSET_SPEED. If the speed stays at or above (speedLimit + speedLimitOffset)
 * for overSpeedTimeFrame, the status is set to ALARM.
 */
public class SpeedController implements GpsNotify {
    private static final String LOG_TAG = "SpeedController";
    public String speedLimitOrigin;
    protected SpeedChangeListener speedListener;
    protected float speedLimit, speedLimitOffset;
    protected long overSpeedTimeFrame;
    protected GpsData latestGpsData;
    /**
     * Acts as a ceiling for setSpeedLimit only; the constructor stores speedLimit without clamping
     * it.
     */
    protected int fixedMaxSpeedLimit;
    private String updateAction;
    /**
     * Starts at -1, so getSpeed returns -1 until the first valid fix arrives. Invalid fixes return
     * before this field is assigned, so it keeps the last valid km/h value.
     */
    private float currentSpeed = -1;
    private float lastValidSetCurrentSpeed = -1;
    private boolean isValid;
    private boolean preciseSpeed;
    /**
     * When true, an ALARM status survives invalid fixes, and resetStatus plus the limit and
     * time-frame setters leave the status untouched.
     */
    private boolean maintainStatus;

    Status currentStatus = Status.NORMAL;
    Handler handler = new Handler();
    /**
     * Runs after the delay and checks the state again, because later fixes may have lowered the
     * speed or changed the status in the meantime. Those later paths also remove this callback, so
     * in most cases it fires only if the speed stayed at or above limit plus offset.
     */
    Runnable alarmRunner = new Runnable() {
        @Override
        public void run() {
            Log.v(LOG_TAG, "Alarm Time exceed. Checking the current speed before setting alarm status.");
            if (currentStatus == Status.OVER_OFFSET_SPEED && currentSpeed >= (speedLimit + speedLimitOffset)) {
                Log.v(LOG_TAG, "Alarm Time exceed. Still over the offset speed. Setting the status to Alarm");
                setStatus(Status.ALARM);
            }
        }
    };

    /**
     * UNKNOWN is set on invalid fixes and on resets; each later valid fix replaces it with a
     * status it classifies.
     */
    public enum Status {UNKNOWN, NORMAL, OVERSPEED, OVER_OFFSET_SPEED, ALARM}


    public SpeedController(float speedLimit, float speedLimitOffset, long overSpeedTime, SpeedChangeListener speedListener, boolean maintainStatus, boolean preciseSpeed, String speedLimitOrigin) {
        this.speedLimit = speedLimit;
        this.speedLimitOffset = speedLimitOffset;
        this.overSpeedTimeFrame = overSpeedTime;
        this.speedListener = speedListener;
        this.fixedMaxSpeedLimit = Integer.MAX_VALUE;
        isValid = false;
        this.maintainStatus = maintainStatus;
        this.preciseSpeed = preciseSpeed;
        this.speedLimitOrigin = speedLimitOrigin;
    }

    public SpeedController(float speedLimit, float speedLimitOffset, long overSpeedTime, SpeedChangeListener speedListener, String speedLimitOrigin) {
        // Uses the defaults maintainStatus = true and preciseSpeed = false, which means whole km/h
        // values.
        this(speedLimit, speedLimitOffset, overSpeedTime, speedListener, true, false, speedLimitOrigin);
    }

    private synchronized void setStatus(Status status) {
        this.currentStatus = status;
    }

    public void resetStatus() {
        if (!maintainStatus) {
            setStatus(Status.UNKNOWN);
        }
    }

    public void start() {
    }

    public void stop() {
    }

    public Status getStatus() {
        return currentStatus;
    }

    @Override
    public void onGPS(GpsData data) {
        latestGpsData = data;
        // On an invalid fix, any pending alarm is cancelled. An existing ALARM is kept only when
        // maintainStatus is set; every other status drops to UNKNOWN.
        if (!data.isValid()) {
            Log.i(LOG_TAG, "Invalid speed");
            handler.removeCallbacks(alarmRunner);
            if (currentStatus != Status.ALARM || !maintainStatus) {
                setStatus(Status.UNKNOWN);
            }
            isValid = false;
            triggerEvent(data, SpeedEvent.EventType.SPEED_UNAVAILABLE);
            return;
        }
        if (!isValid) {
            isValid = true;
        }
        float currentSp;
        if (!preciseSpeed) {
            // Float.intValue truncates toward zero. For example, 16.9 m/s becomes 60.84 km/h,
            // which is stored as 60.
            currentSp = Float.valueOf(data.getSpeed() * 3.6f).intValue();// to KMPH
        } else {
            currentSp = (data.getSpeed() * 3.6f);// to KMPH
        }
        // A limit of zero or below means no limit, so every valid fix reports NORMAL. This branch
        // does not remove a pending alarmRunner.
        if (speedLimit <= 0) {// no limit set
            Log.i(LOG_TAG, "No speedLimit Set. sending Normal_Speed");
            setStatus(Status.NORMAL);
            triggerEvent(data, SpeedEvent.EventType.SPEED_NORMAL);
        } else if ((currentSp <= speedLimit && speedLimitOffset != 0) || (currentSp < speedLimit && speedLimitOffset == 0)) {
            Log.i(LOG_TAG, "Has SpeedLimit and speed under the Limit. sending Normal_Speed");
            setStatus(Status.NORMAL);
            handler.removeCallbacks(alarmRunner);
            triggerEvent(data, SpeedEvent.EventType.SPEED_NORMAL);
        } else if (currentSp < (speedLimit + speedLimitOffset) && speedLimitOffset != 0) {
            Log.i(LOG_TAG, "Has SpeedLimit. Speed exceed and within threshold limit.");
            setStatus(Status.OVERSPEED);
            handler.removeCallbacks(alarmRunner);
            triggerEvent(data, SpeedEvent.EventType.SPEED_EXCEED);
        } else if (currentSp >= (speedLimit + speedLimitOffset)) {// crossed the threshold
            Log.i(LOG_TAG, "SpeedLimit Set. Speed exceed by overSpeedOffset.");
            // The timer starts only on entering the over-offset range, so repeated fast fixes do
            // not push the alarm further back.
            if (!(currentStatus == Status.ALARM || currentStatus == Status.OVER_OFFSET_SPEED)) {
                Log.i(LOG_TAG, "SpeedLimit Set. Speed exceed by overSpeedOffset. starting the alarmRunner");
                setStatus(Status.OVER_OFFSET_SPEED);
                // A timer still pending from before a status reset must not cut this one short.
                handler.removeCallbacks(alarmRunner);
                if (overSpeedTimeFrame > 0) {
                    if (overSpeedTimeFrame > 1000) {
                        // For time frames over one second, the timer is scheduled 1000 ms early.
                        // For example, 10000 gives a 9000 ms delay, while 800 stays at 800.
                        handler.postDelayed(alarmRunner, overSpeedTimeFrame - 1000);
                    } else {
                        handler.postDelayed(alarmRunner, overSpeedTimeFrame);
                    }
                    // trigger SPEED_EXCEED type
                    triggerEvent(data, SpeedEvent.EventType.SPEED_EXCEED);
                } else {// trigger Alarm type
                    // there is no time frame to check and also crossed the offSet speedLimit
                    Log.v(LOG_TAG, "Alarm Time exceed when triggered. Setting the status to Alarm");
                    // A time frame of zero or less raises ALARM on the first fix that reaches
                    // limit plus offset.
                    setStatus(Status.ALARM);
                    triggerEvent(data, SpeedEvent.EventType.SPEED_AND_TIME_EXCEED);
                }
            } else if (currentStatus == Status.ALARM) {
                Log.i(LOG_TAG, "SpeedLimit Set. Speed exceed by overSpeedOffset and alarm condition also met. Sending SPEED_AND_TIME_EXCEED");
                triggerEvent(data, SpeedEvent.EventType.SPEED_AND_TIME_EXCEED);
            } else {
                Log.i(LOG_TAG, "SpeedLimit Set. Speed exceed by overSpeedOffset. waiting for timer to expire");
                triggerEvent(data, SpeedEvent.EventType.SPEED_EXCEED);
            }
        }
        // This is updated after classification, so a pending alarmRunner compares against the most
        // recent valid speed.
        currentSpeed = currentSp;
        lastValidSetCurrentSpeed = currentSp;
    }

    @Override
    public void onMovement(MovementData data) {
    }

    /**
     * The SpeedEvent is built immediately, with the origin as it stands now, but the listener call
     * is posted. It therefore runs after onGPS returns, on the Handler's looper thread, in the
     * order the fixes were posted.
     */
    private void triggerEvent(final GpsData data, final SpeedEvent.EventType eventType) {
        if (speedListener == null) return;
        final SpeedEvent event = new SpeedEvent(data, eventType, speedLimitOrigin);
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (eventType) {
                    case SPEED_UNAVAILABLE:
                        speedListener.onSpeedUnavailable();
                        break;
                    case SPEED_NORMAL:
                        speedListener.onSpeedUnderLimit(event);
                        break;
                    case SPEED_EXCEED:
                        speedListener.onOverSpeed(event);
                        break;
                    case SPEED_AND_TIME_EXCEED:
                        speedListener.onOverSpeedTimeExceed(event);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public float getSpeedLimit() {
        return speedLimit;
    }

    /**
     * Clamps the value to fixedMaxSpeedLimit; with a ceiling of 100, a request for 120 stores 100.
     * A null origin becomes "" here. The status resets only when the stored limit actually changes
     * and maintainStatus is false.
     */
    public synchronized void setSpeedLimit(float speedLimit) {
        Log.d(LOG_TAG, "Setting speed limit: " + speedLimit);
        float oldSpeedLimit = this.speedLimit;
        if (speedLimitOrigin == null) {
            speedLimitOrigin = "";
        }
        this.speedLimit = (speedLimit >= fixedMaxSpeedLimit) ? fixedMaxSpeedLimit : speedLimit;
        if (oldSpeedLimit != this.speedLimit && !maintainStatus) {
            setStatus(Status.UNKNOWN);// refresh
        }
    }

    /**
     * Unlike the single-argument overload, this stores the origin exactly as given, including
     * null, and passes it into later SpeedEvents.
     */
    public synchronized void setSpeedLimit(float speedLimit, String speedLimitOrigin) {
        Log.d(LOG_TAG, "Setting Speed limit: " + speedLimit + " Origin: " + speedLimitOrigin);
        float oldSpeedLimit = this.speedLimit;
        this.speedLimitOrigin = speedLimitOrigin;
        this.speedLimit = (speedLimit >= fixedMaxSpeedLimit) ? fixedMaxSpeedLimit : speedLimit;
        if (oldSpeedLimit != this.speedLimit && !maintainStatus) {
            setStatus(Status.UNKNOWN);// refresh
        }
    }

    public float getSpeedLimitOffset() {
        return speedLimitOffset;
    }

    /**
     * Unlike the limit and time-frame setters, changing the offset never resets the status. The
     * new value applies from the next fix.
     */
    public void setSpeedLimitOffset(float val) {
        this.speedLimitOffset = val;
    }

    public int getFixedMaxLimit() {
        return fixedMaxSpeedLimit;
    }

    /**
     * This does not re-clamp the limit already stored; the new ceiling takes effect on the next
     * setSpeedLimit call.
     */
    public void setFixedMaxLimit(int val) {
        this.fixedMaxSpeedLimit = val;
    }

    public long getOverSpeedTimeFrame() {
        return overSpeedTimeFrame;
    }

    /**
     * The new value affects only timers started after this call; an alarmRunner already scheduled
     * keeps its original delay.
     */
    public void setOverSpeedTimeFrame(long val) {
        long oldTimeFrame = this.overSpeedTimeFrame;
        this.overSpeedTimeFrame = val;
        if (oldTimeFrame != val && !maintainStatus) {
            setStatus(Status.UNKNOWN);// refresh
        }
    }


    public int getSpeed() {
        // The cast truncates precise speeds, so 59.9 km/h is returned as 59.
        return (int) currentSpeed;
    }

    public int getLastValidSetCurrentSpeed() {
        return (int) lastValidSetCurrentSpeed;
    }

    public boolean getIsValid() {
        return isValid;
    }


    public GpsData getLatestGpsData() {
        return latestGpsData;
    }

}
