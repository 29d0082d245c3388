/*
 * Maps the integer codes of a Thrift IDL enum to named version constants. The constants fall into
 * two name families, MVS and MPM, each with a TOP marker, plus UNKNOWN at 0 and MAX at 43.
 * getValue gives the code that goes on the wire, and findByValue turns a received code back into a
 * constant, returning null for codes it does not know.
 */
package com.zaldetra.ctmem.thrift;

import org.apache.thrift.TEnum;
import org.apache.thrift.annotation.Nullable;

public enum E_CTM_VER implements TEnum {
  /**
   * Declaration order matches the codes 0 to 43 exactly, so ordinal() currently equals getValue();
   * a constant inserted out of order would break that equality.
   */
  E_CTM_VER_UNKNOWN(0),
  E_CTM_VER_MVS_400(1),
  E_CTM_VER_MVS_500(2),
  E_CTM_VER_MVS_50G(3),
  E_CTM_VER_MVS_600(4),
  E_CTM_VER_MVS_610(5),
  E_CTM_VER_MVS_620(6),
  E_CTM_VER_MVS_62A(7),
  E_CTM_VER_MVS_630(8),
  E_CTM_VER_MVS_640(9),
  E_CTM_VER_MVS_700(10),
  E_CTM_VER_MVS_800(11),
  E_CTM_VER_MVS_900(12),
  E_CTM_VER_MVS_918(13),
  E_CTM_VER_MVS_919(14),
  E_CTM_VER_MVS_920(15),
  E_CTM_VER_MVS_921(16),
  E_CTM_VER_MVS_922(17),
  E_CTM_TOP_MVS_VER(18),
  E_CTM_VER_MPM_211(19),
  E_CTM_VER_MPM_212(20),
  E_CTM_VER_MPM_221(21),
  E_CTM_VER_MPM_224(22),
  E_CTM_VER_MPM_225(23),
  E_CTM_VER_MPM_600(24),
  E_CTM_VER_MPM_610(25),
  E_CTM_VER_MPM_613(26),
  E_CTM_VER_MPM_620(27),
  E_CTM_VER_MPM_630(28),
  E_CTM_VER_MPM_640(29),
  E_CTM_VER_MPM_700(30),
  E_CTM_VER_MPM_800(31),
  E_CTM_VER_MPM_900(32),
  E_CTM_VER_MPM_918(33),
  E_CTM_VER_MPM_919(34),
  E_CTM_VER_MPM_920(35),
  E_CTM_VER_MPM_921(36),
  E_CTM_VER_MPM_922(37),
  E_CTM_TOP_MPM_VER(38),
  /**
   * Codes 39 to 42 come after both TOP markers and alternate between the families, so a check such
   * as value < E_CTM_TOP_MVS_VER.getValue() does not cover the 927 and 929 MVS entries.
   */
  E_CTM_VER_MPM_927(39),
  E_CTM_VER_MVS_927(40),
  E_CTM_VER_MPM_929(41),
  E_CTM_VER_MVS_929(42),
  E_CTM_MAX_VER(43);

  /**
   * The code written to and read from the wire; this number, not the name or ordinal, is what the
   * other side of the connection sees.
   */
  private final int value;

  private E_CTM_VER(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  @Override
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  @Nullable
  public static E_CTM_VER findByValue(int value) {
    // Example: findByValue(40) returns E_CTM_VER_MVS_927, while findByValue(44) or findByValue(-1)
    // returns null, so callers must handle null for any code outside 0 to 43.
    switch (value) {
      case 0:
        return E_CTM_VER_UNKNOWN;
      case 1:
        return E_CTM_VER_MVS_400;
      case 2:
        return E_CTM_VER_MVS_500;
      case 3:
        return E_CTM_VER_MVS_50G;
      case 4:
        return E_CTM_VER_MVS_600;
      case 5:
        return E_CTM_VER_MVS_610;
      case 6:
        return E_CTM_VER_MVS_620;
      case 7:
        return E_CTM_VER_MVS_62A;
      case 8:
        return E_CTM_VER_MVS_630;
      case 9:
        return E_CTM_VER_MVS_640;
      case 10:
        return E_CTM_VER_MVS_700;
      case 11:
        return E_CTM_VER_MVS_800;
      case 12:
        return E_CTM_VER_MVS_900;
      case 13:
        return E_CTM_VER_MVS_918;
      case 14:
        return E_CTM_VER_MVS_919;
      case 15:
        return E_CTM_VER_MVS_920;
      case 16:
        return E_CTM_VER_MVS_921;
      case 17:
        return E_CTM_VER_MVS_922;
      case 18:
        return E_CTM_TOP_MVS_VER;
      case 19:
        return E_CTM_VER_MPM_211;
      case 20:
        return E_CTM_VER_MPM_212;
      case 21:
        return E_CTM_VER_MPM_221;
      case 22:
        return E_CTM_VER_MPM_224;
      case 23:
        return E_CTM_VER_MPM_225;
      case 24:
        return E_CTM_VER_MPM_600;
      case 25:
        return E_CTM_VER_MPM_610;
      case 26:
        return E_CTM_VER_MPM_613;
      case 27:
        return E_CTM_VER_MPM_620;
      case 28:
        return E_CTM_VER_MPM_630;
      case 29:
        return E_CTM_VER_MPM_640;
      case 30:
        return E_CTM_VER_MPM_700;
      case 31:
        return E_CTM_VER_MPM_800;
      case 32:
        return E_CTM_VER_MPM_900;
      case 33:
        return E_CTM_VER_MPM_918;
      case 34:
        return E_CTM_VER_MPM_919;
      case 35:
        return E_CTM_VER_MPM_920;
      case 36:
        return E_CTM_VER_MPM_921;
      case 37:
        return E_CTM_VER_MPM_922;
      case 38:
        return E_CTM_TOP_MPM_VER;
      case 39:
        return E_CTM_VER_MPM_927;
      case 40:
        return E_CTM_VER_MVS_927;
      case 41:
        return E_CTM_VER_MPM_929;
      case 42:
        return E_CTM_VER_MVS_929;
      case 43:
        return E_CTM_MAX_VER;
      // Unknown codes produce null rather than an exception, unlike valueOf by name, which throws
      // IllegalArgumentException.
      default:
        return null;
    }
  }
}
