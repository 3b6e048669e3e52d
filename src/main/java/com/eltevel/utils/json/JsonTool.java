/*
 * Sends every read and write through one shared Jackson 1.x ObjectMapper, which the static block
 * sets up once. That block turns off failing on unknown properties and registers a module so any
 * Jsonable is written as the map from its getMap4Json. Each public method wraps Jackson's
 * IOException in a RuntimeException, with the IOException as cause.
 */
package com.eltevel.utils.json;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * JSON through Jackson. Failures come out as RuntimeException; unknown properties are ignored
 * when reading, and a Jsonable is written as its getMap4Json().
 */
public class JsonTool {

	private static final ObjectMapper mapper = new ObjectMapper();

	static {
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		SimpleModule module = new SimpleModule("Jsonable", Version.unknownVersion());
		module.addSerializer(Jsonable.class, new JsonSerializer<Jsonable>() {
			@Override
			public void serialize(Jsonable value, JsonGenerator jgen, SerializerProvider provider)
					throws IOException {
				// The map goes through the provider's default serialization, so its values use the
				// same registered serializers, nested Jsonable values included.
				provider.defaultSerializeValue(value.getMap4Json(), jgen);
			}
		});
		mapper.registerModule(module);
	}

	public static String writeValueAsString(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T readValue(String json, Class<T> cls) {
		try {
			return mapper.readValue(json, cls);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static <K, V> Map<K, V> readValue2Map(String json, Class<K> keyClass, Class<V> valueClass) {
		try {
			// The map type is built at run time from the two classes; keys and values are
			// converted to keyClass and valueClass, and the result is a HashMap.
			return mapper.readValue(json,
					mapper.getTypeFactory().constructMapType(HashMap.class, keyClass, valueClass));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
