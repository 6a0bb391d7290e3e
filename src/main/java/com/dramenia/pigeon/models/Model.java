/*
 * Serializable base for the app's data classes; toString keeps the default Object form.
 */
package com.dramenia.pigeon.models;

import java.io.Serializable;

public class Model implements Serializable {

	@Override
    public String toString() {
        return super.toString();
    }
}
