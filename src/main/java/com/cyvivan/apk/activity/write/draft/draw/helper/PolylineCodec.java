/*
 * Converts point lists to and from compact ASCII strings using the polyline algorithm. encode
 * writes, for each point, its x and then its y as the difference from the previous point (the
 * first point is measured from the origin). Each value is scaled by 10^precision and rounded.
 * decode reads the values in pairs, keeps running sums and divides by the same scale. Encoder and
 * decoder must therefore share the same precision.
 */
package com.cyvivan.apk.activity.write.draft.draw.helper;

import com.cyvivan.apk.utils.CGPoint;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Polyline algorithm encoder/decoder for point lists.
 */
public class PolylineCodec {

    private static final Log LOG = LogFactory.getLog(PolylineCodec.class);

    private double precision;

    public PolylineCodec(int precision) {
        // For example, precision 5 stores a scale of 100000, keeping five decimal places.
        this.precision = Math.pow(10, precision);
    }

    private long roundToLong(double d) {
        // Rounds half away from zero, so -1.5 becomes -2 rather than Math.round's -1.
        return (long) Math.copySign(Math.round(Math.abs(d)), d);
    }

    // Reads 5-bit chunks until one without the continuation bit, then undoes the zig-zag sign encoding
    private DecodedValue decodeValue(String str, int index) {
        long lat5 = 0;
        long shift = 0;
        long b;
        do {
            b = str.charAt(index++) - 63;
            lat5 = lat5 | ((b & 0x1f) << (int) shift);
            shift += 5;
        } while (b >= 0x20);
        // For example, 3 becomes -2 and 4 becomes 2.
        lat5 = ((lat5 & 1) == 1 ? ~(lat5 >> 1) : (lat5 >> 1));
        return new DecodedValue(index, lat5);
    }

    private String toCharString(List<Long> list) {
        StringBuilder s = new StringBuilder();
        for (long ch : list) {
            s.append((char) ch);
        }
        return s.toString();
    }

    /**
     * Float inputs are scaled and rounded before subtracting, so the rounding error does not build
     * up across points. Any type other than Long or Float throws.
     */
    private void encodeDelta(List<Long> res, Object d1, Object d2) {
        long v1;
        long v2;
        if (d1 instanceof Long) {
            v1 = (long) d1;
            v2 = (long) d2;
        } else if (d1 instanceof Float) {
            v1 = roundToLong((float) d1 * precision);
            v2 = roundToLong((float) d2 * precision);
        } else {
            throw new IllegalArgumentException("The type parameters must be long or double!");
        }
        // Shifting left and inverting negatives keeps the sign in the lowest bit: -2 becomes 3 and
        // 2 becomes 4. Then 5-bit chunks are emitted lowest first. Each chunk except the last
        // carries 0x20, and 63 is added to make it printable. For example, 40 gives 'g' then '@'.
        long v = (v1 - v2) << 1;
        v = v < 0 ? ~v : v;
        while (v >= 0x20) {
            long ch = (0x20 | (v & 0x1f)) + 63;
            res.add(ch);
            v >>= 5;
        }
        res.add(v + 63);
    }

    public List<CGPoint> decode(String encoded) {
        List<CGPoint> points = new ArrayList<>();
        int index = 0;
        long lat = 0, lng = 0;
        // Values are read two at a time, so a string that ends partway through a pair makes charAt
        // throw StringIndexOutOfBoundsException.
        while (index < encoded.length()) {
            DecodedValue dv = decodeValue(encoded, index);
            long dlat = dv.value;
            dv = decodeValue(encoded, dv.nextIndex);
            long dlng = dv.value;
            index = dv.nextIndex;
            lat = lat + dlat;
            lng = lng + dlng;
            points.add(new CGPoint((float) (lat / precision), (float) (lng / precision)));
        }
        return points;
    }

    public String encode(List<CGPoint> points) {
        List<Long> res = new ArrayList<>();
        CGPoint p1;
        // The first point's delta is taken from the origin, which matches decode starting its sums
        // at zero.
        CGPoint p2 = new CGPoint(0f, 0f);
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                p2 = points.get(i - 1);
            }
            p1 = points.get(i);
            // X is encoded before y, which is the order decode reads them back as lat then lng.
            encodeDelta(res, p1.getX(), p2.getX());
            encodeDelta(res, p1.getY(), p2.getY());
        }
        return toCharString(res);
    }

}
