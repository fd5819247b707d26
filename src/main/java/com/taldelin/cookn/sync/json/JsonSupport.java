/*
 * Static helpers for Gson elements and bracketed list joining; the private constructor keeps the
 * class from being instantiated.
 */
package com.taldelin.cookn.sync.json;

import com.google.gson.JsonElement;

public class JsonSupport {

	private JsonSupport() {
		
	}
	
	/**
	 * Both a Java null (member missing) and a JsonNull (member written as null) count as absent;
	 * the other checks add a type test on top of this.
	 */
	public static boolean isNonNull(JsonElement jElement) {
		if (jElement != null && !jElement.isJsonNull())
			return true;
		return false;
	}
	
	public static boolean isNonNullPrimitive(JsonElement jElement) {
		if (jElement != null && !jElement.isJsonNull() && jElement.isJsonPrimitive())
			return true;
		return false;
	}
	
	public static boolean isNonNullObject(JsonElement jElement) {
		if (jElement != null && !jElement.isJsonNull() && jElement.isJsonObject())
			return true;
		return false;
	}
	
	public static boolean isNonNullArray(JsonElement jElement) {
		if (jElement != null && !jElement.isJsonNull() && jElement.isJsonArray())
			return true;
		return false;
	}
	
	public static class Joiner {

		private static final String DEFAULT_SEPARATOR = ", ";
		
		/**
		 * The base join uses ", " as the separator, so the parts "a" and "b" become "[a, b]".
		 */
		public String join(Iterable<String> parts) {
			return Joiner.on(DEFAULT_SEPARATOR).join(parts);
		}
		
		static Joiner on(final String separator) {
			return new Joiner() {
				@Override
                public String join(Iterable<String> parts) {
					// Parts are appended as is, without quoting or escaping, and a null or empty
					// iterable gives "[]".
					StringBuilder joined = new StringBuilder("[");

					if (parts != null) {
						boolean first = true;
						for (Object part : parts) {
							if (!first)
								joined.append(separator);
							joined.append(part);
							first = false;
						}
					}
					
					return joined.append("]").toString();
                }
			};
		}
	}
	
	/**
	 * Joins with a bare comma, so the parts "a" and "b" give "[a,b]".
	 */
	public static final Joiner ARRAY_JOINER = Joiner.on(",");
}
