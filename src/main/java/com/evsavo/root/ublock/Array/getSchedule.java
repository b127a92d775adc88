package com.evsavo.root.ublock.Array;

/**
 * One schedule entry: the display type to run and its duration in minutes.
 */
public class getSchedule {
    private String type, duration;

    public getSchedule() {
    }

    public String getType() {
        return type;
    }

    public String getDuration() {
        return duration;
    }
}
