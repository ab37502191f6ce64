/*
 * Stand-in for SDL's controller manager (org.libsdl.app.SDLControllerManager): without the native
 * engine no joystick is opened, so SDL handles no device and every pad is left to the app.
 */
package org.libsdl.app;

public class SDLControllerManager {
    public static boolean isDeviceSDLJoystick(int deviceId) {
        return false;
    }
}
