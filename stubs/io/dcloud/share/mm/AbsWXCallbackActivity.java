/*
 * Stand-in for the uni-app runtime share module's WeChat callback screen, which no registry serves:
 * a plain Activity that closes itself once created, as WeChat's return has nothing to show.
 */
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
