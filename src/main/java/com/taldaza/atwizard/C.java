package com.taldaza.atwizard;

/**
 * Constants of the ATWizard application.
 */
public interface C {
    /* Types of Debug and Release Operation Modes */
    boolean RTM = true;

    /* Handler Status Constants */
    int MESSAGE_STATE_CHANGE = 1;
    /**
     * BLEService sends only MESSAGE_STATE_CHANGE, with the state in arg1.
     */
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST = 5;
    public static final int MESSAGE_UPDATE_DATA = 6;

    String DEVICE_NAME = "device_name";
    String TOAST = "toast";
}
