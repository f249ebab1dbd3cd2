/*
 * Holds the app's custom permission names as string constants.
 */
package net.dranolia.cmaapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.relianceco.cma.appoquinimink.permission.C2D_MESSAGE";
    public static final String UA_DATA = "com.relianceco.cma.appoquinimink.permission.UA_DATA";
  }
}
