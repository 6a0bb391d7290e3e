// Stand-in for Umeng's update SDK com.umeng.update.UmengUpdateAgent, replacing the SDK that no registry serves.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	/** How many checks were asked for (read by tests). */
	public static volatile int checks;

	/** There is no update server, so the check always finds no newer version: nothing is shown. */
	public static void update(Context context) {
		// Umeng's agent checks its server and may show an update dialog; this stub only counts.
		checks++;
	}
}
