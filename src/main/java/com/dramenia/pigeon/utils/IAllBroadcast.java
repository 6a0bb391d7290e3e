/*
 * Pairs registering and unregistering a component's broadcast receivers.
 */
package com.dramenia.pigeon.utils;

public interface IAllBroadcast {

	public void registerAllBroadcast();

	public void unregisterAllBroadcast();

}
