/*
 * Stand-in for the voice service's SDK (its engine is native code that talks to the vendor's
 * servers): the constants that this project passes to the engine.
 */
package io.agora.rtc2;

public class Constants {
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
}
