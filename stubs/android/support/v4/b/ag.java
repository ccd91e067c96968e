// Stand-in for the shrunk support library's NotificationCompat (android.support.v4.b.ag): hands the work to android.app.Notification.Builder.
package android.support.v4.b;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class ag
{
    /** NotificationCompat.Builder. */
    public static class d
    {
        private static final String CHANNEL_ID = "transfers";
        private final Notification.Builder builder;

        public d(Context context)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Transfers", NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, CHANNEL_ID);
            }
            else
                builder = new Notification.Builder(context);
        }

        /** setContentTitle. */
        public d a(CharSequence title)
        {
            builder.setContentTitle(title);
            return this;
        }

        /** setSmallIcon. */
        public d a(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setAutoCancel. */
        public d a(boolean autoCancel)
        {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setContentIntent. */
        public d a(PendingIntent intent)
        {
            builder.setContentIntent(intent);
            return this;
        }

        /** setContentText. */
        public d b(CharSequence text)
        {
            builder.setContentText(text);
            return this;
        }

        /** setProgress. */
        public d a(int max, int progress, boolean indeterminate)
        {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        /** build. */
        public Notification a()
        {
            return builder.build();
        }
    }
}
