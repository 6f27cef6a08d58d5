// Replacement for androidx.core's NotificationCompat, written for this project: a builder of
// platform Notifications with the setters and constants the app uses.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	public static final int DEFAULT_ALL = Notification.DEFAULT_ALL;
	public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
	public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;

	public static class Builder {

		private final Notification.Builder b;

		public Builder(Context context, String channelId) {
			// The platform constructor taking a channel exists only from API 26. Unlike androidx's
			// builder, which ignores the channel on older systems, this one fails there.
			b = new Notification.Builder(context, channelId);
		}

		public Builder setContentTitle(CharSequence title) {
			b.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			b.setContentText(text);
			return this;
		}

		public Builder setDefaults(int defaults) {
			b.setDefaults(defaults);
			return this;
		}

		public Builder setWhen(long when) {
			b.setWhen(when);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			b.setSmallIcon(icon);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			b.setLargeIcon(icon);
			return this;
		}

		public Builder setVisibility(int visibility) {
			b.setVisibility(visibility);
			return this;
		}

		public Builder setPriority(int priority) {
			b.setPriority(priority);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			b.setContentIntent(intent);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			b.setAutoCancel(autoCancel);
			return this;
		}

		public Notification build() {
			return b.build();
		}
	}
}
