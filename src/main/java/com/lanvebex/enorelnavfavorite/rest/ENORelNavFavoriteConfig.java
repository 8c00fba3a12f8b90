/*
 * Declares the JAX-RS application rooted at /resources/enorelnavfav and registers one resource
 * class, so an endpoint resolves as /resources/enorelnavfav/favorite/createFavorite.
 */
package com.lanvebex.enorelnavfavorite.rest;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

@ApplicationPath("/resources/enorelnavfav")
public class ENORelNavFavoriteConfig extends Application {

  @Override
  public Set<Class<?>> getClasses() {
    final Set<Class<?>> classes = new HashSet<>();
    // register resources
    classes.add(ENORelNavFavoriteServices.class);
    return classes;
  }

}
