package com.bradalix.nativetools.stubs;

import android.renderscript.ScriptC;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's ScriptC support check (tests only). Robolectric turns every compat
 * change on; a device refuses ScriptC only to apps that target SDK 36 or more.
 */
@Implements(value = ScriptC.class, isInAndroidSdk = false)
public class ShadowScriptC {
    @Implementation
    protected static void throwExceptionIfScriptCUnsupported() {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 36) {
            throw new UnsupportedOperationException("ScriptC scripts are not supported when targeting an API Level >= 36.");
        }
    }
}
