/*
 * Stub transaction type whose only method always returns a null token.
 */
package com.bradarex.tingnaoai.utils.crash;

import android.os.IBinder;

public class ClientTransaction {
    public IBinder getActivityToken() {
        return null;
    }
}
