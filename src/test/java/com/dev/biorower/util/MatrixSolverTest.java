/*
 * Fits polynomials with MatrixSolver.solveLeastSquares, which fills the coefficient list lowest
 * order first. CalibrationManager.evaluatePolynomial then evaluates the result. Exact data must be
 * reproduced, and overdetermined data must give the ordinary least-squares line. Data that cannot
 * fix the coefficients must return false and leave the list untouched.
 */
package com.dev.biorower.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dev.biorower.app.CalibrationManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The least-squares polynomial of the force calibration (signal -> force x inboard). */
public class MatrixSolverTest {

	private static ArrayList<Double> list(double... values) {
		ArrayList<Double> l = new ArrayList<>();
		for (double v : values) l.add(v);
		return l;
	}

	private static double[] array(ArrayList<Double> l) {
		return l.stream().mapToDouble(Double::doubleValue).toArray();
	}

	@Test
	public void fitsThePolynomialLowestOrderFirst() {
		// y = 5 - 0.5 x + 0.002 x^2 through four sensor signals: found exactly.
		ArrayList<Double> x = list(100, 300, 500, 900), y = new ArrayList<>(), c = new ArrayList<>();
		for (double v : x) y.add(5 - 0.5 * v + 0.002 * v * v);
		// Degree 2 fills c with three coefficients.
		assertTrue(MatrixSolver.solveLeastSquares(2, x, y, c));
		assertArrayEquals(new double[]{5, -0.5, 0.002}, array(c), 1e-9);
		// The calibrated force of a signal divides by the inboard: (5 - 200 + 320) / 1.25 = 100.
		assertEquals(100, CalibrationManager.evaluatePolynomial(400, c, 1.25), 1e-9);

		// More points than coefficients: the least-squares line of (0,1) (1,2) (2,2) (3,4).
		assertTrue(MatrixSolver.solveLeastSquares(1, list(0, 1, 2, 3), list(1, 2, 2, 4), c));
		// From the centred sums, slope 4.5 / 5 = 0.9 and intercept 2.25 - 0.9 * 1.5 = 0.9.
		assertArrayEquals(new double[]{0.9, 0.9}, array(c), 1e-9);
	}

	@Test
	public void refusesTooFewOrRepeatedSignals() {
		ArrayList<Double> c = list(7, 8, 9);
		// Two signals cannot fix three coefficients.
		assertFalse(MatrixSolver.solveLeastSquares(2, list(100, 300), list(98.1, 196.2), c));
		// Three equal signals make the system singular.
		assertFalse(MatrixSolver.solveLeastSquares(2, list(100, 100, 100), list(1, 2, 3), c));
		// The list keeps its old contents after both refusals.
		assertEquals(Arrays.asList(7.0, 8.0, 9.0), c);
	}
}
