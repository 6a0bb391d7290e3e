// Stand-in for the Easemob chat SDK's com.easemob.chat.NotificationCompat, replacing the SDK that no registry serves.
package com.easemob.chat;

import android.content.Context;

/** support-v4's builder with setters that return this type, so chained calls keep it. */
public class NotificationCompat {
	public static class Builder extends android.support.v4.app.NotificationCompat.Builder {
		public Builder(Context context) {
			super(context);
		}

		@Override
		public Builder setSmallIcon(int icon) {
			super.setSmallIcon(icon);
			return this;
		}

		@Override
		public Builder setWhen(long when) {
			super.setWhen(when);
			return this;
		}

		@Override
		public Builder setAutoCancel(boolean autoCancel) {
			super.setAutoCancel(autoCancel);
			return this;
		}

		@Override
		public Builder setTicker(CharSequence tickerText) {
			super.setTicker(tickerText);
			return this;
		}
	}
}
