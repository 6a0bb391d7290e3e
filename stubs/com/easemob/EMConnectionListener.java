// Stand-in for the Easemob chat SDK's com.easemob.EMConnectionListener, replacing the SDK that no registry serves.
package com.easemob;

/** Told when the chat session is dropped; error is an EMError code. */
public interface EMConnectionListener {
	void onDisconnected(int error);
}
