// Stand-in for the Easemob chat SDK's com.easemob.EMCallBack, replacing the SDK that no registry serves.
package com.easemob;

/** Result of an asynchronous chat call (login, logout, send). */
public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
