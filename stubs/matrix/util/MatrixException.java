// Stand-in for the object database API's checked exception: not the real class.
package matrix.util;

public class MatrixException extends Exception {

  private static final long serialVersionUID = 1L;

  public MatrixException(String message) {
    super(message);
  }
}
