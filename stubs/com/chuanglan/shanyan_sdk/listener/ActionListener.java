// Stand-in for the Shanyan one-key login SDK (not served): told of the user's actions on the auth page
// (type 3 is the login button: action 0 means the privacy box was not checked).
package com.chuanglan.shanyan_sdk.listener;

public interface ActionListener {
    void ActionListner(int type, int action, String extra);
}
