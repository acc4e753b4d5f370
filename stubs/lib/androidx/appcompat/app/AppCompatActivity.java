// Stand-in for androidx.appcompat's AppCompatActivity: the app calls nothing beyond Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
