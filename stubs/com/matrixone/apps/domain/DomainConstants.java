// Stand-in for the object database API's constants: not the real class; only the ones called.
package com.matrixone.apps.domain;

public interface DomainConstants {

  String ATTRIBUTE_TITLE = "Title";

  String SELECT_ATTRIBUTE_TITLE = "attribute[" + ATTRIBUTE_TITLE + "]";
}
