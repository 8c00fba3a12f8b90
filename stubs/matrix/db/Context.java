// Stand-in for the object database API's session context: not the real class. It holds the user a
// request runs as and, while a transaction is open, what the store held when it started.
package matrix.db;

import java.util.Map;

public class Context {

  private final String user;

  private Map<String, Map<String, String>> transactionStart;

  public Context(String user) {
    this.user = user;
  }

  public String getUser() {
    return user;
  }

  public Map<String, Map<String, String>> getTransactionStart() {
    return transactionStart;
  }

  public void setTransactionStart(Map<String, Map<String, String>> transactionStart) {
    this.transactionStart = transactionStart;
  }
}
