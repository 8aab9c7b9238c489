package com.dorvora.android.acmobileandroidzebra.util;

public class MersenneTwister {
  // Period parametres
  private final int stateSize = 624;
  private final int shiftSize = 397;
  private final long upperMask = 0xffffffff80000000L; // most significant w-r bits
  private final long lowerMask = 0x7fffffffL; // least significant r bits
  private final long matrixA = 0xffffffff9908b0dfL; // private constant vector a
  // Create a length n array to store the state of the generator
  private long[] state = new long[stateSize];
  private int index; // Index into state vector
  private int nextIndex; // Index into state vector
  private int offsetIndex; // Offset into state vector
  
  public MersenneTwister(long seed) {
    setSeed(seed);
  }
  
  // Low 32 bits of x * y, computed in 16-bit halves
  private long multiplyLow(long x, long y) {
    long xLow = x & 0xffff;
    long xHi  = x >>> 16;
    long yLow = y & 0xffff;
    long yHi  = y >>> 16;    
    long sumLow = (xLow * yLow);
    long sumMid = (xLow * yHi) + (xHi  * yLow);
    sumMid = (sumMid & 0xffff) + (sumLow >>> 16);
    sumLow = (sumLow & 0xffff) | ((sumMid & 0xffff) << 16);
    return sumLow;
  }
  
  private long nextBits(int bits) {
    long xorMask = 0xffffffff9908b0dfL; // XOR mask
    long[] state = this.state;
    long calcState =
      (state[index] & upperMask) | (state[nextIndex] & lowerMask);
    calcState = (state[offsetIndex] ^ (calcState >>> 1) ^
      ((calcState & (long)1) * xorMask)) & 0xffffffffL;
    state[index] = calcState;
    index = ++index < stateSize ? index : 0;
    nextIndex = ++nextIndex < stateSize ? nextIndex : 0;
    offsetIndex = ++offsetIndex < stateSize ? offsetIndex : 0;
    // Tempering parametres
    calcState ^= calcState >>> 11; 
    calcState ^= ( calcState << 7 ) & 0x9d2c5680L;
    calcState ^= ( calcState << 15 ) & 0xefc60000L;
    calcState ^= calcState >>> 18;
    return calcState >>> (32 - bits);
  }
  
  public double nextDouble() {
    return nextBits(32) / (double) (1L << 32);
  }
  
  public void setSeed(long seed) {
    // Initialize generator state with seed
    state[0] = seed;
    for (int i = 1; i < stateSize; ++i)
      state[i] = i + multiplyLow(1812433253L, (state[i - 1] ^ (state[i - 1] >>> 30)));
    index = 0;
    nextIndex = 1;
    offsetIndex = shiftSize;
  }
}
