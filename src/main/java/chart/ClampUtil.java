package chart;

import com.mirafen.util.CellValue;

/**
 * Number helpers of the chart: clamping, plane geometry for hit tests, and the singular value
 * decomposition that fits trend lines.
 */
public class ClampUtil
{
    /** The least squares solver of trend lines. */
    public static final Solver solver = new Solver();

    /** Integer and plane geometry helpers. */
    public static final Geometry MathUtil = new Geometry();

    /** The value, kept within min and max. */
    public static int bound(int min, int value, int max)
    {
        return value < min ? min : (value > max ? max : value);
    }

    public static final class Geometry
    {
        /** How far from a line, in device units, a point still hits it. */
        private static final double HIT_TOLERANCE = 3.0;

        public int max(int a, int b)
        {
            return Math.max(a, b);
        }

        /** Whether (px, py) lies on the segment from (x1, y1) to (x2, y2), within the hit tolerance. */
        public boolean isPointOnLine(int x1, int y1, int x2, int y2, int px, int py)
        {
            double dx = x2 - x1;
            double dy = y2 - y1;
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
            double cx = x1 + t * dx - px;
            double cy = y1 + t * dy - py;
            return cx * cx + cy * cy <= HIT_TOLERANCE * HIT_TOLERANCE;
        }
    }

    /**
     * Singular value decomposition kept inside a matrix. For an m by n matrix A in rows 0 to
     * m - 1, svd leaves U in those rows, the singular values W in row m and V in rows m + 1 to
     * m + n. svbksub then solves A x = b in the least squares sense, with b in row 2 of the
     * second matrix and x written to its row 0; zero singular values are skipped.
     */
    public static final class Solver
    {
        private static final int MAX_SWEEPS = 60;

        public int min(int a, int b)
        {
            return Math.min(a, b);
        }

        /** Decomposes the matrix by one-sided Jacobi rotations; 0 on success, 1 if it does not converge. */
        public int svd(Matrix a)
        {
            int m = a.getRowCount();
            int n = a.getColCount();
            double[][] u = new double[m][n];
            for (int i = 0; i < m; i++)
                for (int j = 0; j < n; j++)
                    u[i][j] = a.getValue(i, j).getNumber();
            double[][] v = new double[n][n];
            for (int j = 0; j < n; j++)
                v[j][j] = 1.0;

            boolean converged = false;
            for (int sweep = 0; sweep < MAX_SWEEPS && !converged; sweep++) {
                converged = true;
                for (int p = 0; p < n - 1; p++) {
                    for (int q = p + 1; q < n; q++) {
                        double alpha = 0, beta = 0, gamma = 0;
                        for (int i = 0; i < m; i++) {
                            alpha += u[i][p] * u[i][p];
                            beta += u[i][q] * u[i][q];
                            gamma += u[i][p] * u[i][q];
                        }
                        if (gamma == 0 || Math.abs(gamma) <= 1e-15 * Math.sqrt(alpha * beta))
                            continue;
                        converged = false;
                        double zeta = (beta - alpha) / (2 * gamma);
                        double t = Math.signum(zeta) / (Math.abs(zeta) + Math.sqrt(1 + zeta * zeta));
                        if (zeta == 0)
                            t = 1;
                        double c = 1 / Math.sqrt(1 + t * t);
                        double s = c * t;
                        for (int i = 0; i < m; i++) {
                            double up = u[i][p];
                            double uq = u[i][q];
                            u[i][p] = c * up - s * uq;
                            u[i][q] = s * up + c * uq;
                        }
                        for (int i = 0; i < n; i++) {
                            double vp = v[i][p];
                            double vq = v[i][q];
                            v[i][p] = c * vp - s * vq;
                            v[i][q] = s * vp + c * vq;
                        }
                    }
                }
            }
            if (!converged)
                return 1;

            double[] w = new double[n];
            for (int j = 0; j < n; j++) {
                double norm = 0;
                for (int i = 0; i < m; i++)
                    norm += u[i][j] * u[i][j];
                w[j] = Math.sqrt(norm);
                if (w[j] != 0)
                    for (int i = 0; i < m; i++)
                        u[i][j] /= w[j];
            }

            a.setSize(m + 1 + n, n);
            a.setSize(m, n);
            for (int i = 0; i < m; i++)
                for (int j = 0; j < n; j++)
                    a.getValue(i, j).setValue(u[i][j]);
            for (int j = 0; j < n; j++)
                a.getValue(m, j).setValue(w[j]);
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++)
                    a.getValue(m + 1 + i, j).setValue(v[i][j]);
            return 0;
        }

        /** Solves with the decomposition that svd left in a: x = V diag(1/w) U^T b. */
        public void svbksub(Matrix a, Matrix b)
        {
            int m = a.getRowCount();
            int n = a.getColCount();
            CellValue[] rhs = b.getRow(2);
            double[] tmp = new double[n];
            for (int j = 0; j < n; j++) {
                double w = a.getValue(m, j).getNumber();
                if (w != 0) {
                    double s = 0;
                    for (int i = 0; i < m; i++)
                        s += a.getValue(i, j).getNumber() * rhs[i].getNumber();
                    tmp[j] = s / w;
                }
            }
            CellValue[] x = b.getRow(0);
            for (int j = 0; j < n; j++) {
                double s = 0;
                for (int k = 0; k < n; k++)
                    s += a.getValue(m + 1 + j, k).getNumber() * tmp[k];
                x[j].setValue(s);
            }
        }
    }
}
