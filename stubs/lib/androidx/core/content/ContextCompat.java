// Replacement for androidx.core's ContextCompat, written for this project: the calls the app
// makes, on the platform API (SDK 23 and later).
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

public class ContextCompat {

	protected ContextCompat() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		if (permission == null) throw new IllegalArgumentException("permission must not be null");
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	public static void startActivity(Context context, Intent intent, Bundle options) {
		context.startActivity(intent, options);
	}
}
