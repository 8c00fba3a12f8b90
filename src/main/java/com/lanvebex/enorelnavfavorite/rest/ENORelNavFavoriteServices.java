/*
 * Exposes five POST endpoints that create, update, list, describe and test favorites, each handing
 * the stored-data work to a fresh ENORelNavFavorite. Every handler first picks a Context. All but
 * getFavorites then read the whole body through convertStreamToString, parse it with FavJsonUtil
 * and pull the required keys before calling the service. Errors are split by phase. A missing key
 * gives 400 with an InvalidRequest object, and any other read or parse failure gives 500 with a
 * fixed body. A service ENORelNavFavoriteException gives 409 in most handlers, and any other
 * service failure gives 500 with an Error object.
 */
package com.lanvebex.enorelnavfavorite.rest;

import com.lanvebex.enorelnavfavorite.rest.JSON.FavJsonUtil;
import com.lanvebex.enorelnavfavorite.services.ENORelNavFavorite;
import com.lanvebex.enorelnavfavorite.services.ENORelNavFavoriteException;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Logger;

import matrix.db.Context;

/**
 * Mounted under /favorite inside the application path; every handler is POST, and on success each
 * returns 200 with the service's JsonObject serialized to a string.
 */
@Path("/favorite")
public class ENORelNavFavoriteServices extends RestService {

  /**
   * Entering, exiting and throwing records go to this logger, while every error path also prints
   * its stack trace to standard output.
   */
  private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");

  /**
   * Type name handed to the service only by create and update; the read endpoints pass no type.
   */
  private static final String FAVORITE_TYPE_SPEC = "ENORelationalExplorerFavorite";

  // for ODT testing
  public Context myContextforODTOnly = null;

  /**
   * Read once when the class loads: any value of ADL_ODT_TMP, even an empty one, makes it true,
   * and only then can a preset myContextforODTOnly replace the authenticated context.
   */
  static boolean odt_mod = (System.getenv("ADL_ODT_TMP") != null) ? true : false;

  @POST
  @Path("/createFavorite")
  @Produces({ MediaType.APPLICATION_JSON, "application/ds-json", MediaType.APPLICATION_XML })
  public Response createFavorite(@jakarta.ws.rs.core.Context HttpServletRequest request) {

    _log.entering(this.getClass().getName(), "createFavorite");
    // The substitute context is used only when the flag is on and the field is non-null; otherwise
    // the request's authenticated context is fetched, and this happens before the body is read.
    Context myContext =
        (odt_mod == true && myContextforODTOnly != null) ? myContextforODTOnly : getAuthenticatedContext(request, true);
    String name = null;
    String title = null;
    JsonArray ids = null;
    JsonArray rootIds = null;
    JsonArray excludedIds = null;
    String favDescription = null;
    JsonArray preferences = null;
    String profilename = null;
    String layoutType = null;

    try {
      // Reads the entire body into memory; a null stream yields an empty string, which is still
      // handed to the parser.
      String content = convertStreamToString(request.getInputStream());
      _log.fine("create favorite, InputStream = " + content);
      JsonObject json = FavJsonUtil.parse(content);
      // Keys are checked in a fixed order and the first absent one ends the request, so a body
      // lacking both title and ids gets 400 with the title message. A key that is present but
      // holds JSON null or a value of the wrong kind passes this check; getString or getJsonArray
      // then throws ClassCastException, which the generic catch turns into 500.
      if (!json.containsKey("name")) {
        throw new ENORelNavFavoriteException("Missing required parameter name");
      }
      name = json.getString("name");
      if (!json.containsKey("title")) {
        throw new ENORelNavFavoriteException("Missing required parameter title");
      }
      title = json.getString("title");
      if (!json.containsKey("ids")) {
        throw new ENORelNavFavoriteException("Missing required parameter physicalid");
      }
      ids = json.getJsonArray("ids");
      if (!json.containsKey("rootIds")) {
        throw new ENORelNavFavoriteException("Missing required parameter rootIds");
      }
      rootIds = json.getJsonArray("rootIds");
      // excludedIds is the one optional field; when it is absent it stays null, and null is what
      // the service receives.
      if (json.containsKey("excludedIds")) {
        excludedIds = json.getJsonArray("excludedIds");
      }
      if (!json.containsKey("favDescription")) {
        throw new ENORelNavFavoriteException("Missing required parameter favoriteDescription");
      }
      favDescription = json.getString("favDescription");
      if (!json.containsKey("preferences")) {
        throw new ENORelNavFavoriteException("Missing required parameter favDetails");
      }
      preferences = json.getJsonArray("preferences");
      if (!json.containsKey("profilename")) {
        throw new ENORelNavFavoriteException("Missing required parameter favDetails");
      }
      profilename = json.getString("profilename");
      if (!json.containsKey("layoutType")) {
        throw new ENORelNavFavoriteException("Missing required parameter layoutType");
      }
      layoutType = json.getString("layoutType");

    } catch (ENORelNavFavoriteException e) {
      _log.throwing(this.getClass().getName(), "createFavorite", e);
      System.out.println("\n Error in createFavorite trace : \n");
      e.printStackTrace();

      // Validation failures map to 400 with a body such as {"InvalidRequest":"Missing required
      // parameter title"}.
      return Response.status(Response.Status.BAD_REQUEST).entity(
          FavJsonUtil.createObjectBuilder().add("InvalidRequest", e.getMessage()).build().toString()).build();

    } catch (Exception e) {
      _log.throwing(this.getClass().getName(), "createFavorite", e);
      System.out.println("\n Error in createFavorite trace : \n");
      e.printStackTrace();
      // Any other failure while reading or parsing, such as an IOException from the stream or an
      // exception from the parser, returns 500 with a fixed body that carries no exception detail.
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
          "{\"error\":\"Can not read request\"}").build();
    }

    try {

      // A new service object is built per request, so nothing carries over between calls through
      // it.
      ENORelNavFavorite favDetails = new ENORelNavFavorite();
      JsonObject result = favDetails.createFavorite(FAVORITE_TYPE_SPEC, myContext, name, title, favDescription,
          layoutType, ids, rootIds, excludedIds, preferences, profilename);
      _log.exiting(this.getClass().getName(), "createFavorite");
      return Response.status(Response.Status.OK).entity(result.toString()).build();

    } catch (ENORelNavFavoriteException e) {
      System.out.println("\n Error in createFavorite trace : \n");
      e.printStackTrace();
      _log.throwing(this.getClass().getName(), "createFavorite", e);
      // A service-side ENORelNavFavoriteException is reported as 409 rather than 400;
      // String.valueOf turns a null message into the text null, because the JSON builder's add
      // rejects a null value.
      return Response.status(Response.Status.CONFLICT).entity(
          FavJsonUtil.createObjectBuilder().add("Error", String.valueOf(e.getMessage())).build().toString()).build();
    } catch (Exception e) {
      System.out.println("\n Error in createFavorite trace : \n");
      e.printStackTrace();
      _log.throwing(this.getClass().getName(), "createFavorite", e);
      // Any other service failure gives 500 with the same Error object shape, unlike the fixed
      // body used for read failures.
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
          FavJsonUtil.createObjectBuilder().add("Error", String.valueOf(e.getMessage())).build().toString()).build();
    }

  }

  /**
   * Same flow and error mapping as createFavorite, but the favorite is identified by the
   * favoriteName key instead of name, and the values go to the service's updateFavorite.
   */
  @POST
  @Path("/updateFavorite")
  @Produces({ MediaType.APPLICATION_JSON, "application/ds-json", MediaType.APPLICATION_XML })
  public Response updateFavorite(@jakarta.ws.rs.core.Context HttpServletRequest request) {

    _log.entering(this.getClass().getName(), "updateFavorite");
    Context myContext =
        (odt_mod == true && myContextforODTOnly != null) ? myContextforODTOnly : getAuthenticatedContext(request, true);
    String name = null;
    String title = null;
    JsonArray ids = null;
    JsonArray rootIds = null;
    JsonArray excludedIds = null;
    String favDescription = null;
    JsonArray preferences = null;
    String profilename = null;
    String layoutType = null;

    try {
      String content = convertStreamToString(request.getInputStream());
      _log.fine("create favorite, InputStream = " + content);
      JsonObject json = FavJsonUtil.parse(content);
      if (!json.containsKey("favoriteName")) {
        throw new ENORelNavFavoriteException("Missing required parameter name");
      }
      name = json.getString("favoriteName");
      if (!json.containsKey("title")) {
        throw new ENORelNavFavoriteException("Missing required parameter title");
      }
      title = json.getString("title");
      if (!json.containsKey("ids")) {
        throw new ENORelNavFavoriteException("Missing required parameter physicalid");
      }
      ids = json.getJsonArray("ids");
      if (!json.containsKey("rootIds")) {
        throw new ENORelNavFavoriteException("Missing required parameter rootIds");
      }
      rootIds = json.getJsonArray("rootIds");
      if (json.containsKey("excludedIds")) {
        excludedIds = json.getJsonArray("excludedIds");
      }
      if (!json.containsKey("favDescription")) {
        throw new ENORelNavFavoriteException("Missing required parameter favoriteDescription");
      }
      favDescription = json.getString("favDescription");
      if (!json.containsKey("preferences")) {
        throw new ENORelNavFavoriteException("Missing required parameter favDetails");
      }
      preferences = json.getJsonArray("preferences");
      if (!json.containsKey("profilename")) {
        throw new ENORelNavFavoriteException("Missing required parameter favDetails");
      }
      profilename = json.getString("profilename");
      if (!json.containsKey("layoutType")) {
        throw new ENORelNavFavoriteException("Missing required parameter favDetails");
      }
      layoutType = json.getString("layoutType");

    } catch (ENORelNavFavoriteException e) {
      System.out.println("\n Error in updateFavorite trace : \n");
      e.printStackTrace();
      _log.throwing(this.getClass().getName(), "updateFavorite", e);

      return Response.status(Response.Status.BAD_REQUEST).entity(
          FavJsonUtil.createObjectBuilder().add("InvalidRequest", e.getMessage()).build().toString()).build();

    } catch (Exception e) {
      System.out.println("\n Error in updateFavorite trace : \n");
      e.printStackTrace();
      _log.throwing(this.getClass().getName(), "updateFavorite", e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
          "{\"error\":\"Can not read request\"}").build();
    }

    try {

      ENORelNavFavorite favDetails = new ENORelNavFavorite();
      // Arguments follow the same order as in createFavorite; the name here is the value read from
      // favoriteName.
      JsonObject result = favDetails.updateFavorite(FAVORITE_TYPE_SPEC, myContext, name, title, favDescription,
          layoutType, ids, rootIds, excludedIds, preferences, profilename);
      _log.exiting(this.getClass().getName(), "updateFavorite");
      return Response.status(Response.Status.OK).entity(result.toString()).build();

    } catch (ENORelNavFavoriteException e) {
      _log.throwing(this.getClass().getName(), "updateFavorite", e);
      System.out.println("\n Error in updateFavorite trace : \n");
      e.printStackTrace();
      return Response.status(Response.Status.CONFLICT).entity(
          FavJsonUtil.createObjectBuilder().add("Error", String.valueOf(e.getMessage())).build().toString()).build();
    } catch (Exception e) {
      _log.throwing(this.getClass().getName(), "updateFavorite", e);
      System.out.println("\n Error in updateFavorite trace : \n");
      e.printStackTrace();
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
          FavJsonUtil.createObjectBuilder().add("Error", String.valueOf(e.getMessage())).build().toString()).build();
    }

  }

  /**
   * Takes no request body and always uses the authenticated context, without the test-context
   * substitution the other handlers allow.
   */
  @POST
  @Path("/getFavorites")
  @Produces({ MediaType.APPLICATION_JSON, "application/ds-json", MediaType.APPLICATION_XML })
  public Response getFavorites(@jakarta.ws.rs.core.Context HttpServletRequest request) {

    _log.entering(this.getClass().getName(), "getFavorites");
    Context myContext = null;
    myContext = getAuthenticatedContext(request, true);

    try {
      ENORelNavFavorite favDetails = new ENORelNavFavorite();
      // Any exception here, including ENORelNavFavoriteException, falls into the single catch and
      // becomes 500, so this endpoint never answers 409.
      JsonObject favorites = favDetails.getAllFavorites(myContext);
      _log.exiting(this.getClass().getName(), "getFavorite");
      return Response.status(Response.Status.OK).entity(favorites.toString()).build();
    } catch (Exception e) {
      _log.throwing(this.getClass().getName(), "getFavorite", e);
      System.out.println("\n Error in getFavorite trace : \n");
      e.printStackTrace();
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
          FavJsonUtil.createObjectBuilder().add("Error", String.valueOf(e.getMessage())).build().toString()).build();
    }
  }

  /**
   * Looks up one favorite by id; the body must be a JSON object with a string id, and the response
   * is whatever JsonObject the service builds.
   */
  @POST
  @Path("/getFavoriteInfo")
  @Produces({ MediaType.APPLICATION_JSON, "application/ds-json", MediaType.APPLICATION_XML })
  public Response getFavoriteInfo(@jakarta.ws.rs.core.Context HttpServletRequest request) {

    _log.entering(this.getClass().getName(), "getFavoriteInfo");
    Context myContext =
        (odt_mod == true && myContextforODTOnly != null) ? myContextforODTOnly : getAuthenticatedContext(request, true);
    String id = null;

    try {
      String content = convertStreamToString(request.getInputStream());
      _log.fine("create favorite, InputStream = " + content);
      JsonObject json = FavJsonUtil.parse(content);
      if (!json.containsKey("id")) {
        throw new ENORelNavFavoriteException("Missing required parameter name");
      }
      // A non-string id, such as a number, throws ClassCastException here and is answered with
      // 500, not 400.
      id = json.getString("id");

    } catch (ENORelNavFavoriteException e) {
      _log.throwing(this.getClass().getName(), "getFavoriteInfo", e);
      System.out.println("\n Error in getFavoriteInfo trace : \n");
      e.printStackTrace();

      return Response.status(Response.Status.BAD_REQUEST).entity(
          FavJsonUtil.createObjectBuilder().add("InvalidRequest", e.getMessage()).build().toString()).build();

    } catch (Exception e) {
      _log.throwing(this.getClass().getName(), "getFavoriteInfo", e);
      System.out.println("\n Error in getFavoriteInfo trace : \n");
      e.printStackTrace();
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
          "{\"error\":\"Can not read request\"}").build();
    }

    try {

      ENORelNavFavorite favDetails = new ENORelNavFavorite();
      // Unlike create and update, no type name is passed; only the context and id reach the
      // service.
      JsonObject result = favDetails.getFavoriteInfo(myContext, id);
      _log.exiting(this.getClass().getName(), "getFavoriteInfo");
      return Response.status(Response.Status.OK).entity(result.toString()).build();

    } catch (ENORelNavFavoriteException e) {
      System.out.println("\n Error in createFavorite trace : \n");
      e.printStackTrace();
      _log.throwing(this.getClass().getName(), "getFavoriteInfo", e);
      return Response.status(Response.Status.CONFLICT).entity(
          FavJsonUtil.createObjectBuilder().add("Error", String.valueOf(e.getMessage())).build().toString()).build();
    } catch (Exception e) {
      System.out.println("\n Error in createFavorite trace : \n");
      e.printStackTrace();
      _log.throwing(this.getClass().getName(), "getFavoriteInfo", e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
          FavJsonUtil.createObjectBuilder().add("Error", String.valueOf(e.getMessage())).build().toString()).build();
    }

  }

  /**
   * Parses exactly like getFavoriteInfo, requiring only a string id, and returns the service's
   * isFavorite JsonObject unchanged with 200.
   */
  @POST
  @Path("/isFavorite")
  @Produces({ MediaType.APPLICATION_JSON, "application/ds-json", MediaType.APPLICATION_XML })
  public Response isFavorite(@jakarta.ws.rs.core.Context HttpServletRequest request) {

    _log.entering(this.getClass().getName(), "getFavoriteInfo");
    Context myContext =
        (odt_mod == true && myContextforODTOnly != null) ? myContextforODTOnly : getAuthenticatedContext(request, true);
    String id = null;

    try {
      String content = convertStreamToString(request.getInputStream());
      _log.fine("create favorite, InputStream = " + content);
      JsonObject json = FavJsonUtil.parse(content);
      if (!json.containsKey("id")) {
        throw new ENORelNavFavoriteException("Missing required parameter name");
      }
      id = json.getString("id");

    } catch (ENORelNavFavoriteException e) {
      _log.throwing(this.getClass().getName(), "isFavorite", e);
      System.out.println("\n Error in createFavorite trace : \n");
      e.printStackTrace();

      return Response.status(Response.Status.BAD_REQUEST).entity(
          FavJsonUtil.createObjectBuilder().add("InvalidRequest", e.getMessage()).build().toString()).build();

    } catch (Exception e) {
      _log.throwing(this.getClass().getName(), "isFavorite", e);
      System.out.println("\n Error in createFavorite trace : \n");
      e.printStackTrace();
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
          "{\"error\":\"Can not read request\"}").build();
    }

    try {

      ENORelNavFavorite favDetails = new ENORelNavFavorite();
      JsonObject result = favDetails.isFavorite(myContext, id);
      _log.exiting(this.getClass().getName(), "isFavorite");
      return Response.status(Response.Status.OK).entity(result.toString()).build();

    } catch (ENORelNavFavoriteException e) {
      System.out.println("\n Error in createFavorite trace : \n");
      e.printStackTrace();
      _log.throwing(this.getClass().getName(), "isFavorite", e);
      return Response.status(Response.Status.CONFLICT).entity(
          FavJsonUtil.createObjectBuilder().add("Error", String.valueOf(e.getMessage())).build().toString()).build();
    } catch (Exception e) {
      System.out.println("\n Error in createFavorite trace : \n");
      e.printStackTrace();
      _log.throwing(this.getClass().getName(), "isFavorite", e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
          FavJsonUtil.createObjectBuilder().add("Error", String.valueOf(e.getMessage())).build().toString()).build();
    }

  }

  /**
   * Drains the stream into a String by decoding UTF-8 in 1024-char chunks; for example, a
   * 2500-char body is read as 1024, 1024 and 452 chars before read returns -1.
   */
  private String convertStreamToString(InputStream is) throws IOException {

    if (is != null) {
      Writer writer = new StringWriter();
      char[] buffer = new char[1024];

      try {
        // The charset is fixed to UTF-8; the request's own declared encoding is never consulted.
        Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        int n;
        // read returns the count it actually filled, which may be under 1024, so only the first n
        // chars of the buffer are written.
        while ((n = reader.read(buffer)) != -1) {
          writer.write(buffer, 0, n);
        }
      } finally {
        // The finally closes the stream whether reading finished or threw; an IOException still
        // propagates to the handler's generic catch and becomes 500.
        is.close();
      }
      return writer.toString();
    } else {
      // An absent stream is treated as an empty body rather than an error; what the parser then
      // does with empty text decides the response.
      return "";
    }
  }

}
