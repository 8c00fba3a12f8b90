// Stand-in for the platform's sign-in base class of REST services: not the real class. The user is
// the name in the request's HTTP Basic credentials; the password is not checked. A request without
// them is refused with 401.
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.NotAuthorizedException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import matrix.db.Context;

public class RestService {

  /** The flag is passed on by the callers and has no effect here. */
  protected Context getAuthenticatedContext(HttpServletRequest request, boolean flag) {
    String header = request.getHeader("Authorization");
    if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
      try {
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon > 0) {
          return new Context(credentials.substring(0, colon));
        }
      } catch (IllegalArgumentException e) {
        // not Base64: no credentials
      }
    }
    throw new NotAuthorizedException("Basic realm=\"favorites\"");
  }
}
