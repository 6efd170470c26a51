/*
 * Checks under Robolectric that a string and a layout resolve through the R classes of this
 * package and of the common_sdk package, using the application context.
 */
package com.bradarex.tingnaoai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The linked resources answer to the ids of the given R classes. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void givenIdsReachTheLinkedResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("听脑AI", context.getString(R.string.tn_first_name));

        View root = LayoutInflater.from(context)
                .inflate(com.bradarex.tingnaoai.common_sdk.R.layout.base_bindview, null);
        assertEquals(com.bradarex.tingnaoai.common_sdk.R.id.base_root, root.getId());
        // findViewById searches the root view and all of its descendants.
        FrameLayout content = root.findViewById(com.bradarex.tingnaoai.common_sdk.R.id.fl_content);
        assertNotNull(content);
    }
}
