/*
 * Holds one source's per-band levels and phases in 16.16 fixed point and turns them into a
 * 21-sample waveform. Amplitudes are base-10 logarithms, so the default -2 becomes 0.01. advance
 * carries phases forward from the previous state of the same source. computeSpectrum sums one sine
 * per band, then rescales toward the last level.
 */
package com.fc2.web.kyomoniex;

class WaveState {
	int sourceId;
	// the trailing 0 entry triggers the normalization pass in computeSpectrum
	final int frequencies[] = { 125, 250, 500, 1000, 2000, 4000, 0 };
	int amplitudes[] = { toFixed(-2), toFixed(-2), toFixed(-2), toFixed(-2),
			toFixed(-2), toFixed(-2), toFixed(-2) };
	int phases[] = { toFixed(0), toFixed(0), toFixed(0), toFixed(0),
			toFixed(0), toFixed(0), toFixed(0) };
	int refLevel = toFixed(-2);

	/**
	 * Converts to 16.16 fixed point by truncating toward zero: -1.1 becomes (int)(-72089.6) =
	 * -72089.
	 */
	private static int toFixed(double val) {
		return (int) (val * (1 << 16));
	}

	private static int toFixed(int val) {
		return (val << 16);
	}
	
	final int lastIndex=frequencies.length-1;
	
	int getLastAmplitude() {
		return amplitudes[lastIndex];
	}

	boolean isSameSource(WaveState b) {
		return sourceId == b.sourceId;
	}

	WaveState(int id, int amp125, int amp250, int amp500, int amp1000, int amp2000, int amp4000,
			int lastAmp) {
		sourceId = id;
		amplitudes[0] = amp125;
		amplitudes[1] = amp250;
		amplitudes[2] = amp500;
		amplitudes[3] = amp1000;
		amplitudes[4] = amp2000;
		amplitudes[5] = amp4000;
		amplitudes[6] = lastAmp;
	}

	/**
	 * For a matching sourceId, each band phase becomes b's phase plus 1.0, is wrapped per band,
	 * and restarts when that band's level rises past -1.1 between b and this; refLevel then takes
	 * b's last amplitude. Otherwise only refLevel is set, from this state, and the method returns
	 * null.
	 */
	WaveState advance(WaveState b) {
		if (isSameSource(b)) {
			// up the phase
			int i;

			// The last slot is skipped, so its phase never advances.
			for (i = 0; i < phases.length - 1; i++) {
				phases[i] = b.phases[i]
						+ (1 << 16);
			}

			// Wrap limits differ by band: band 0 stays at most 7, band 1 at most 3, and band 2
			// resets at 2.
			if (phases[0] > toFixed(7)) {
				phases[0] -= toFixed(8);
			}

			if (b.amplitudes[0] < (toFixed(-1.1))
					&& (toFixed(-1.1)) < amplitudes[0]) {
				phases[0] = toFixed(0);
			}

			if (phases[1] > toFixed(3)) {
				phases[1] -= toFixed(4);
			}

			if (b.amplitudes[1] < (-toFixed(1.1))
					&& (-toFixed(1.1)) < amplitudes[1]) {
				phases[1] = toFixed(0);
			}

		    if (phases[2]>=toFixed(2)) {
				phases[2] = toFixed(0);
		    }

			if (b.amplitudes[2] < toFixed(-1.1)
					&& toFixed(-1.1) < amplitudes[2]) {
				phases[2] = toFixed(-0.5);
			}

			// Bands 3 to 5 gain an extra 0.125 per step while b's level is below -1, and wrap at
			// 8.
			if (b.amplitudes[3] < toFixed(-1)) {
				phases[3] += toFixed(0.125);
			}

			if (phases[3] >= toFixed(8)) {
				phases[3] -= toFixed(8);
			}

			if (b.amplitudes[4] < toFixed(-1)) {
				phases[4] += toFixed(0.125);
			}

			if (phases[4] >= toFixed(8)) {
				phases[4] -= toFixed(8);
			}

			if (b.amplitudes[5] < toFixed(-1)) {
				phases[5] += toFixed(0.125);
			}

			if (phases[5] >= toFixed(8)) {
				phases[5] -= toFixed(8);
			}

			refLevel = b.amplitudes[6];
			return this;
		} else {
			refLevel = amplitudes[6];
			return null;
		}
	}

	float[] computeSpectrum() {
		final float[] output = new float[21];
		
		float ma=0, mi=0;
		
		for (int i = 0; i < frequencies.length; ++i) {
			final float freq = ((float) frequencies[i] / 1000.0f);

			final float amp = (float) Math
					.pow(10f, ((double) amplitudes[i] / (double) (1 << 16)));

            // Gain peaks at 1 kHz: 0.125 kHz gives min(4.5, 0.125) = 0.125, 1 kHz gives 1, and 4
            // kHz gives min(0.625, 4) = 0.625.
            final float ga=Math.min(0.5f+0.5f/freq,freq);
				
			float angle = (float) phases[i] / (1 << 16);

			if (frequencies[i] > 0) {
				for (int n = 0; n <= 20; ++n) {
					// Across the 21 samples, n/20 runs from 0 to 1 plus the phase, so the 0.125
					// band spans an eighth of a cycle.
					output[n] += (float)(ga
							* amp
							* Math.sin(2 * freq
									* Math.PI
									* (((double) n) / 20 + angle)));
				}
			} else {
                for (int n=0; n<output.length;++n) {
                	float c=output[n];
                	
                	if (c>ma) {
                		ma=c;
                	}
                	
                	if (c<mi) {
                		mi=c;
                	}
                }
                
                float normalized=(float) Math.pow(10f, ((double) refLevel / (double) (1 << 16)));
                float max1=(1*amp+3*normalized)/4;
                float max2=(2*amp+2*normalized)/4;
                float max3=(3*amp+1*normalized)/4;
                float col1,col2,col3,col4;
                
                // The peak is whichever of the maximum and minimum, both starting at 0, has the
                // larger magnitude.
                if (Math.abs(ma)>=Math.abs(mi)) {
                	col1=max1/Math.abs(ma);
                	col2=max2/Math.abs(ma);
                	col3=max3/Math.abs(ma);
                	col4=amp/Math.abs(ma);
                } 
                else {
                	col1=max1/Math.abs(mi);
                	col2=max2/Math.abs(mi);
                	col3=max3/Math.abs(mi);
                	col4=amp/Math.abs(mi);
                }

                // Scale targets ramp from refLevel to the last band's level: (amp + 3·ref)/4 for
                // samples 0-4, the half and three-quarter blends for 5-14, and full amp for 15-20.
                for (int n = 0; n < 5; ++n) {
                	output[n]=output[n]*col1;
                }
                
                for (int n = 5; n < 10; ++n) {
                	output[n]=output[n]*col2;
                }
                
                for (int n = 10; n < 15; ++n) {
                	output[n]=output[n]*col3;
                }                
                
                for (int n = 15; n < output.length; ++n) {
                     output[n]=output[n]*col4;
                }
			}
		}
		
		return output;
	}

}
