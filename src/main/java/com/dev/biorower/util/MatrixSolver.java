/*
 * Fits a polynomial by summing the normal equations over the sample points, solving them with
 * Gauss-Jordan elimination and reading the coefficients off the diagonal.
 */
package com.dev.biorower.util;

import java.util.ArrayList;

public class MatrixSolver {
	/**
	 * Least-squares polynomial fit y = c0 + c1*x + ... + cd*x^d. Fills coefficients lowest order
	 * first with degree + 1 values. Returns false (and leaves coefficients alone) when there are
	 * fewer points than coefficients or the normal equations are singular.
	 */
	public static boolean solveLeastSquares(int degree, ArrayList<Double> x, ArrayList<Double> y, ArrayList<Double> coefficients) {
		int n = degree + 1;
		// When the lists differ in length, the extra values of the longer list are ignored.
		int count = Math.min(x.size(), y.size());
		if (degree < 0 || count < n)
			return false;
		// Normal equations (A^T A) c = A^T y, as an augmented matrix.
		double[][] m = new double[n][n + 1];
		for (int k = 0; k < count; k++) {
			double xv = x.get(k);
			double yv = y.get(k);
			// Every entry of A^T A depends only on r + c, so the powers x^0..x^(2d) cover every
			// cell; for degree 1 these are 1, x and x².
			double[] powers = new double[2 * n - 1];
			powers[0] = 1;
			for (int p = 1; p < powers.length; p++)
				powers[p] = powers[p - 1] * xv;
			for (int r = 0; r < n; r++) {
				for (int c = 0; c < n; c++)
					m[r][c] += powers[r + c];
				// Row r of the right-hand side collects x^r * y.
				m[r][n] += powers[r] * yv;
			}
		}
		// Gaussian elimination with partial pivoting.
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int r = col + 1; r < n; r++)
				if (Math.abs(m[r][col]) > Math.abs(m[pivot][col]))
					pivot = r;
			// A largest remaining entry below 1e-12 means the columns are dependent, for example
			// all x equal at degree 1.
			if (Math.abs(m[pivot][col]) < 1e-12)
				return false;
			double[] tmp = m[col];
			m[col] = m[pivot];
			m[pivot] = tmp;
			// Clears the column from every other row, above and below, so the matrix ends up
			// diagonal and no back substitution is needed.
			for (int r = 0; r < n; r++) {
				if (r == col) continue;
				double f = m[r][col] / m[col][col];
				// Starts at col because the entries to its left are already zero in every row.
				for (int c = col; c <= n; c++)
					m[r][c] -= f * m[col][c];
			}
		}
		// The caller's list is first touched here; a NaN or infinite quotient empties it and
		// returns false.
		coefficients.clear();
		for (int r = 0; r < n; r++) {
			// Each row now holds one unknown: for points (0,1) and (1,3) at degree 1 this yields 1
			// and then 2, that is y = 1 + 2x.
			double value = m[r][n] / m[r][r];
			if (Double.isNaN(value) || Double.isInfinite(value)) {
				coefficients.clear();
				return false;
			}
			coefficients.add(value);
		}
		return true;
	}
}
