package com.mizuvoip.jvoip;

import app.async.PhoneCore;
import app.async.PhoneEngine;

/**
 * Stand-in for the SIP stack class, outside code that can't be had: built on an engine, it
 * holds the engine and its phone core and records the two calls that the tasks make.
 */
public class SipStack
{
    public PhoneEngine common;
    public PhoneCore phone;
    public boolean videoRemoved = false;
    public int pushNotifications = -1;

    public SipStack(PhoneEngine engine)
    {
        common = engine;
        phone = engine.phone;
    }

    public void RemoveVideo()
    {
        videoRemoved = true;
    }

    public void SetPushNotifications(int mode, String token, String provider, String data)
    {
        pushNotifications = mode;
    }
}
