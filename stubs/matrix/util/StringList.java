// Stand-in for the object database API's list of strings: not the real class.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {

  private static final long serialVersionUID = 1L;
}
