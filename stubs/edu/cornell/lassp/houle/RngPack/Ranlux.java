/*
 * Stand-in for edu.cornell.lassp.houle.RngPack.Ranlux, a library no registry
 * serves: Luescher's RANLUX generator (subtract-with-borrow on 24-bit numbers,
 * with numbers skipped after each block of 24 by the luxury level), as a colt
 * RandomEngine so that cern.jet.random distributions can draw from it.
 */
package edu.cornell.lassp.houle.RngPack;

import cern.jet.random.engine.RandomEngine;

/**
 * The RANLUX random number generator.
 */
public class Ranlux extends RandomEngine {
	private static final double TWOM24 = 1.0 / 16777216.0;
	private static final double TWOM12 = 1.0 / 4096.0;
	// Numbers skipped after each block of 24, by luxury level 0 to 4.
	private static final int[] NDSKIP = {0, 24, 73, 199, 365};

	private double[] _seeds = new double[24];
	private int _i24 = 23;
	private int _j24 = 9;
	private int _in24 = 0;
	private double _carry = 0.0;
	private int _nskip;

	/**
	 * A generator at the default luxury level 3 and the default seed.
	 */
	public Ranlux() {
		this(3, 314159265);
	}

	/**
	 * A generator at luxury level lux (0 to 4) started from seed.
	 */
	public Ranlux(int lux, int seed) {
		_nskip = NDSKIP[Math.max(0, Math.min(4, lux))];
		long jseed = (seed == 0) ? 314159265 : Math.abs((long) seed);
		for (int i = 0; i < 24; i++) {
			long k = jseed / 53668;
			jseed = 40014 * (jseed - k * 53668) - k * 12211;
			if (jseed < 0) jseed += 2147483563;
			_seeds[i] = (jseed % 16777216) * TWOM24;
		}
		if (_seeds[23] == 0.0) _carry = TWOM24;
	}

	private double step() {
		double uni = _seeds[_j24] - _seeds[_i24] - _carry;
		if (uni < 0.0) {
			uni += 1.0;
			_carry = TWOM24;
		} else {
			_carry = 0.0;
		}
		_seeds[_i24] = uni;
		_i24 = (_i24 == 0) ? 23 : _i24 - 1;
		_j24 = (_j24 == 0) ? 23 : _j24 - 1;
		return uni;
	}

	/**
	 * The next number, uniform in the open interval (0,1).
	 */
	public double raw() {
		double uni = step();
		// Small numbers get the bits of the next seed too.
		if (uni < TWOM12) uni += TWOM24 * _seeds[_j24];
		if (++_in24 == 24) {
			_in24 = 0;
			for (int i = 0; i < _nskip; i++) step();
		}
		return (uni == 0.0) ? TWOM24 * TWOM24 : uni;
	}

	/**
	 * The next 32 random bits.
	 */
	public int nextInt() {
		return (int) ((long) (raw() * 4294967296.0));
	}
}
