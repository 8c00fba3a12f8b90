/*
 * Keeps navigation favorites as business objects of one type. Each object holds a JSON description
 * in a string attribute, alongside its Title. createFavorite and updateFavorite open a
 * transaction, build the description with the first buildENOFavDescAsJSON overload, write it and
 * the title, then commit, or abort on any exception. getAllFavorites and getFavoriteInfo parse the
 * stored description and merge it with live object data through the second overload, which adds
 * owner and modified. These methods return a JSON object whose "favorite" key holds an array of
 * descriptions, while isFavorite returns {"isFavorite": boolean}.
 */
package com.lanvebex.enorelnavfavorite.services;

import com.lanvebex.enorelnavfavorite.rest.JSON.FavJsonUtil;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ENORelNavFavorite {

private static final String NAVFAVORITE_VAULT = "vplm";
	
	/**
	 * createFavorite gives every favorite this revision, and favoriteExists looks favorites up by
	 * type, name and this same revision.
	 */
	private static final String NAVFAVORITE_DEFAULT_REVISION = "-";
    /**
     * Written as refVersion into every description built here; the read methods also write it,
     * replacing whatever version the stored JSON held.
     */
    private static final String NAVFAVORITE_CURRENT_VERSION = "V1";

	private static final String NAVFAVORITE_POLICY = "ENORelationalExplorerFavorite";
	
	private static final String NAVFAVORITE_TYPE = "ENORelationalExplorerFavorite";
	
	private static final String ATTRIBUTE_ENORIPEFavDesc = "RelationalExplorerInternalDesc";
	
	/**
	 * Select expression for the description attribute; the maps returned by findObjects and
	 * getInfo are keyed by this same string.
	 */
	private static final String SELECT_ATTRIBUTE_ENORIPEFavDesc = "attribute[" + ATTRIBUTE_ENORIPEFavDesc + "]";
	
	/**
	 * The physical id is read after createObject, so the stored and returned description embeds
	 * the new object's own id.
	 */
	public JsonObject createFavorite(String type, Context context, String name, 
				String title, String description, String layoutType, JsonArray rootPhysicalIds, JsonArray rootIds,
				JsonArray excludedIds, JsonArray preferences, String profileName) throws ENORelNavFavoriteException, MatrixException {

		JsonArrayBuilder jFavoriteArrayBuilder = FavJsonUtil.createArrayBuilder();

		JsonObjectBuilder jFavoriteObj = FavJsonUtil.createObjectBuilder();

		Map mapBlock;

		try {
			// The true argument opens an update transaction; every path below either commits or
			// aborts it.
			ContextUtil.startTransaction(context, true);
			DomainObject favoriteObj = DomainObject.newInstance(context);
			
			favoriteObj.createObject(context, type, name, NAVFAVORITE_DEFAULT_REVISION, NAVFAVORITE_POLICY, null);
			
			// name, title, rootPhysicalIds, preferences and profileName must not be null, because
			// JsonObjectBuilder.add throws NullPointerException on null values, which the generic
			// catch turns into an abort.
			JsonObject jBlockObject = buildENOFavDescAsJSON(
					name, 
					title, 
					favoriteObj.getPhysicalId(context),
					description, 
					layoutType,
					rootPhysicalIds, 
					rootIds, 
					excludedIds, 
					preferences, 
					profileName,
					NAVFAVORITE_CURRENT_VERSION);

			mapBlock = new HashMap();

			// The description is stored as serialized text, which the read methods later parse
			// back into a JsonObject.
			mapBlock.put(ATTRIBUTE_ENORIPEFavDesc, jBlockObject.toString());
			mapBlock.put(DomainConstants.ATTRIBUTE_TITLE, title);
			
			favoriteObj.setAttributeValues(context, mapBlock);

			jFavoriteArrayBuilder.add(jBlockObject);

			if (type.equalsIgnoreCase(NAVFAVORITE_TYPE)) {

				jFavoriteObj.add("favorite", jFavoriteArrayBuilder.build());
			} else {
				throw new ENORelNavFavoriteException("unknown type : " + type);
			}
			// The commit comes after the type check, so an unknown type is aborted below and
			// leaves no object.
			ContextUtil.commitTransaction(context);
		} catch (MatrixException e) {
			// Aborting before rethrowing keeps a failed create from leaving a partly written
			// object; the caller gets the original exception.
			ContextUtil.abortTransaction(context);
			throw e;
		} catch (Exception e) {
			ContextUtil.abortTransaction(context);
			throw e;
		}

		return jFavoriteObj.build();
	}

	/**
	 * Rewrites the description and Title of an existing favorite found by name; the object is not
	 * recreated, so its physical id stays the same.
	 */
	public JsonObject updateFavorite(String type, Context context, String name, 
			String title, String description, String layoutType, JsonArray rootPhysicalIds,
			JsonArray rootIds, JsonArray excludedIds,
			JsonArray preferences, String profileName) 
			throws ENORelNavFavoriteException, MatrixException, Exception{


		JsonObjectBuilder jFavoriteObj = FavJsonUtil.createObjectBuilder();

		Map mapBlock;

		try {
			ContextUtil.startTransaction(context, true);

			// A missing favorite, checked with type, name and the default revision, raises
			// ENORelNavFavoriteException, and the catch below aborts the transaction.
			if (!favoriteExists(context, name)) {
				throw new ENORelNavFavoriteException(
						"Favorite with type = " + NAVFAVORITE_TYPE + ", name = " + name
								+ " does not exist. No update");
			}

			String id = null;

			// If several objects match the name, only the first id in the returned list is
			// updated.
			MapList favorites = getFavoritesFromName(context, name);

			StringList favoriteIds = toStringList(favorites, "id");

			if (favoriteIds.size() > 0) {

				id = favoriteIds.get(0);

			}
			JsonArrayBuilder jFavoriteArrayBuilder = FavJsonUtil.createArrayBuilder();
			
			JsonObject jBlockObject;

			DomainObject favoriteObj = new DomainObject(id);

			jBlockObject = buildENOFavDescAsJSON(
					name, 
					title, 
					favoriteObj.getPhysicalId(context),
					description, 
					layoutType,
					rootPhysicalIds, 
					rootIds, 
					excludedIds, 
					preferences, 
					profileName,
					NAVFAVORITE_CURRENT_VERSION);

			mapBlock = new HashMap();

			mapBlock.put(ATTRIBUTE_ENORIPEFavDesc, jBlockObject.toString());
			mapBlock.put(DomainConstants.ATTRIBUTE_TITLE, title);

			favoriteObj.setAttributeValues(context, mapBlock);

			jFavoriteArrayBuilder.add(jBlockObject);

			// As in createFavorite, an unknown type is rejected before the commit, and the generic
			// catch aborts the update.
			if (!NAVFAVORITE_TYPE.equalsIgnoreCase(type)) {

				throw new ENORelNavFavoriteException("unknow Refinement type" + type);
			}else {
				jFavoriteObj.add("favorite", jFavoriteArrayBuilder.build());
				}
			ContextUtil.commitTransaction(context);

		} catch (MatrixException e) {
			ContextUtil.abortTransaction(context);
			throw e;
		} catch (Exception e) {
			ContextUtil.abortTransaction(context);
			throw e;
		}
		return jFavoriteObj.build();
	}

	/**
	 * Lists the favorites from getFavorites, each rebuilt from its stored description plus its
	 * current name, Title, physical id, owner and modified date. If one stored description is not
	 * a JSON object, the parse throws and the whole list fails.
	 */
	public JsonObject getAllFavorites(Context context) throws Exception {

		try {

			JsonObjectBuilder jFavoriteObj = FavJsonUtil.createObjectBuilder();

			JsonArrayBuilder jFavoriteArrayBuilder = FavJsonUtil.createArrayBuilder();

			Iterator itr = getFavorites(context).iterator();
			while (itr.hasNext()) {

				// Each row is a map keyed by the select strings passed in getFavorites.
				Map Objmap = (HashMap) itr.next();

				String attrEnoRipeFavDesc = (String) Objmap.get(SELECT_ATTRIBUTE_ENORIPEFavDesc);
				JsonObjectBuilder builder = FavJsonUtil.createObjectBuilder(attrEnoRipeFavDesc);
				JsonObject jFavDesc = builder.build();

				String favName = (String) Objmap.get("name");

				String physicalid = (String) Objmap.get("physicalid");

				String owner = (String) Objmap.get("owner");

				String modified = (String) Objmap.get("modified");

				String title = (String) Objmap.get(DomainConstants.SELECT_ATTRIBUTE_TITLE);

				// getJsonArray returns null for an absent key; a null excludedIds is skipped by
				// the builder, but rootPhysicalIds and preferences must be present for the later
				// adds to succeed.
				JsonArray jrootPhysicalIds = jFavDesc.getJsonArray("rootPhysicalIds");

				JsonArray jexcludedIds = jFavDesc.getJsonArray("excludedIds");

				// "profilename" is always stored, while favoriteDescription, layoutType and rootIds are
				// optional and read only when present.
				String profileName = jFavDesc.getString("profilename");

				String favoriteDescription = jFavDesc.getString("favoriteDescription", null);
				String layoutType = null;
				JsonArray rootIds = null;

				if(jFavDesc.containsKey("layoutType")) {
					layoutType = jFavDesc.getString("layoutType");
				}
				if(jFavDesc.containsKey("rootIds")) {
					rootIds = jFavDesc.getJsonArray("rootIds");
				}
				JsonArray jpreferences = jFavDesc.getJsonArray("preferences");

				// The second overload adds owner and modified; the title comes from the Title
				// attribute, not from the stored JSON.
				JsonObject jBlockObject = buildENOFavDescAsJSON(
						favName, 
						title,
						favoriteDescription, 
						layoutType,
						jrootPhysicalIds,
						rootIds,
						jexcludedIds, 
						jpreferences, 
						profileName,
						NAVFAVORITE_CURRENT_VERSION,
						physicalid,
						owner,
						modified);

				jFavoriteArrayBuilder.add(jBlockObject);

			}

			jFavoriteObj.add("favorite", jFavoriteArrayBuilder.build());

			return jFavoriteObj.build();

		} catch (MatrixException e) {
			throw e;
		}

	}

	/**
	 * Returns one favorite by id in the same {"favorite": [...]} shape as getAllFavorites, reading
	 * the fields with getInfo instead of a query.
	 */
	public JsonObject getFavoriteInfo(Context context, String id) throws Exception  {
		try {
			JsonObjectBuilder jFavoriteObj = FavJsonUtil.createObjectBuilder();

			JsonArrayBuilder jFavoriteArrayBuilder = FavJsonUtil.createArrayBuilder();

			DomainObject Obj = DomainObject.newInstance(context, id);
			StringList selects = new StringList();

			selects.add(SELECT_ATTRIBUTE_ENORIPEFavDesc);
			selects.add("owner");
			selects.add("modified");
			selects.add("name");
			selects.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);

			Map favinfo = Obj.getInfo(context,selects );

			String attrEnoRipeFavDesc = (String) favinfo.get(SELECT_ATTRIBUTE_ENORIPEFavDesc);
			JsonObject jFavDesc = FavJsonUtil.parse(attrEnoRipeFavDesc); 

			String favName = (String) favinfo.get("name");

			// The caller's id is echoed back as the physical id, not read from the object.
			String physicalid = id;

			String owner = (String) favinfo.get("owner");

			String modified = (String) favinfo.get("modified");

			String title = (String) favinfo.get(DomainConstants.SELECT_ATTRIBUTE_TITLE);

			JsonArray jrootPhysicalIds = jFavDesc.getJsonArray("rootPhysicalIds");
			// Here optional keys are read directly: getJsonArray and two-argument getString yield
			// null when a key is absent, and the builder then leaves that key out.
			JsonArray jrootIds = jFavDesc.getJsonArray("rootIds");

			JsonArray jexcludedIds = jFavDesc.getJsonArray("excludedIds");

			JsonArray jpreferences = jFavDesc.getJsonArray("preferences");

			String profileName = jFavDesc.getString("profilename");

			JsonObject jBlockObject = buildENOFavDescAsJSON(
					favName, 
					title,
					jFavDesc.getString("favoriteDescription", null),
					jFavDesc.getString("layoutType", null),
					jrootPhysicalIds,
					jrootIds,
					jexcludedIds, 
					jpreferences, 
					profileName,
					NAVFAVORITE_CURRENT_VERSION,
					physicalid,
					owner,
					modified);

			jFavoriteArrayBuilder.add(jBlockObject);

			jFavoriteObj.add("favorite", jFavoriteArrayBuilder.build());

			return jFavoriteObj.build();

		} catch (MatrixException e) {
			throw e;
		}
	}

	/**
	 * True only when the object's type equals the favorite type, compared ignoring case.
	 */
	public JsonObject isFavorite(Context context, String id) throws Exception {

		try {
			JsonObjectBuilder jFavoriteObj = FavJsonUtil.createObjectBuilder();

			boolean isNavFavorite = false;

			DomainObject Obj = new DomainObject(id);

			String objType = Obj.getType(context);

			if(objType.equalsIgnoreCase(NAVFAVORITE_TYPE)) {

				isNavFavorite = true;

			}else {

				isNavFavorite = false;
			}

			jFavoriteObj.add("isFavorite", isNavFavorite);

			return jFavoriteObj.build();

		}  catch (MatrixException e) {
			throw e;
		}
	}
	/**
	 * Matches favorites of the type by name, selecting id and name; updateFavorite uses the first
	 * row's id.
	 */
	public MapList getFavoritesFromName(Context context, String name) throws FrameworkException {
		return DomainObject.findObjects(context, NAVFAVORITE_TYPE, name, null, null, null, null, false,
				toStringList("id", "name"));

	}

	public MapList getFavorites(Context context) throws FrameworkException {
		StringList slBusSelect = toStringList("id", "name", DomainConstants.SELECT_ATTRIBUTE_TITLE, SELECT_ATTRIBUTE_ENORIPEFavDesc, SELECT_ATTRIBUTE_ENORIPEFavDesc, "physicalid","owner","modified");

		// The context user is passed as the owner pattern, so only that user's favorites are
		// returned.
		return DomainObject.findObjects(context, NAVFAVORITE_TYPE, null, null, context.getUser(), null, null, false,
				slBusSelect);
	}

	/**
	 * Builds the description that gets stored; id is the object's physical id. A null
	 * favoriteDescription, rootIds, excludedIds or layoutType leaves its key out, which is why
	 * readers treat those keys as optional.
	 */
	private JsonObject buildENOFavDescAsJSON(
			final String favName,
			final String title,
			final String id,
			final String favoriteDescription, 
			final String layoutType, 
			final JsonArray rootPhysicalIds,
			final JsonArray rootIds,
			final JsonArray excludedIds,
			final JsonArray preferences, 
			final String profileName,
			final String refVersion) throws MatrixException {

		JsonObjectBuilder builder = FavJsonUtil.createObjectBuilder();

		builder.add("favoriteName", favName);

		builder.add("title", title);

		builder.add("id", id);

		builder.add("rootPhysicalIds", rootPhysicalIds);

		if (favoriteDescription != null) {
			builder.add("favoriteDescription", favoriteDescription);

		}
		if (rootIds != null) {
			builder.add("rootIds", rootIds);
		}

		if (excludedIds != null) {
			builder.add("excludedIds", excludedIds);
		}

		if (layoutType != null) {
			builder.add("layoutType", layoutType);
		}

		builder.add("preferences", preferences);

		builder.add("profilename", profileName);

		builder.add("refVersion", refVersion);

		return builder.build();
	}

	/**
	 * Builds the outgoing description for the read methods, with the same keys and null rules as
	 * the storing overload plus owner and modified. Unlike that overload, id comes after
	 * refVersion in the parameter list.
	 */
	private JsonObject buildENOFavDescAsJSON(final String favName, 
			final String title,
			final String favoriteDescription, 
			final String layoutType,
			final JsonArray rootPhysicalIds,
			final JsonArray rootIds,
			final JsonArray excludedIds,
			final JsonArray preferences, 
			final String profileName,
			final String refVersion,
			final String id,
			final String owner,
			final String modifiedDate) throws MatrixException {

		JsonObjectBuilder builder = FavJsonUtil.createObjectBuilder();

		builder.add("favoriteName", favName);

		builder.add("title", title);

		builder.add("rootPhysicalIds", rootPhysicalIds);

		if (favoriteDescription != null) {
			builder.add("favoriteDescription", favoriteDescription);

		}
		if (rootIds != null) {
			builder.add("rootIds", rootIds);
		}

		if (excludedIds != null) {
			builder.add("excludedIds", excludedIds);
		}

		if (layoutType != null) {
			builder.add("layoutType", layoutType);
		}

		builder.add("preferences", preferences);

		builder.add("profilename", profileName);

		builder.add("refVersion", refVersion);

		builder.add("id", id);

		builder.add("owner", owner);

		builder.add("modified", modifiedDate);

		return builder.build();
	}

	

	/**
	 * Runs an MQL print with "select exists dump" on type, name and default revision.
	 * Boolean.parseBoolean ignores case, so output TRUE gives true and any other text gives false.
	 */
	public boolean favoriteExists(Context context, String name) throws FrameworkException {
		return Boolean.parseBoolean(MqlUtil.mqlCommand(context, "print bus $1 $2 $3 select exists dump",
				new String[] { NAVFAVORITE_TYPE, name,  NAVFAVORITE_DEFAULT_REVISION }));
	}

	/**
	 * Copies the arguments in order into a new list, and a null array gives an empty list; for
	 * example toStringList("id", "name") yields [id, name].
	 */
	public static StringList toStringList(String... array) {
		if (array == null) {
			return new StringList();
		}
		StringList slist = new StringList();
		for (int i = 0; i < array.length; i++) {
			slist.add(array[i]);
		}
		return slist;
	}

	/**
	 * Adds one entry per map, so the result is as long as the MapList, and a missing key adds an
	 * empty string through getString.
	 */
	public static StringList toStringList(MapList mlist, String key) {
		StringList sl = new StringList();
		for (Iterator iter = mlist.iterator(); iter.hasNext();) {
			Map m = (Map) iter.next();
			sl.add(getString(m, key));
		}
		return sl;
	}

	/**
	 * A null map or a missing value gives an empty string; otherwise the value's text is trimmed,
	 * so " abc " becomes "abc".
	 */
	public static String getString(Map m, String key) {
		Object o = (m == null) ? null : m.get(key);
		return (o == null) ? "" : o.toString().trim();
	} 
}
