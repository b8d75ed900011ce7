/*
 * Holds a dial-up device's name and type strings, set by the package-private constructor.
 */
package JDUN;

public class DialUpDevice
{
  String name = "";
  String type = "";

  DialUpDevice(String name, String type)
  {
    this.name = name;
    this.type = type;
  }
  public String getName()
  {
    return name;
  }
  public String getType()
  {
    return type;
  }
}
