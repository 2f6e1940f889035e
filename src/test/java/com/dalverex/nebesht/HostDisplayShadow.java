package com.dalverex.nebesht;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Host fix: Robolectric gives an activity a base context that is not tied to a display, so
 * Context.getDisplay() throws where a device returns the activity's display. This answers with
 * the host's one display.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostDisplayShadow extends ShadowContextImpl {

    @Implementation
    protected Display getDisplay() {
        return ShadowDisplay.getDefaultDisplay();
    }
}
