package com.telrarix.telrarix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's TabHost and TabSpec shadows, which keep the tab indicators away from the
 * TabWidget, so that the tab bar runs its own code as on a device.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {

    /**
     * Declares no methods, so the real TabSpec code runs.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
