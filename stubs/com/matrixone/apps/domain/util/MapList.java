// Stand-in for the object database API's list of result rows: not the real class. Each row is a
// HashMap from select to value.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

public class MapList extends ArrayList<Map<String, String>> {

  private static final long serialVersionUID = 1L;
}
