// Stand-in for the object database API's framework exception: not the real class.
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {

  private static final long serialVersionUID = 1L;

  public FrameworkException(String message) {
    super(message);
  }
}
