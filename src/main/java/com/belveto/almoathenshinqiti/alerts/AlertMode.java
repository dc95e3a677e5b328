package com.belveto.almoathenshinqiti.alerts;

/**
 * Tri-state alert mode: sound, vibration or off.
 */
public enum AlertMode {
    SOUND, VIBRATE, OFF;

    /** Cycle in the order: sound → vibration → off → sound. */
    public AlertMode next() {
        switch (this) {
            case SOUND:   return VIBRATE;
            case VIBRATE: return OFF;
            // OFF shares the default branch, so the cycle always wraps back to SOUND.
            case OFF:
            default:      return SOUND;
        }
    }
}
