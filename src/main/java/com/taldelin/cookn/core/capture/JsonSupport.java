package com.taldelin.cookn.core.capture;

import com.google.gson.JsonElement;

/**
 * Useful library methods for processing JSON data.
 */
public final class JsonSupport 
{
	public static class Joiner
	{
		private static final String DEFAULT_SEPARATOR = ", ";
		
		/**
		 * Default joiner wraps in brackets with ", ", e.g. [a, b].
		 */
		public String join(Iterable<String> elements) 
		{
			return on(DEFAULT_SEPARATOR).join(elements);
		}
		
		static Joiner on(final String separator) {
			
			return new Joiner() {
				
				@Override
				public String join(Iterable<String> elements) {
					
					StringBuilder result = new StringBuilder("[");
					
					if (elements != null) {
						
						boolean first = true;
						
						// Elements are appended with String.valueOf semantics, so a null element
						// prints as "null".
						for (Object part : elements) {
							
							if(first == false) {
								result.append(separator);
							}
							
							result.append(part);
							
							first = false;
						}
					}
					
					return result.append("]").toString();
				}
			};
		}
	}

	/**
	 * Uses a bare comma: ["x","y"] input gives "[x,y]" with no quoting.
	 */
	public static final Joiner ARRAY_JOINER = Joiner.on(",");
	
	private JsonSupport()
	{
		
	}
	
	/**
	 * Returns true if the passed-in element is not null and has not
	 * been explicitly defined as a null value.
	 * 
	 * @param element JSON data external element
	 * @return true the element was not null and had not been explicitly
	 * defined as a null value, else false
	 */
	public static boolean isNonNull(JsonElement element)
	{
		if ((element != null) && (! element.isJsonNull())) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns true if the passed-in element is not null and has not
	 * been explicitly defined as a null value and is a primitive type.
	 * 
	 * @param element JSON data external element
	 * @return true the element was not null and had not been explicitly
	 * defined as a null value and is a primitive type, else false
	 */
	public static boolean isNonNullPrimitive(JsonElement element)
	{
		// A missing member (null from JsonObject.get) and an explicit JSON null both count as
		// absent.
		if ((element != null) && (! element.isJsonNull()) && (element.isJsonPrimitive())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true if the passed-in element is not null and has not
	 * been explicitly defined as a null value and is an object.
	 * 
	 * @param element JSON data external element
	 * @return true the element was not null and had not been explicitly
	 * defined as a null value and is an object, else false
	 */
	public static boolean isNonNullObject(JsonElement element)
	{
		if ((element != null) && (! element.isJsonNull()) && (element.isJsonObject())) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns true if the passed-in element is not null and has not
	 * been explicitly defined as a null value and is an array.
	 * 
	 * @param element JSON data external element
	 * @return true the element was not null and had not been explicitly
	 * defined as a null value and is an array, else false
	 */
	public static boolean isNonNullArray(JsonElement element)
	{
		if ((element != null) && (! element.isJsonNull()) && (element.isJsonArray())) {
			return true;
		}
		
		return false;
	}
}
