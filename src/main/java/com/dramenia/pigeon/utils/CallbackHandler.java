/*
 * Single-method callback that receives an ApplicationException and a result of type T together.
 */
package com.dramenia.pigeon.utils;

import com.dramenia.pigeon.models.ApplicationException;

public interface CallbackHandler<T> {

	public void callback(ApplicationException e, T result);
}
