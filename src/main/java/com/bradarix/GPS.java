/*
 * Turns decimal degrees into the EXIF rational text "degrees/1,minutes/1,seconds×1000/1000," using
 * the absolute value, and gives the hemisphere letters that carry the sign.
 */
package com.bradarix;

public class GPS {

  /**
   * Shared by all callers, which is why convert synchronizes on the class.
   */
  private static StringBuilder sb = new StringBuilder(20);

  public static final String convert( double value ) {
    synchronized( GPS.class ) {

      double val = Math.abs( value );

      // For 33.5: degree 33, remainder 30 minutes, 0 seconds, giving "33/1,30/1,0/1000,".
      int degree = (int) val; val = val * 60 - degree * 60.0;

      int minutes = (int) val; val = val * 60 - minutes * 60.0;

      int milliseconds = (int) ( val * 1000 );

      sb.setLength( 0 );

      sb.append( degree ).append( "/1," ).append( minutes ).append( "/1," ).append( milliseconds ).append( "/1000," );

      return sb.toString();

    }
  }

  public static String latitudeRef( double latitude )
  {
    // Zero and positive values give "N"; only negative ones give "S".
    return latitude < 0 ? "S" : "N";
  }

  public static String longitudeRef( double longitude )
  {
    return longitude < 0 ? "W" : "E";
  }
}
