// Replacement for androidx.core's ActivityCompat, written for this project: runtime permission
// requests on the platform API (SDK 23 and later).
package androidx.core.app;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

	/** The activity's onRequestPermissionsResult receives the answer. */
	public interface OnRequestPermissionsResultCallback {
		void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
	}

	protected ActivityCompat() {
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
