package com.lanvebex.enorelnavfavorite.rest.JSON;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.StringReader;

/**
 * Static helpers over the jakarta.json API for parsing a JSON string and creating builders.
 */
public class FavJsonUtil {

		  /**
		   * Read a JSON object from a String.
		   * @param content JSON content to parse.
		   * @return Parsed content in a JsonObject
		   */
		  public static JsonObject parse(String content) {
		    JsonReader jsonReader = Json.createReader(new StringReader(content));
		    // Accepts only a top-level object; an array or malformed text makes readObject throw,
		    // and then the reader is not closed.
		    JsonObject json = jsonReader.readObject();
		    jsonReader.close();
		    return json;
		  }

		  /**
		   * Create an empty JsonObjectBuilder.
		   * @return an empty JsonObjectBuilder
		   */
		  public static JsonObjectBuilder createObjectBuilder() {
		    return Json.createObjectBuilder();
		  }

		  /**
		   * Create an empty JsonArrayBuilder.
		   * @return an empty JsonArrayBuilder
		   */
		  public static JsonArrayBuilder createArrayBuilder() {
		    return Json.createArrayBuilder();
		  }

		  /**
		   * Return a new JsonObjectBuilder initialized with the content of passed String
		   * @param content JSON content.
		   * @return a JsonObjectBuilder instance
		   */
		  public static JsonObjectBuilder createObjectBuilder(String content) {
		    return createObjectBuilder(parse(content));
		  }

		  /**
		   * Return a new JsonObjectBuilder initialized with the content of passed JsonObject
		   * @param object JSON content.
		   * @return a JsonObjectBuilder instance
		   */
		  private static JsonObjectBuilder createObjectBuilder(JsonObject object) {
		    // Copies the parsed members one key at a time into a fresh builder, so callers can add
		    // or replace keys before building.
		    JsonObjectBuilder builder = createObjectBuilder();
		    for (String key : object.keySet()) {
		      builder.add(key, object.get(key));
		    }
		    return builder;
		  }

}
