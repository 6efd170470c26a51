// Shadow of android.service.quicksettings.TileService for the system's Quick Settings panel, which Robolectric lacks
// these pieces of: the panel answers that the device is not secure (no lock screen here) and, when a tile starts an
// activity with a PendingIntent (the form API 34+ requires), sends it as the panel does.
package com.bradarex.tingnaoai.host;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowQuickSettings extends ShadowTileService {

    @Implementation
    protected boolean isSecure() {
        // Always false, so code that checks for a lock screen never takes the locked path.
        return false;
    }

    @Implementation
    protected void startActivityAndCollapse(PendingIntent pendingIntent) {
        try {
            // Sends the intent at once, which starts its activity; no panel collapse is simulated.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent fails the calling tile with an unchecked exception rather
            // than being ignored.
            throw new IllegalStateException(e);
        }
    }
}
