// Stand-in for the object database API's transaction helpers: not the real class. A transaction
// keeps, in its context, a copy of the whole store as it was at the start; abort puts that copy
// back, so changes made meanwhile by other requests are undone too.
package com.matrixone.apps.domain.util;

import com.matrixone.apps.domain.DomainObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.db.Context;

public class ContextUtil {

  public static void startTransaction(Context context, boolean update) {
    Map<String, Map<String, String>> copy = new LinkedHashMap<>();
    synchronized (DomainObject.STORE) {
      DomainObject.STORE.forEach((id, row) -> copy.put(id, new HashMap<>(row)));
    }
    context.setTransactionStart(copy);
  }

  public static void commitTransaction(Context context) {
    context.setTransactionStart(null);
  }

  public static void abortTransaction(Context context) {
    Map<String, Map<String, String>> start = context.getTransactionStart();
    if (start != null) {
      synchronized (DomainObject.STORE) {
        DomainObject.STORE.clear();
        DomainObject.STORE.putAll(start);
      }
      context.setTransactionStart(null);
    }
  }
}
