package com.ixravio.ion.security;

/** Activity states */
public enum AuthnActivity$State {

  /** Activity created */
  CREATE,

  /** Activity started */
  START,

  /** Activity resumed */
  RESUME

}
