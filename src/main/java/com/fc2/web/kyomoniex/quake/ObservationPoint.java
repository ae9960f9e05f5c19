/*
 * Holds one observation point: a name, a place name and optional grid coordinates, filled from a
 * RegionKey, from explicit values or by parsing a tagged spec string. describeIntensity turns the
 * point and an intensity index into display lines. Equality and hashing key on the place name and
 * fall back to the name only when the place name is null.
 */
package com.fc2.web.kyomoniex.quake;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObservationPoint
  implements Serializable
{
  String name;
  
  public ObservationPoint(RegionKey key)
  {
    this.name = key.getPrefName();
    this.placeName = key.getStationName();
    this.pointX = key.getRowIndex();
    this.pointY = key.getColIndex();
  }
  
  String placeName;
  /**
   * -1 marks a coordinate as unset, and hasCoordinates also treats 0 as unset.
   */
  int pointX = -1;
  int pointY = -1;
  
  static Pattern tagPattern = Pattern.compile("<([^}]*)>");
  static Pattern separatorPattern = Pattern.compile(" *, *");
  static Pattern keyValuePattern = Pattern.compile("([^:]+):(.*)");
  
  public ObservationPoint(String name, String spec)
  {
    this.name = name;
    // The spec is parsed only when the whole string is one angle-bracket tag. For example,
    // "<chimei:Foo, x:12, y:34>" gives placeName Foo, pointX 12 and pointY 34, and any other keys
    // are skipped. A non-numeric x or y makes Integer.parseInt throw NumberFormatException out of
    // the constructor.
    Matcher matcher = tagPattern.matcher(spec);
    if (matcher.matches())
    {
      String[] attributes = separatorPattern.split(matcher.group(1));
      for (int i = 0; i < attributes.length; i++)
      {
        Matcher kv = keyValuePattern.matcher(attributes[i]);
        if (kv.matches())
        {
          String key = kv.group(1);
          String value = kv.group(2);
          if (key.equals("chimei")) {
            this.placeName = value;
          } else if (key.equals("x")) {
            this.pointX = Integer.parseInt(value);
          } else if (key.equals("y")) {
            this.pointY = Integer.parseInt(value);
          }
        }
      }
    }
    else
    {
      // Any spec that is not a single tag becomes the place name as it is.
      this.placeName = spec;
    }
  }
  
  public ObservationPoint(String name, String placeName, int x, int y)
  {
    this.name = name;
    this.placeName = placeName;
    this.pointX = x;
    this.pointY = y;
  }
  
  public LinkedList describeIntensity(int index)
  {
    LinkedList text = new LinkedList();
    if (this.name != null) {
      text.add(this.name);
    }
    if (this.placeName != null) {
      text.add(this.placeName);
    }
    // A negative index gets the below-zero label instead of a formatted level.
    if (index >= 0) {
      text.add(EewHub.formatLabels(ReportType.SEISMIC_INTENSITY) + Level.formatLabel(index, EewHub.formatLabels(ReportType.KYOU), EewHub.formatLabels(ReportType.JYAKU)));
    } else {
      text.add(EewHub.formatLabels(ReportType.SEISMIC_INTENSITY_LESS_THAN_0));
    }
    return text;
  }
  
  public boolean hasCoordinates()
  {
    return (this.pointX > 0) && (this.pointY > 0);
  }
  
  public int getPointX()
  {
    return this.pointX;
  }
  
  public int getPointY()
  {
    return this.pointY;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    boolean ret = false;
    if ((obj instanceof ObservationPoint))
    {
      ObservationPoint other = (ObservationPoint)obj;
      // A non-null place name decides equality on its own, and names are compared only when both
      // place names are null, which matches hashCode.
      ret = this.placeName == null ? other.placeName == null && (this.name == null ? other.name == null : this.name.equals(other.name)) : this.placeName.equals(other.placeName);
    }
    return ret;
  }
  
  @Override
  public int hashCode()
  {
    int hash = 0;
    if (this.placeName != null) {
      hash = this.placeName.hashCode();
    } else if (this.name != null) {
      hash = this.name.hashCode();
    }
    return hash;
  }
  
  @Override
  public String toString()
  {
    return this.placeName;
  }
}
