package uk.org.minerio.util;

/**
 * Converts big-endian 16-bit mono samples between two rates by quadratic interpolation, keeping
 * position and the last two samples across calls so that chunks join without gaps.
 */
public class SampleRateConvertor {
    /**
     * Times and positions are fixed point with Np = 13 fractional bits, so one input sample is
     * 8192 units and Pmask keeps the fraction.
     */
    private static final int Np = 13, Pmask = (1 << Np) - 1;
    int inputRate, outputRate;
    short[] previousSample;
    short[] input, output;
    int noOutputSamples;
    int timeRemainder;
    int totalInputSamples=0, totalOutputSamples=0;
	    
    public SampleRateConvertor ( int inputRate, int outputRate ){
    	this.inputRate = inputRate;
    	this.outputRate = outputRate;
    	previousSample= new short[2];
    	previousSample[0] = 0;
    	previousSample[1] = 0;
        timeRemainder = 0;
    }
    
    
    public synchronized void setInputSamples( byte[] inputSamples ) {
        // Slot 0 holds the last sample of the previous chunk. An odd trailing byte is dropped by
        // the division.
        input = new short[1+inputSamples.length/2];
	input[0] = previousSample[1]; // Copy last sample from previous chunk for continuity
	for(int i=0; i<input.length-1 ; i++) {
	    input[i+1] = (short)( (inputSamples[i*2]&0xff)<<8 );
	    input[i+1] |= (inputSamples[i*2+1] & 0xff );
	}
	// Size of the array is a worst case size - less none output samples will be used.
	int outputLength = ((input.length*outputRate)/inputRate)+100;
	output = new short[outputLength];
    }

    /**
     * 
     * @return An array of 16 bit output samples, big endian.
     */
    public synchronized byte[] getOutputSamples(){
	byte[] outputBytes=new byte[noOutputSamples*2];
	for(int o=0; o < noOutputSamples; o++){
	    outputBytes[o*2] = (byte)((output[o]>>8)&0xff);
	    outputBytes[o*2+1] = (byte)(output[o]&0xff);
	}
	return outputBytes;
    }

    public synchronized int sr_convert() {
	// Fractional sampling rate conversion

    	/*
    	  Arbitrary factor rate converter using quadratic interpolation
    	  in fixed point, carrying the interpolation state across buffers.
    	*/
    	double factor = outputRate/(double)inputRate;
    	int n = input.length; 
    		
        {
            int optr,t,t0,dtb,endTime,xp;
            double m;
            int a, b, c, x, y;
    
            t0 = timeRemainder;	//keep track of the sample interpolation point at the end of each buffer
            
            m = factor;
            optr=0;
            xp=0;
            t = t0;
            /* t is fraction of incr away from current input sample */
            m = 1/m;
            // Input advance per output sample, in fixed point. For 8000 to 16000 Hz, m = 0.5 and
            // dtb = 4096, so two outputs per input.
            dtb = (int) (m*(1<<Np)+0.5);
            endTime=(1<<Np)*(n-1);
    
            /*********** account for previous buffer ************/
            a=previousSample[0] + input[xp + 1] - 2*input[xp];	
    	    b=input[xp + 1] - previousSample[0];	
    	    c=input[xp];	
    	    while( (t>>Np)==0 && t<endTime ) {	/* previous buffer */
    	        /* x is the fractional distance of this output away from the input point at xp */
    		x = (t&Pmask) - ((1<<Np)/2 - 1);
    		y = c + ( (x*(b + ((a*x)>>Np)))>>(Np+1) );
    		if( y > Short.MAX_VALUE )
    		    y = Short.MAX_VALUE;
    		else if( y < Short.MIN_VALUE)
    		    y = Short.MIN_VALUE;
    		output[optr++]=(short)y;
	
    		t+=dtb;
    	    }
		
    	    /********** calculate main buffer ***********/
    	    while (t<endTime) {
    		xp=(t>>Np)-1;
    		a=input[xp] + input[xp + 2] - 2*input[xp + 1];	
    		b=input[xp + 2] - input[xp];	
    		c=input[xp + 1];
    		x = (t&Pmask) - ((1<<Np)/2 - 1);
    		y = c + ( (x*(b + ((a*x)>>Np)))>>(Np+1) );
    		if( y > Short.MAX_VALUE )
    		    y = Short.MAX_VALUE;
    		else if( y < Short.MIN_VALUE)
    		    y = Short.MIN_VALUE;
    		output[optr++]=(short)y;
    	    	t+=dtb;
    	       }
        noOutputSamples=optr;
        totalInputSamples+=input.length;
        totalOutputSamples+=optr;
        // The position carries over relative to this chunk's last sample, because the next
        // chunk's input[0] is this chunk's last sample.
        timeRemainder = t - endTime;
        previousSample[0] = input[input.length-2];
        previousSample[1] = input[input.length-1];
        return optr;
    }
    }

}
