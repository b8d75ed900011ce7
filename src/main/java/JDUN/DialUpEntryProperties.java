/*
 * Keeps the settings of one dial-up connection entry: entry type, dialing numbers, five IP
 * addresses held as dotted strings, protocol and framing choices, a script path and the device
 * used. The boolean options mirror bits of a numeric flags word. setFlags unpacks a long into
 * those booleans and records its bit pattern. getFlags packs the booleans back into the word while
 * keeping its other bits. Byte-based setters turn four signed bytes into a dotted address, and
 * int-field getters parse one octet back out. setProtocols unpacks a separate protocol bitmask in
 * the same way.
 */
package JDUN;

import java.math.BigInteger;

public class DialUpEntryProperties
{
  public static final int FRAMING_PROTOCOL_PPP = 0x00000000;
  public static final int FRAMING_PROTOCOL_SLIP = 0x00000001;
  public static final int ENTRY_TYPE_PHONE = 0;
  public static final int ENTRY_TYPE_VPN = 1;
  public static final int ENTRY_TYPE_DIRECT = 2;
  public static final int ENTRY_TYPE_BROADBAND = 3;

  /**
   * Meant to hold one of the ENTRY_TYPE_ constants; setEntryType stores any int without checking
   * it.
   */
  int entryType = 0;

  /**
   * getFlags overwrites bits 0-7 and 9-13 from the booleans below, while every other bit keeps its
   * value from this default or from the last setFlags call.
   */
  BigInteger flags = new BigInteger("1034748696");
  /**
   * Bits of the last value passed to setFlags as '1'/'0' characters, lowest bit first; stays empty
   * until setFlags runs and getFlags never rebuilds it.
   */
  String flagString = "";
  boolean useCountryAndAreaCodes = false;
  boolean useSpecificIPAddress = false;
  boolean useSpecificNameServers = false;
  boolean useIPHeaderCompression = false;
  boolean useDefaultGatewayOnRemoteNetwork = false;
  boolean disableLCPExtensions = false;
  boolean displayTerminalWindowBeforeDial = false;
  boolean displayTerminalWindowAfterDial = false;
  boolean useSoftwareCompression = false;
  boolean requireEncryptedPassword = false;
  boolean requireMicrosoftEncryptedPassword = false;
  boolean requireDataEncryption = false;
  boolean logOnToNetwork = false;
  int countryID = 1;
  int reserved1;
  String areaCode = "";
  String localPhoneNumber = "";
  /**
   * The string setters store addresses unchecked; the int-field getters parse them only when
   * called.
   */
  String ipAddress = "0.0.0.0";
  String ipAddressForDNS = "0.0.0.0";
  String ipAddressForSecondaryDNS = "0.0.0.0";
  String ipAddressForWINS = "0.0.0.0";
  String ipAddressForSecondaryWINS = "0.0.0.0";
  int reserved2;
  boolean useProtocolNetBEUI = false;
  boolean useProtocolIPX = false;
  boolean useProtocolTCPIP = true;
  /**
   * Meant to hold one of the FRAMING_PROTOCOL_ constants; the setter does not check the value.
   */
  int framingProtocol = FRAMING_PROTOCOL_PPP;
  String scriptFilePath = "";

  DialUpDevice dialUpDevice;

  public int getEntryType()
  {
    return entryType;
  }
  public void setEntryType(int entryType)
  {
    this.entryType = entryType;
  }
  /**
   * Packs the booleans into their bits and stores the result back in flags. For example, with only
   * useCountryAndAreaCodes and logOnToNetwork true, bits 0 and 13 are set and bits 1-7 and 9-12
   * are cleared. Bit 8 and the bits above 13 are left as they were, and longValue keeps only the
   * low 64 bits.
   */
  long getFlags()
  {
    // If flags has been set to null, 0 is returned without packing anything.
    if (flags == null)
      return 0;
    if (getUseCountryAndAreaCodes())
      flags = flags.setBit(0);
    else
      flags = flags.clearBit(0);
    if (getUseSpecificIPAddress())
      flags = flags.setBit(1);
    else
      flags = flags.clearBit(1);
    if (getUseSpecificNameServers())
      flags = flags.setBit(2);
    else
      flags = flags.clearBit(2);
    if (getUseIPHeaderCompression())
      flags = flags.setBit(3);
    else
      flags = flags.clearBit(3);
    if (getUseDefaultGatewayOnRemoteNetwork())
      flags = flags.setBit(4);
    else
      flags = flags.clearBit(4);
    if (getDisableLCPExtensions())
      flags = flags.setBit(5);
    else
      flags = flags.clearBit(5);
    if (getDisplayTerminalWindowBeforeDial())
      flags = flags.setBit(6);
    else
      flags = flags.clearBit(6);
    if (getDisplayTerminalWindowAfterDial())
      flags = flags.setBit(7);
    else
      flags = flags.clearBit(7);
    if (getUseSoftwareCompression())
      flags = flags.setBit(9);
    else
      flags = flags.clearBit(9);
    if (getRequireEncryptedPassword())
      flags = flags.setBit(10);
    else
      flags = flags.clearBit(10);
    if (getRequireMicrosoftEncryptedPassword())
      flags = flags.setBit(11);
    else
      flags = flags.clearBit(11);
    if (getRequireDataEncryption())
      flags = flags.setBit(12);
    else
      flags = flags.clearBit(12);
    if (getLogOnToNetwork())
      flags = flags.setBit(13);
    else
      flags = flags.clearBit(13);
    return flags.longValue();
  }
  /**
   * Maps a bit index to its boolean option, using the same bit numbers as getFlags and setFlags.
   * Index 8 and any unlisted index fall back to the bit string from the last setFlags call.
   */
  boolean getFlag(int index)
  {
    if (index == 0)
      return getUseCountryAndAreaCodes();
    if (index == 1)
      return getUseSpecificIPAddress();
    if (index == 2)
      return getUseSpecificNameServers();
    if (index == 3)
      return getUseIPHeaderCompression();
    if (index == 4)
      return getUseDefaultGatewayOnRemoteNetwork();
    if (index == 5)
      return getDisableLCPExtensions();
    if (index == 6)
      return getDisplayTerminalWindowBeforeDial();
    if (index == 7)
      return getDisplayTerminalWindowAfterDial();
    if (index == 9)
      return getUseSoftwareCompression();
    if (index == 10)
      return getRequireEncryptedPassword();
    if (index == 11)
      return getRequireMicrosoftEncryptedPassword();
    if (index == 12)
      return getRequireDataEncryption();
    if (index == 13)
      return getLogOnToNetwork();
    return getLoadedFlag(index);
  }
  /**
   * Index 0 is the lowest bit because flagString is written lowest bit first. A negative index, or
   * an index at or past the string's length, throws inside the try and yields false; so does every
   * index while the string is empty.
   */
  boolean getLoadedFlag(int index)
  {
    try
    {
      char current;

      if ((current = flagString.charAt(index)) != '1')
        return false;
      else
        return true;
    }
    catch (Exception exception)
    {
      return false;
    }
  }
  /**
   * Replaces flags with value, records its bits in flagString, then sets each boolean option from
   * its bit. For example, 8193 (0x2001) has bitLength 14, so flagString becomes "10000000000001"
   * and only useCountryAndAreaCodes and logOnToNetwork turn on.
   */
  void setFlags(long value)
  {
    flags = new BigInteger(String.valueOf(value));
    StringBuffer text = new StringBuffer();
    // Looping only up to bitLength means the high zero bits are not written, and a value of 0
    // leaves flagString empty.
    for (int counter = 0; counter < flags.bitLength(); counter++)
    {
      if (flags.testBit(counter))
        text.append('1');
      else
        text.append('0');
    }
    flagString = text.toString();
    // Bit 8 has no boolean here, which matches getFlags and getFlag.
    if (flags.testBit(0))
      setUseCountryAndAreaCodes(true);
    else
      setUseCountryAndAreaCodes(false);
    if (flags.testBit(1))
      setUseSpecificIPAddress(true);
    else
      setUseSpecificIPAddress(false);
    if (flags.testBit(2))
      setUseSpecificNameServers(true);
    else
      setUseSpecificNameServers(false);
    if (flags.testBit(3))
      setUseIPHeaderCompression(true);
    else
      setUseIPHeaderCompression(false);
    if (flags.testBit(4))
      setUseDefaultGatewayOnRemoteNetwork(true);
    else
      setUseDefaultGatewayOnRemoteNetwork(false);
    if (flags.testBit(5))
      setDisableLCPExtensions(true);
    else
      setDisableLCPExtensions(false);
    if (flags.testBit(6))
      setDisplayTerminalWindowBeforeDial(true);
    else
      setDisplayTerminalWindowBeforeDial(false);
    if (flags.testBit(7))
      setDisplayTerminalWindowAfterDial(true);
    else
      setDisplayTerminalWindowAfterDial(false);
    if (flags.testBit(9))
      setUseSoftwareCompression(true);
    else
      setUseSoftwareCompression(false);
    if (flags.testBit(10))
      setRequireEncryptedPassword(true);
    else
      setRequireEncryptedPassword(false);
    if (flags.testBit(11))
      setRequireMicrosoftEncryptedPassword(true);
    else
      setRequireMicrosoftEncryptedPassword(false);
    if (flags.testBit(12))
      setRequireDataEncryption(true);
    else
      setRequireDataEncryption(false);
    if (flags.testBit(13))
      setLogOnToNetwork(true);
    else
      setLogOnToNetwork(false);
  }
  public void setUseCountryAndAreaCodes(boolean value)
  {
    useCountryAndAreaCodes = value;
  }
  public boolean getUseCountryAndAreaCodes()
  {
    return useCountryAndAreaCodes;
  }
  public void setUseSpecificIPAddress(boolean value)
  {
    useSpecificIPAddress = value;
  }
  public boolean getUseSpecificIPAddress()
  {
    return useSpecificIPAddress;
  }
  public void setUseSpecificNameServers(boolean value)
  {
    useSpecificNameServers = value;
  }
  public boolean getUseSpecificNameServers()
  {
    return useSpecificNameServers;
  }
  public void setUseIPHeaderCompression(boolean value)
  {
    useIPHeaderCompression = value;
  }
  public boolean getUseIPHeaderCompression()
  {
    return useIPHeaderCompression;
  }
  public void setUseDefaultGatewayOnRemoteNetwork(boolean value)
  {
    useDefaultGatewayOnRemoteNetwork = value;
  }
  public boolean getUseDefaultGatewayOnRemoteNetwork()
  {
    return useDefaultGatewayOnRemoteNetwork;
  }
  public void setDisableLCPExtensions(boolean value)
  {
    disableLCPExtensions = value;
  }
  public boolean getDisableLCPExtensions()
  {
    return disableLCPExtensions;
  }
  public void setDisplayTerminalWindowBeforeDial(boolean value)
  {
    displayTerminalWindowBeforeDial = value;
  }
  public boolean getDisplayTerminalWindowBeforeDial()
  {
    return displayTerminalWindowBeforeDial;
  }
  public void setDisplayTerminalWindowAfterDial(boolean value)
  {
    displayTerminalWindowAfterDial = value;
  }
  public boolean getDisplayTerminalWindowAfterDial()
  {
    return displayTerminalWindowAfterDial;
  }
  public void setUseSoftwareCompression(boolean value)
  {
    useSoftwareCompression = value;
  }
  public boolean getUseSoftwareCompression()
  {
    return useSoftwareCompression;
  }
  public void setRequireEncryptedPassword(boolean value)
  {
    requireEncryptedPassword = value;
  }
  public boolean getRequireEncryptedPassword()
  {
    return requireEncryptedPassword;
  }
  public void setRequireMicrosoftEncryptedPassword(boolean value)
  {
    requireMicrosoftEncryptedPassword = value;
  }
  public boolean getRequireMicrosoftEncryptedPassword()
  {
    return requireMicrosoftEncryptedPassword;
  }
  public void setRequireDataEncryption(boolean value)
  {
    requireDataEncryption = value;
  }
  public boolean getRequireDataEncryption()
  {
    return requireDataEncryption;
  }
  public void setLogOnToNetwork(boolean value)
  {
    logOnToNetwork = value;
  }
  public boolean getLogOnToNetwork()
  {
    return logOnToNetwork;
  }
  public void setCountryID(int value)
  {
    countryID = value;
  }
  public int getCountryID()
  {
    return countryID;
  }
  public void setAreaCode(String value)
  {
    areaCode = value;
  }
  public String getAreaCode()
  {
    return areaCode;
  }
  public void setLocalPhoneNumber(String value)
  {
    localPhoneNumber = value;
  }
  public String getLocalPhoneNumber()
  {
    return localPhoneNumber;
  }
  public void setIPAddress(String value)
  {
    ipAddress = value;
  }

  /**
   * Turns a signed byte into its unsigned 0-255 value: a negative v becomes 256 + v, so -64 gives
   * 192 and -1 gives 255.
   */
  private int skewByte(byte value)
  {
    int result;

    if (value < 0)
    {
      result = 256 - -value;
    }
    else
      result = value;
    return result;
  }
  String getIPAddress(byte ip1, byte ip2, byte ip3, byte ip4)
  {
    String result;

    result = String.valueOf(skewByte(ip1)) + "." + String.valueOf(skewByte(ip2)) + "." + String.valueOf(skewByte(ip3)) + "." + String.valueOf(skewByte(ip4));
    return result;
  }
  int parseIPAddress(String value, int index)
  {
    try
    {
      String text = value + ".";
      int counter = 0;
      int entry;

      entry = text.indexOf(".");
      while (entry >= 0)
      {
        // counter is incremented before the comparison, so the first field matches index 1.
        if (index == ++counter)
          return Integer.parseInt(text.substring(0, entry));
        text = text.substring(entry + 1, text.length());
        entry = text.indexOf(".");
      }
      return -1;
    }
    catch (Exception exception)
    {
      return -1;
    }
  }
  int getIPAddress(int field)
  {
    int result;

    result = parseIPAddress(ipAddress, field);
    return result;
  }
  /**
   * Any exception is swallowed, leaving ipAddress at its previous value; the other byte-based
   * setters below behave the same way.
   */
  void setIPAddress(byte ip1, byte ip2, byte ip3, byte ip4)
  {
    try
    {
      ipAddress = getIPAddress(ip1, ip2, ip3, ip4);
    }
    catch (Exception exception)
    {
    }
  }
  public String getIPAddress()
  {
    return ipAddress;
  }
  public void setIPAddressForDNS(String value)
  {
    ipAddressForDNS = value;
  }
  int getIPAddressForDNS(int field)
  {
    return parseIPAddress(ipAddressForDNS, field);
  }
  void setIPAddressForDNS(byte ip1, byte ip2, byte ip3, byte ip4)
  {
    try
    {
      ipAddressForDNS = getIPAddress(ip1, ip2, ip3, ip4);
    }
    catch (Exception exception)
    {
    }
  }
  public String getIPAddressForDNS()
  {
    return ipAddressForDNS;
  }
  public void setIPAddressForSecondaryDNS(String value)
  {
    ipAddressForSecondaryDNS = value;
  }
  public String getIPAddressForSecondaryDNS()
  {
    return ipAddressForSecondaryDNS;
  }
  int getIPAddressForSecondaryDNS(int field)
  {
    return parseIPAddress(ipAddressForSecondaryDNS, field);
  }
  void setIPAddressForSecondaryDNS(byte ip1, byte ip2, byte ip3, byte ip4)
  {
    try
    {
      ipAddressForSecondaryDNS = getIPAddress(ip1, ip2, ip3, ip4);
    }
    catch (Exception exception)
    {
    }
  }
  public void setIPAddressForWINS(String value)
  {
    ipAddressForWINS = value;
  }
  public String getIPAddressForWINS()
  {
    return ipAddressForWINS;
  }
  int getIPAddressForWINS(int field)
  {
    return parseIPAddress(ipAddressForWINS, field);
  }
  void setIPAddressForWINS(byte ip1, byte ip2, byte ip3, byte ip4)
  {
    try
    {
      ipAddressForWINS = getIPAddress(ip1, ip2, ip3, ip4);
    }
    catch (Exception exception)
    {
    }
  }
  public void setIPAddressForSecondaryWINS(String value)
  {
    ipAddressForSecondaryWINS = value;
  }
  public String getIPAddressForSecondaryWINS()
  {
    return ipAddressForSecondaryWINS;
  }
  int getIPAddressForSecondaryWINS(int field)
  {
    return parseIPAddress(ipAddressForSecondaryWINS, field);
  }
  void setIPAddressForSecondaryWINS(byte ip1, byte ip2, byte ip3, byte ip4)
  {
    try
    {
      ipAddressForSecondaryWINS = getIPAddress(ip1, ip2, ip3, ip4);
    }
    catch (Exception exception)
    {
    }
  }
  public void setUseProtocolNetBEUI(boolean value)
  {
    useProtocolNetBEUI = value;
  }
  public boolean getUseProtocolNetBEUI()
  {
    return useProtocolNetBEUI;
  }
  public void setUseProtocolIPX(boolean value)
  {
    useProtocolIPX = value;
  }
  public boolean getUseProtocolIPX()
  {
    return useProtocolIPX;
  }
  public void setUseProtocolTCPIP(boolean value)
  {
    useProtocolTCPIP = value;
  }
  public boolean getUseProtocolTCPIP()
  {
    return useProtocolTCPIP;
  }
  /**
   * Unpacks a protocol mask in which bit 0 sets useProtocolNetBEUI, bit 1 sets useProtocolIPX and
   * bit 2 sets useProtocolTCPIP. All three are overwritten, so 4 turns on only the TCP/IP option
   * and 0 turns all three off.
   */
  void setProtocols(int value)
  {
    BigInteger protocols = new BigInteger(String.valueOf(value));
    if (protocols.testBit(0))
      setUseProtocolNetBEUI(true);
    else
      setUseProtocolNetBEUI(false);
    if (protocols.testBit(1))
      setUseProtocolIPX(true);
    else
      setUseProtocolIPX(false);
    if (protocols.testBit(2))
      setUseProtocolTCPIP(true);
    else
      setUseProtocolTCPIP(false);
  }
  public void setFramingProtocol(int value)
  {
    framingProtocol = value;
  }
  public int getFramingProtocol()
  {
    return framingProtocol;
  }
  public void setScriptFilePath(String value)
  {
    // Null is stored as an empty string, so scriptFilePath is never null.
    if (value == null)
      scriptFilePath = "";
    else
      scriptFilePath = value;
  }
  public String getScriptFilePath()
  {
    return scriptFilePath;
  }
  /**
   * Returns an empty string when the device is null, which can come from the second constructor or
   * from setDialUpDevice.
   */
  String getDeviceType()
  {
    if (dialUpDevice == null)
      return "";
    return dialUpDevice.getType();
  }
  String getDeviceName()
  {
    if (dialUpDevice == null)
      return "";
    return dialUpDevice.getName();
  }
  public void setDialUpDevice(DialUpDevice value)
  {
    dialUpDevice = value;
  }
  public DialUpDevice getDialUpDevice()
  {
    return dialUpDevice;
  }
  /**
   * Starts with a device whose name and type are empty strings instead of null, so the device
   * getters return those empty strings.
   */
  public DialUpEntryProperties()
  {
    localPhoneNumber = "";
    dialUpDevice = new DialUpDevice("", "");
  }
  /**
   * The device is stored as given and may be null; getDeviceType and getDeviceName then return
   * empty strings.
   */
  public DialUpEntryProperties(String phoneNumber, DialUpDevice device)
  {
    localPhoneNumber = phoneNumber;
    dialUpDevice = device;
  }
}
