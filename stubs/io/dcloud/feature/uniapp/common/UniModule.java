/*
 * Stand-in for the uni-app runtime's module base class, which no registry serves: only what this
 * project's modules use of it. The runtime sets mWXSDKInstance before it calls a module's methods.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {
    public Instance mWXSDKInstance;

    /** The runtime's page instance: here only the context it hands to its modules. */
    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
