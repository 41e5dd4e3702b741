package com.dallatix.lamborghini.support;

/**
 * Two-way contract with the Unity activity: lifecycle callbacks plus messages to named game
 * objects.
 */
public interface IUnityCom {
    //called when the unity activity fully launch
    void onReady();

    //called when exit from unity activity
    void onExit();

    //called to send message to unity activity
    void sendMessage(String gameObject, String functionName, String message);
}
