/*
 * Stand-in for the voice service's SDK: the options of one channel join.
 */
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Boolean autoSubscribeAudio;
    public Integer clientRoleType;
    public Integer channelProfile;
    public String token;
}
