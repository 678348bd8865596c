/*
 * Shares one Jackson ObjectMapper for turning objects into JSON and back; JSON fields that the
 * target class lacks are skipped instead of failing the read.
 */
package com.obvario.gms.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtil {
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static String TransToJson(Object obj) throws JsonProcessingException {
		return mapper.writeValueAsString(obj);
	}

	public static <T> T TransToObject(String json, Class<T> clazz) throws IOException {
		return mapper.readValue(json, clazz);
	}
}
