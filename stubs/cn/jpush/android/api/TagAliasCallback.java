// Stand-in for the JPush SDK's cn.jpush.android.api.TagAliasCallback, replacing the SDK that no registry serves.
package cn.jpush.android.api;

import java.util.Set;

/** Result of setAliasAndTags: code 0 is success. */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
