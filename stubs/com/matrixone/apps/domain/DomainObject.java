// Stand-in for the object database API's business object: not the real class. All objects live in
// one in-memory store shared by the whole process; each is a row of its selectable values (type,
// name, revision, policy, vault, owner, modified and attribute[NAME]) under one id, which answers
// both the id and the physicalid selects.
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import matrix.db.Context;
import matrix.util.StringList;

public class DomainObject {

  /** The store, by id; ContextUtil copies and puts it back for transactions. */
  public static final Map<String, Map<String, String>> STORE = new LinkedHashMap<>();

  private String id;

  public DomainObject(String id) {
    this.id = id;
  }

  public static DomainObject newInstance(Context context) {
    return new DomainObject(null);
  }

  public static DomainObject newInstance(Context context, String id) {
    return new DomainObject(id);
  }

  public void createObject(Context context, String type, String name, String revision, String policy, String vault)
      throws FrameworkException {
    synchronized (STORE) {
      if (!findObjects(context, type, name, revision, null, null, null, false, new StringList()).isEmpty()) {
        throw new FrameworkException("Business object '" + type + "' '" + name + "' '" + revision + "' already exists");
      }
      Map<String, String> row = new HashMap<>();
      row.put("type", type);
      row.put("name", name);
      row.put("revision", revision);
      row.put("policy", policy);
      row.put("vault", vault);
      row.put("owner", context.getUser());
      row.put("modified", Instant.now().toString());
      id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
      STORE.put(id, row);
    }
  }

  public String getPhysicalId(Context context) throws FrameworkException {
    row();
    return id;
  }

  public String getType(Context context) throws FrameworkException {
    return row().get("type");
  }

  public void setAttributeValues(Context context, Map<String, String> attributes) throws FrameworkException {
    synchronized (STORE) {
      Map<String, String> row = row();
      for (Map.Entry<String, String> attribute : attributes.entrySet()) {
        row.put("attribute[" + attribute.getKey() + "]", attribute.getValue());
      }
      row.put("modified", Instant.now().toString());
    }
  }

  /** A select the object holds no value for (an unset attribute, say) maps to null. */
  public Map<String, String> getInfo(Context context, StringList selects) throws FrameworkException {
    synchronized (STORE) {
      Map<String, String> row = row();
      Map<String, String> info = new HashMap<>();
      for (String select : selects) {
        info.put(select, "id".equals(select) || "physicalid".equals(select) ? id : row.get(select));
      }
      return info;
    }
  }

  /**
   * A null pattern matches every object; the others must be equal. No caller passes a where clause
   * or asks for sub-types, so neither is looked at.
   */
  public static MapList findObjects(Context context, String type, String name, String revision, String owner,
      String vault, String where, boolean expandType, StringList selects) throws FrameworkException {
    String[] fields = { "type", "name", "revision", "owner", "vault" };
    String[] patterns = { type, name, revision, owner, vault };
    MapList found = new MapList();
    synchronized (STORE) {
      for (Map.Entry<String, Map<String, String>> object : STORE.entrySet()) {
        boolean matches = true;
        for (int i = 0; i < fields.length; i++) {
          matches &= patterns[i] == null || patterns[i].equals(object.getValue().get(fields[i]));
        }
        if (matches) {
          found.add(new DomainObject(object.getKey()).getInfo(context, selects));
        }
      }
    }
    return found;
  }

  private Map<String, String> row() throws FrameworkException {
    Map<String, String> row = id == null ? null : STORE.get(id);
    if (row == null) {
      throw new FrameworkException("No business object with id " + id);
    }
    return row;
  }
}
