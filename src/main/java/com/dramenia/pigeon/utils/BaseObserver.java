/*
 * An empty marker interface that declares no methods and gives implementers a shared type.
 */
package com.dramenia.pigeon.utils;

public interface BaseObserver {
}
