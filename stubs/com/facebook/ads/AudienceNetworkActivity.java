// Stand-in for the Audience Network screen (only its class name is used).
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {
}
