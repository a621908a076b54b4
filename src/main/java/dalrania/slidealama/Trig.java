/*
 * Fixed-point sine and cosine built on per-degree lookup tables. The absolute angle is converted
 * to whole degrees, reduced below 360 by normalizeAngle, and folded by quadrant into the 0 to 90
 * table range. Sine then restores the input's sign, because sine is odd. Any exception during the
 * lookup is printed along with the angle, and the result is 0.
 */
package dalrania.slidealama;

public final class Trig {
    /**
     * The constants are kept to three decimal places.
     */
    public static final FixedPoint PI = new FixedPoint("3.142");
    public static final FixedPoint HALF_PI = new FixedPoint("1.571");
    public static final FixedPoint TWO_PI = new FixedPoint("6.284");
    // values per degree from 0 to 90, scaled by 1000
    private static int[] SIN_TABLE = {0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000};
    private static int[] COS_TABLE = {1000, 1000, 999, 999, 998, 996, 995, 993, 990, 988, 985, 982, 978, 974, 970, 966, 961, 956, 951, 946, 940, 934, 927, 921, 914, 906, 899, 891, 883, 875, 866, 857, 848, 839, 829, 819, 809, 799, 788, 777, 766, 755, 743, 731, 719, 707, 695, 682, 669, 656, 643, 629, 616, 602, 588, 574, 559, 545, 530, 515, 500, 485, 469, 454, 438, 423, 407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242, 225, 208, 191, 174, 156, 139, 122, 105, 87, 70, 52, 35, 17, 0};

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    private static FixedPoint absFixed(FixedPoint fixedPoint) {
        FixedPoint copy = fixedPoint.copy();
        if (copy.isNegative()) {
            // Flips the sign of the scaled value when it is negative.
            copy.scaled = -fixedPoint.scaled;
        }
        return copy;
    }

    public static FixedPoint sin(FixedPoint fixedPoint) {
        int angle = -1;
        int sign = 1;
        try {
            if (fixedPoint.isNegative()) {
                sign = -1;
            }
            // radians to whole degrees
            int whole = FixedPoint.multiply(FixedPoint.dividedInto(180, PI), absFixed(fixedPoint)).getWhole();
            angle = whole;
            // Angles under one whole degree return 0 straight away.
            if (whole == 0) {
                return new FixedPoint(0);
            }
            int normalizeAngle = normalizeAngle(angle);
            angle = normalizeAngle;
            FixedPoint result = new FixedPoint(0);
            // Quadrant folding: 120 reads SIN_TABLE[60], 200 reads SIN_TABLE[20] negated, and 300
            // reads SIN_TABLE[60] negated; sign then mirrors the result for negative input.
            if (angle >= 0 && angle < 90) {
                result.scaled = SIN_TABLE[angle] * sign;
            }
            if (angle >= 90 && angle < 180) {
                result.scaled = SIN_TABLE[90 - (angle - 90)] * sign;
            }
            if (angle >= 180 && angle < 270) {
                result.scaled = -SIN_TABLE[angle - 180] * sign;
            }
            if (angle >= 270 && angle < 360) {
                result.scaled = -SIN_TABLE[90 - (angle - 270)] * sign;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(angle);
            return new FixedPoint(0);
        }
    }

    /**
     * Works on the absolute angle, since cosine is even.
     */
    public static FixedPoint cos(FixedPoint fixedPoint) {
        int angle = -1;
        try {
            int whole = FixedPoint.multiply(FixedPoint.dividedInto(180, PI), absFixed(fixedPoint)).getWhole();
            angle = whole;
            // Anything under one degree yields exactly 1, as COS_TABLE[0] does.
            if (whole == 0) {
                return new FixedPoint(1);
            }
            int normalizeAngle = normalizeAngle(angle);
            angle = normalizeAngle;
            FixedPoint result = new FixedPoint(0);
            // Cosine folds the same way with its own signs: 120 reads -COS_TABLE[60], 200 reads
            // -COS_TABLE[20], and 300 reads COS_TABLE[60].
            if (angle >= 0 && angle < 90) {
                result.scaled = COS_TABLE[angle];
            }
            if (angle >= 90 && angle < 180) {
                result.scaled = -COS_TABLE[90 - (angle - 90)];
            }
            if (angle >= 180 && angle < 270) {
                result.scaled = -COS_TABLE[angle - 180];
            }
            if (angle >= 270 && angle < 360) {
                result.scaled = COS_TABLE[90 - (angle - 270)];
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(angle);
            return new FixedPoint(0);
        }
    }

    /**
     * Keeps the remainder of the magnitude by 360 and puts the sign back: 400 gives 40 and -400
     * gives -40.
     */
    private static int normalizeAngle(int angle) {
        int sign = 1;
        if (angle < 0) {
            sign = -1;
        }
        int abs = abs(angle);
        return (abs - ((abs / 360) * 360)) * sign;
    }
}
