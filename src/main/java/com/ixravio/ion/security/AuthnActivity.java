package com.ixravio.ion.security;

/** Holds the activity states that the authentication managers act on. */
public final class AuthnActivity {

/** Activity states */
public enum State {

  /** Activity created */
  CREATE,

  /** Activity started */
  START,

  /** Activity resumed */
  RESUME

}
}
