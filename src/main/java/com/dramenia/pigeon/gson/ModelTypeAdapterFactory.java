package com.dramenia.pigeon.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Registered by services.Request; it adds no adapter of its own, so gson keeps its default
 * field-by-field adapters for the models.
 */
public class ModelTypeAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Returning null tells gson this factory does not handle the type, so gson asks the next
		// one.
		return null;
	}
}
