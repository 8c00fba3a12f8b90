/*
 * Serves the favorites REST application from an embedded Jetty server on a loopback port and sends
 * its endpoints real HTTP POSTs, checking status codes and JSON answers. start builds the server
 * once before all tests and records the base URL, and post appends each endpoint name to it. stop
 * shuts the server down after all tests. All tests share one process-wide in-memory object store,
 * so each uses its own favorite names, and per-user counts rely on users that no other test
 * touches. post signs in as a user by HTTP Basic credentials; favorite checks for a 200 and takes
 * the first entry of the "favorite" array.
 */
package com.lanvebex.enorelnavfavorite.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.enorelnavfavorite.services.ENORelNavFavorite;
import com.matrixone.apps.domain.DomainObject;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import matrix.db.Context;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Serves the application in an embedded Jetty, as the host does, and sends each endpoint real
 * requests over HTTP.
 */
class ENORelNavFavoriteServicesTest {

  /**
   * Started once in start and shared by every test, so state left by one test is seen by the
   * others.
   */
  private static Server server;

  /**
   * Ends in "favorite/", so an endpoint name such as "createFavorite" is appended directly.
   */
  private static String base;

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  @BeforeAll
  static void start() throws Exception {
    server = new Server();
    // No port is set, so Jetty binds a free one; the real port is only known after start.
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    ServletContextHandler handler = new ServletContextHandler();
    ServletHolder jersey = new ServletHolder(new ServletContainer());
    // Jersey's servlet builds the application from the class named in this init parameter; the
    // mapping below is the path prefix that base repeats.
    jersey.setInitParameter("jakarta.ws.rs.Application", ENORelNavFavoriteConfig.class.getName());
    handler.addServlet(jersey, "/resources/enorelnavfav/*");
    server.setHandler(handler);
    server.start();
    // Built only after start, because getLocalPort has no bound port before then.
    base = "http://127.0.0.1:" + connector.getLocalPort() + "/resources/enorelnavfav/favorite/";
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static HttpResponse<String> post(String user, String endpoint, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + endpoint))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body));
    // A null user sends no Authorization header, which sign-in refuses with 401.
    if (user != null) {
      // Sign-in uses only the name before the colon and never checks the password, so any fixed
      // password works.
      String credentials = Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8));
      request.header("Authorization", "Basic " + credentials);
    }
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String favoriteBody(String nameKey, String name, String title) {
    // nameKey lets one body serve create ("name") and update ("favoriteName"); values are pasted
    // in unescaped, so names and titles must not contain quotes or backslashes.
    return "{\"" + nameKey + "\":\"" + name + "\",\"title\":\"" + title + "\",\"ids\":[\"P1\",\"P2\"],"
        + "\"rootIds\":[\"R1\"],\"excludedIds\":[\"X1\"],\"favDescription\":\"desc of " + name + "\","
        + "\"preferences\":[{\"depth\":2}],\"profilename\":\"default\",\"layoutType\":\"tree\"}";
  }

  private static JsonObject json(HttpResponse<String> response) {
    return Json.createReader(new StringReader(response.body())).readObject();
  }

  /** The first favorite of a 200 answer. */
  private static JsonObject favorite(HttpResponse<String> response) {
    // The body is the failure message, so a failed assertion shows the server's error.
    assertEquals(200, response.statusCode(), response.body());
    return json(response).getJsonArray("favorite").getJsonObject(0);
  }

  private static String create(String user, String name, String title) throws Exception {
    return favorite(post(user, "createFavorite", favoriteBody("name", name, title))).getString("id");
  }

  /** A favorite stored without description and layout type, which the stored JSON then leaves out. */
  private static String createBare(String user, String name) throws Exception {
    JsonArray none = Json.createArrayBuilder().build();
    // Calls the service class directly, without HTTP, with the owner taken from the Context's
    // user; both arrays are empty and some arguments are null.
    return new ENORelNavFavorite().createFavorite("ENORelationalExplorerFavorite", new Context(user), name, "Bare", null,
        null, none, null, null, none, "default").getJsonArray("favorite").getJsonObject(0).getString("id");
  }

  @Test
  void createFavorite() throws Exception {
    JsonObject created = favorite(post("alice", "createFavorite", favoriteBody("name", "created", "Created")));
    assertEquals("created", created.getString("favoriteName"));
    assertEquals("Created", created.getString("title"));
    // The request's "ids" come back under rootPhysicalIds, and refVersion is always "V1" for a new
    // favorite.
    assertEquals("[\"P1\",\"P2\"]", created.getJsonArray("rootPhysicalIds").toString());
    assertEquals("[\"R1\"]", created.getJsonArray("rootIds").toString());
    assertEquals("[\"X1\"]", created.getJsonArray("excludedIds").toString());
    assertEquals("desc of created", created.getString("favoriteDescription"));
    assertEquals("[{\"depth\":2}]", created.getJsonArray("preferences").toString());
    assertEquals("default", created.getString("profilename"));
    assertEquals("tree", created.getString("layoutType"));
    assertEquals("V1", created.getString("refVersion"));
    assertFalse(created.getString("id").isEmpty());

    // The same name again hits the store's duplicate check on type, name and revision, which the
    // service answers with 500.
    HttpResponse<String> again = post("alice", "createFavorite", favoriteBody("name", "created", "Other"));
    assertEquals(500, again.statusCode());
    assertTrue(json(again).getString("Error").contains("already exists"), again.body());

    // Renaming the "title" key to "t" drops a required field and yields 400, not 500.
    HttpResponse<String> missing = post("alice", "createFavorite", favoriteBody("name", "untitled", "x").replace("\"title\"", "\"t\""));
    assertEquals(400, missing.statusCode());
    assertEquals("Missing required parameter title", json(missing).getString("InvalidRequest"));

    // An unparsable body yields 500 under a lowercase "error" key, unlike the "Error" key of the
    // other failures.
    HttpResponse<String> notJson = post("alice", "createFavorite", "not json");
    assertEquals(500, notJson.statusCode());
    assertEquals("Can not read request", json(notJson).getString("error"));
  }

  @Test
  void updateFavorite() throws Exception {
    String id = create("alice", "updated", "Before");
    // Update finds the favorite by favoriteName rather than by id, and the id stays the same.
    JsonObject updated = favorite(post("alice", "updateFavorite", favoriteBody("favoriteName", "updated", "After")));
    assertEquals("After", updated.getString("title"));
    assertEquals(id, updated.getString("id"));
    assertEquals("After", favorite(post("alice", "getFavoriteInfo", "{\"id\":\"" + id + "\"}")).getString("title"));

    // An unknown name yields 409 rather than the 500 that a duplicate create gives.
    HttpResponse<String> unknown = post("alice", "updateFavorite", favoriteBody("favoriteName", "no such", "After"));
    assertEquals(409, unknown.statusCode());
    assertTrue(json(unknown).getString("Error").contains("does not exist"), unknown.body());
  }

  @Test
  void getFavoritesListsOnlyTheCallersOwn() throws Exception {
    String carols = create("carol", "carols", "Carol's");
    String daves = create("dave", "daves", "Dave's");
    // Each row holds a user, the expected id and the expected name; carol and dave create nothing
    // else, so each must see exactly one favorite.
    for (String[] expected : new String[][] { { "carol", carols, "carols" }, { "dave", daves, "daves" } }) {
      HttpResponse<String> response = post(expected[0], "getFavorites", "{}");
      assertEquals(200, response.statusCode());
      var favorites = Json.createReader(new StringReader(response.body())).readObject().getJsonArray("favorite");
      assertEquals(1, favorites.size(), response.body());
      JsonObject only = favorites.getJsonObject(0);
      assertEquals(expected[1], only.getString("id"));
      assertEquals(expected[2], only.getString("favoriteName"));
      assertEquals(expected[0], only.getString("owner"));
      assertFalse(only.getString("modified").isEmpty());
    }

    // erin owns only this favorite, so the listed one is the bare one and its description key must
    // be absent.
    String bare = createBare("erin", "bare");
    JsonObject erins = favorite(post("erin", "getFavorites", "{}"));
    assertEquals(bare, erins.getString("id"));
    assertFalse(erins.containsKey("favoriteDescription"));
  }

  @Test
  void getFavoriteInfo() throws Exception {
    String id = create("alice", "info", "Info");
    JsonObject info = favorite(post("alice", "getFavoriteInfo", "{\"id\":\"" + id + "\"}"));
    assertEquals(id, info.getString("id"));
    assertEquals("info", info.getString("favoriteName"));
    assertEquals("alice", info.getString("owner"));
    assertFalse(info.getString("modified").isEmpty());
    assertEquals("desc of info", info.getString("favoriteDescription"));

    JsonObject bare = favorite(post("alice", "getFavoriteInfo", "{\"id\":\"" + createBare("alice", "bare info") + "\"}"));
    // A layout type stored as null is left out of the answer instead of appearing as null.
    assertFalse(bare.containsKey("layoutType"));

    // Without "id" the request is rejected with 400.
    HttpResponse<String> noId = post("alice", "getFavoriteInfo", "{}");
    assertEquals(400, noId.statusCode());
  }

  @Test
  void isFavorite() throws Exception {
    String id = create("alice", "checked", "Checked");
    // Compared as the exact body text, so any extra field would fail the test.
    assertEquals("{\"isFavorite\":true}", post("alice", "isFavorite", "{\"id\":\"" + id + "\"}").body());

    // An object of another type, as another application of the platform would store it.
    DomainObject part = DomainObject.newInstance(new Context("alice"));
    // Same owner as the favorite, so only the object's type tells the two apart.
    part.createObject(new Context("alice"), "Part", "P-1", "A", "Part", null);
    String partId = part.getPhysicalId(null);
    assertEquals("{\"isFavorite\":false}", post("alice", "isFavorite", "{\"id\":\"" + partId + "\"}").body());

    // An id with no object in the store makes the lookup throw, which the service answers with 500
    // rather than false.
    assertEquals(500, post("alice", "isFavorite", "{\"id\":\"nothing\"}").statusCode());
  }

  @Test
  void requestWithoutCredentialsIsRefused() throws Exception {
    // Sent with no Authorization header at all; sign-in refuses it with 401 before any endpoint
    // code runs.
    assertEquals(401, post(null, "getFavorites", "{}").statusCode());
  }
}
