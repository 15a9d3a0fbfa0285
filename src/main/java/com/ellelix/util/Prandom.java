/*
 * Produces a repeatable byte sequence from a start seed. Each step multiplies the seed by ROOT
 * using shifts and XOR, reducing by POLY whenever bit DEGREE becomes set, and emits the low 16
 * bits as two bytes, low byte first.
 */
package com.ellelix.util;

public class Prandom {

    private Integer POLY = 0xe125;
    private Integer ROOT = 0x2200;
    private Integer DEGREE = 15;
    private Integer seed = 1;

    private Integer pprod(Integer a, Integer b)
    {
        Integer result = 0, high = 1 << DEGREE;

        while (b != 0) {
            if ((b & 1) != 0)
                result ^= a;

            b >>= 1;
            a <<= 1;

            if ((a & high) != 0)
                a ^= POLY;
        }
        return result;
    }

    private Integer prandom()
    {
        seed = pprod(seed, ROOT);
        return seed & 0xffff;
    }

    public byte[] randKey = null;

    /**
     * The same startSeed and len always give the same bytes, and each call replaces randKey.
     */
    public byte[] pRandKey(int startSeed, int len)
    {
        this.seed = startSeed;
        randKey = new byte[len];

        for (int i = 0; i < len; i += 2) {
            Integer r = prandom();
            randKey[i] = (byte) (r & 0xff);
            randKey[i + 1] = (byte) ((r >> 8) & 0xff);
        }
        return randKey;
    }
}
