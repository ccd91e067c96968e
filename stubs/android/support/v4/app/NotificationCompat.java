// Stand-in for the support library's NotificationCompat: hands the work to
// android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat
{
    public static class Builder
    {
        private static final String CHANNEL_ID = "transfers";
        private final Notification.Builder builder;

        public Builder(Context context)
        {
            // On O and later this stub creates the channel "transfers" at low importance and uses
            // it, while the support library's Builder(Context) creates no channel and leaves the
            // channel id unset.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Transfers", NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, CHANNEL_ID);
            }
            else
                builder = new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title)
        {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setSmallIcon(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel)
        {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent)
        {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setContentText(CharSequence text)
        {
            builder.setContentText(text);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate)
        {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build()
        {
            return builder.build();
        }
    }
}
