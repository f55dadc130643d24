// Stand-in for the support library's NotificationCompat: hands on to
// android.app.Notification.Builder.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;

public class ac {
    public static class d {
        /** The content intent. */
        public PendingIntent d;
        /** The actions. */
        public ArrayList<a> v = new ArrayList<>();
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** The small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** The title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** The text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            builder.setContentIntent(d);
            for (a action : v) {
                builder.addAction(new Notification.Action.Builder(null, action.title, action.intent).build());
            }
            return builder.build();
        }
    }

    public static class a {
        final CharSequence title;
        final PendingIntent intent;

        public a(CharSequence title, PendingIntent intent) {
            this.title = title;
            this.intent = intent;
        }
    }
}
