// Stand-in for the object database API's command interface: not the real class. It answers the one
// command the service sends, whether a business object of a type, name and revision exists, from
// the in-memory store.
package com.matrixone.apps.domain.util;

import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;
import matrix.util.StringList;

public class MqlUtil {

  public static String mqlCommand(Context context, String command, String[] args) throws FrameworkException {
    if (!"print bus $1 $2 $3 select exists dump".equals(command)) {
      throw new FrameworkException("Command not known to this stand-in: " + command);
    }
    boolean exists =
        !DomainObject.findObjects(context, args[0], args[1], args[2], null, null, null, false, new StringList()).isEmpty();
    return exists ? "TRUE" : "FALSE";
  }
}
