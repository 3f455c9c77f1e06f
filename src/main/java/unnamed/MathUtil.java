/*
 * Fixed-point arithmetic with 12 fractional bits, so 4096 is 1.0. Products and quotients go
 * through long to avoid overflow before the shift back. Square root uses Newton iteration, and sin
 * and asin use polynomial approximations; cos, acos and atan are derived from those two.
 */
package unnamed;

public final class MathUtil {

  private static int[] ATAN_TABLE = new int[] {4096, 11134, 30266, 82270, 223636};

  public static int toInt(int a) {
    return a >> 12;
  }

  public static int fromInt(int a) {
    return a << 12;
  }

  /**
   * For example, "1.5" pads its fraction to "5000" and gives 4096 + (5001 << 12) / 10000 = 6144.
   * The magnitude is built first and then negated for a leading minus. Without a dot, fraction
   * stays "-1", so its term is (-1 + 1) << 12 = 0.
   */
  public static int parseFixed(String text) {
    int negative = 0;
    if(text.charAt(0) == 45) {
      negative = 1;
    }

    String fraction = "-1";
    int dot;
    if((dot = text.indexOf(46)) >= 0) {
      for(fraction = text.substring(dot + 1, text.length()); fraction.length() < 4; fraction = fraction + '0') {
        ;
      }

      if(fraction.length() > 4) {
        fraction = fraction.substring(0, 4);
      }
    } else {
      dot = text.length();
    }

    int whole = 0;
    if(negative != dot) {
      whole = Integer.parseInt(text.substring(negative, dot));
    }

    int result = (whole << 12) + (Integer.parseInt(fraction) + 1 << 12) / 10000;
    if(negative == 1) {
      result = -result;
    }

    return result;
  }

  public static int mul(int a, int b) {
    return (int)((long)a * (long)b >> 12);
  }

  public static int div(int a, int b) {
    // Shifting the dividend left by 24 and the quotient right by 12 keeps 12 fractional bits. For
    // example, div(8192, 4096) gives 8192, which is 2.0. A zero divisor returns 0 instead of
    // throwing.
    return b == 0?0:(int)(((long)a << 24) / (long)b >> 12);
  }

  public static int add(int a, int b) {
    return a + b;
  }

  public static int sub(int a, int b) {
    return a - b;
  }

  public static int abs(int a) {
    return a >= 0?a:-a;
  }

  /**
   * Starts from (value + 1) / 2 and averages the guess with value / guess on each step. Zero and
   * negative input return 0.
   */
  private static int sqrtIter(int value, int iterations) {
    if (value < 0) return 0; 
    if (value == 0) return 0;
    int x = (value + 4096) >> 1; // initial guess in fixed: (value + 1) / 2
    for (int iter = 0; iter < iterations; ++iter) {
        int q = div(value, x);       // fixed-point value/x
        x = (x + q) >> 1;            // x = (x + q) / 2
    }
    if (x < 0) return 0;
    return x;
}

public static int sqrt(int val) {
    return sqrtIter(val, 16);
}

  public static int sin(int a) {
    // radians to degrees, wrapped into [0, 360)
    int deg = mul(a, div(737280, 12868));
    int wrapped = deg % 1474560;
    if(wrapped < 0) {
      wrapped = 1474560 + wrapped;
    }

    int folded = wrapped;
    // Folds the angle into the range -90 to 90 degrees. For example, 135 degrees becomes 180 - 135
    // = 45, and 300 degrees becomes -(360 - 300) = -60.
    if(wrapped >= 368640 && wrapped < 1105920) {
      folded = 737280 - wrapped;
    } else if(wrapped >= 1105920 && wrapped < 1474560) {
      folded = -(1474560 - wrapped);
    }

    // fraction of a right angle, fed to a polynomial approximation
    int t = folded / 90;
    int t2 = mul(t, t);
    return mul(mul(mul(mul(-18, t2) + 326, t2) - 2646, t2) + 6434, t);
  }

  /**
   * Input outside -1.0 to 1.0 returns 0. Negative input is mirrored to positive and the sign
   * restored at the end, so the result is odd-symmetric.
   */
  private static int asinCore(int a) {
    if(abs(a) > 4096) {
      return 0;
    } else {
      boolean negative = false;
      if(a < 0) {
        negative = true;
        a = -a;
      }

      int poly = mul(mul(mul(mul(35, a) - 146, a) + 347, a) - 877, a) + 6434;
      int result = 6434 - mul(sqrt(4096 - a), poly);
      if(negative) {
        result = -result;
      }

      return result;
    }
  }

  public static int cos(int a) {
    // Shifts the argument by the same constant 6434 that acos subtracts asinCore from.
    return sin(6434 - a);
  }

  public static int acos(int a) {
    return 6434 - asinCore(a);
  }

  public static int atan(int a) {
    // Maps the argument to a / sqrt(1 + a*a), which always lies in -1.0 to 1.0, and takes its
    // asin.
    return asinCore(div(a, sqrt(4096 + mul(a, a))));
  }
}
