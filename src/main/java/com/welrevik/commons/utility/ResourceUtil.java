package com.welrevik.commons.utility;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceUtil {

	private ResourceUtil() {
	}

	/**
	 * Opens a resource found beside the given class; a missing resource fails with IOException.
	 */
	public static InputStream getResourceAsStream(Class<?> type, String name) throws IOException {
		InputStream stream= type.getResourceAsStream(name);
		if(stream == null){
			throw new IOException("Resource not found: " + name);
		}
		return stream;
	}
}
