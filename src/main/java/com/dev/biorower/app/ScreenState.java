package com.dev.biorower.app;

/**
 * Screen state slot of DeviceController. Nothing in the app fills it.
 */
public class ScreenState {
}
