// Stand-in for the Easemob chat SDK's com.easemob.chat.OnNotificationClickListener, replacing the SDK that no registry serves.
package com.easemob.chat;

import android.content.Intent;

/** The Intent started when the new-message notification is tapped. */
public interface OnNotificationClickListener {
	Intent onNotificationClick(EMMessage message);
}
