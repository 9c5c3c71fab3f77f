package uk.org.minerio.util;

/**
 * <p>The Audio sample rate changer takes 16-bit big-endian samples and changes
 * the sample rate using quadratic interpolation.  The last input samples of
 * each block are kept and used at the start of the next block, so that
 * consecutive blocks join up.</p>
 *
 */

public class SampleRateConverter {

  private final static int Np = 13; // Number of fractional bits in the fixed point time index

  // Mask for the fractional part of the time index
  private static final int  Pmask = (1<<Np)-1;

  short input[];
  short output[];
  short[] previousSample;

  int timeRemainder;

  int noOutputSamples;

  int outputRate, inputRate;
  int totalInputSamples = 0, totalOutputSamples = 0;

  /**  Constructor! */
  public SampleRateConverter( int inputRate, int outputRate ) {
    this.inputRate = inputRate;
    this.outputRate = outputRate;
    this.previousSample = new short[2];
    previousSample[0] = 0;
    previousSample[1] = 0;
    timeRemainder = 0;

  }

  public synchronized void setInputSamples( byte[] inputSamples ) {

    // Leave room in front for the last sample of the previous block
    input = new short[ 1 + inputSamples.length/2 ];

    // Carry over the last sample of the previous block
    input[0] = previousSample[1];

    for( int i=0; i<input.length-1; ++i ) {

      // Note : The different 8 bit values must be masked using & 0xFF to stop them being extended to 32-bits!
      input[i+1] = (short) ((inputSamples[2*i] & 0xFF) << 8);
      input[i+1] |= (inputSamples[2*i+1] & 0xFF);
    }

    // Leaves 100 samples of headroom. For 161 input samples at 8000 to 16000 Hz, this allocates
    // 422.
    output = new short[input.length*outputRate/inputRate+100];
  }


  public synchronized byte[] getOutputSamples() {

    byte[] outputBytes = new byte[noOutputSamples*2];

    for( int o=0; o<noOutputSamples; ++o ) {
      outputBytes[o*2] = (byte) ((output[o] >> 8) & 0xFF);
      outputBytes[o*2+1] = (byte) (output[o] & 0xFF);
    }

    return outputBytes;
  }


  public synchronized int sr_convert() {
    short x0;
    int a, b, c, t0, dtb, x, y, xp, endTime, n;
    int optr, t;
    double dt;
    double factor;

    x0 = previousSample[0];
    t0 = timeRemainder;
    factor = (double) outputRate / (double) inputRate;
    n = input.length;
    t = t0;
    dt = 1/factor; // 1 / (outputRate/inputRate)

    // Time is fixed point, with 8192 steps per input sample. For 8000 Hz in and 16000 Hz out, dt
    // is 0.5 and dtb is 4096, which gives two output samples per input sample.
    dtb = (int) (dt*(1<<Np)+0.5); // Time step in fixed point with Np fractional bits
    endTime = ((1<<Np))*(n-1); // End of the input in fixed point time

    /*
     * NOTE: the 1st output sample falls onto the 1st input sample!
     */

    // Initial interpolation coefficients for the first quadratic polynomial,
    // built from the carried over sample and the first two input samples
    xp=0;
    a = x0+input[xp+1]-(input[xp]<<1);
    b = input[xp+1]-x0;
    c = input[xp];
    optr = 0;

    // Output samples that fall before the second input sample
    while( ((t>>Np)==0) && (t<endTime) ) {

      // After the shift below, x runs from about -4095 to 4096, which is half a sample either side
      // of the centre sample c.
      x = t&((1<<Np)-1); // Fractional part of the time index

      // Quadratic Polynomial Equation
      x -= (1<<(Np-1))-1;
      // This is y = c + (b/2)u + (a/2)u² with u = x/8192, which passes through the left, centre
      // and right samples at u = -1, 0 and 1. With 16-bit samples every product stays below 2^30,
      // so int arithmetic is enough.
      y = c+(((x*(b+(((a*x)>>Np))))>>(Np+1)));


      if( y > (double)(Short.MAX_VALUE) ) {
        y = Short.MAX_VALUE;
      } else if( y < (double)(Short.MIN_VALUE)  ) {
        y = Short.MIN_VALUE;
      }

      output[optr++] = (short)y;
      t += dtb; // Step on by one output sample
    }

    // Remaining output samples, each interpolated around its nearest input samples
    while( t<endTime ) {

      // coefficients update for neighbouring quadratic polynomials:
      xp = t>>Np;

      // Go to sample points on the left
      xp--;

      // Coefficients from the three input samples around the current time
      a = input[xp ]+input[xp+2]-(input[xp+1]<<1);
      b = input[xp+2]-input[xp];
      c = input[xp+1];

      x = t&((1<<Np)-1);

      // Quadratic Polynomial Equation
      x -= (1<<(Np-1))-1;
      y = c+(((x*(b+(((a*x)>>Np))))>>(Np+1)));

      if (y > (double)(Short.MAX_VALUE)) {
        y = Short.MAX_VALUE;
      } else if(y < (double)(Short.MIN_VALUE) ) {
        y = Short.MIN_VALUE;
      }

      output[optr++] = (short)y;
      t += dtb;
    }

    noOutputSamples = optr;

    // Set the number of input and output samples to the total
    totalInputSamples += input.length;
    totalOutputSamples += optr;

    // The time is carried over relative to endTime, because index 0 of the next block is this
    // block's last sample, which sits at endTime.
    t -= endTime; // Keep the overshoot past the end of this block, whole samples included

    timeRemainder = t; // Keep track of the remainder that wasn't converted so can be used the next call
    // The next block puts the last sample at input[0] and uses the second-last sample as x0. The
    // block must hold at least one sample (two bytes), or input.length-2 is -1.
    previousSample[0] = input[input.length-2]; // 2nd last position
    previousSample[1] = input[input.length-1]; // last position

    return optr;
  }
}
