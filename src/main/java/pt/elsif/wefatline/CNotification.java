/*
 * Posts a high-priority notification on the WeFatLine channel and creates that channel.
 * ShowNotification sets the title, text, icons and an optional tap intent, then posts the
 * notification under the fixed id 1. Each new call therefore replaces any earlier one still shown.
 * Any exception is only logged. On Android 8.0 and later, createNotificationChannel must have run
 * before posting, because the builder refers to the channel only by its id.
 */
package pt.elsif.wefatline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.GregorianCalendar;

public class CNotification
{
    public static final String NOTIFICATION_CHANNEL_ID = "WeFatLine";

    public static void ShowNotification(Context context, Intent notificationIntent, String lTitle, String lDescText)
    {
        try
        {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            mBuilder.setContentTitle(lTitle)
               .setDefaults(NotificationCompat.DEFAULT_ALL)
               .setWhen((new GregorianCalendar()).getTimeInMillis())
               .setSmallIcon(R.drawable.pda_into_64)
               .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
               .setPriority(NotificationCompat.PRIORITY_HIGH);

            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.wefatline_128));
            mBuilder.setContentText(lDescText);
            if (notificationIntent != null)
            {
                // From API 30, the PendingIntent also carries FLAG_IMMUTABLE. With request code 0
                // and FLAG_UPDATE_CURRENT, a later call with an equal intent updates the extras of
                // the existing pending intent instead of adding another.
                mBuilder.setContentIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // The notification is removed when the user taps it.
            mBuilder.setAutoCancel(true);

            NotificationManager mNotMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1 is the same on every call, so only one notification from this method is visible
            // at a time.
            mNotMan.notify(1, mBuilder.build());
        }
        catch (Exception ex)
        {
            Log.e("notif", ex.getMessage(), ex);
        }
    }

    /**
     * NotificationChannel exists only from API 26. Creating a channel whose id already exists only
     * updates its name and description.
     */
    public static void createNotificationChannel(Context context)
    {
        CharSequence name = "Notificações WeFatLine";
        String description = "Notificações do WeFatLine";

        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
