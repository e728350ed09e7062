/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package au.jalverix.winesa.wine365;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE="au.jalverix.winesa.wine365.permission.C2D_MESSAGE";
  }
}
