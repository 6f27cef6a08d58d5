// Replacement for androidx.fragment's FragmentActivity, which no registry here serves, written for
// this project. zxing-android-embedded's IntentIntegrator names it (on its support-fragment path,
// which the app doesn't take), and a JVM won't load IntentIntegrator while the class is missing.
// An Activity, nothing more.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
