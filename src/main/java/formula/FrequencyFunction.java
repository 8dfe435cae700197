package formula;

import com.mirafen.util.CellArray;
import com.mirafen.util.CellValue;

/**
 * Counts data values into bins. The output array has one more
 * element than there are bins; the last element counts the values
 * above the biggest bin.
 */
class FrequencyFunction extends Formula {
    /**
     * The data is the operand at m_iCount, and the bins are the next one.
     */
    public void evaluate(Evaluator calc, StackValue[] opVal, int m_iCount) {
        // Hold on to all values.
        data = opVal[m_iCount];
        bins = opVal[m_iCount + 1];
        bins.checkArrayRange();

        // Make sure this is a vector or scalar.
        argHelper.evaluate(calc, opVal, m_iCount + 1, 1);

        CellArray binArray = bins.m_rwArray;
        // Bins are counted along the columns of the bin array.
        binCount = binArray.getColCount();
        if (binCount > 0) {
            binArray.setSize(4, binCount + 1);
            binArray.setSize(2, binCount + 1);
            // Row 0 holds the counts, row 1 the sorted bins.
            sortedCounts = binArray.getRow(0);
            sortedBins = binArray.getRow(1);
            // Backup of bins in their original order.
            originalBins = binArray.getRow(2);

            // Counts to output.
            resultCounts = binArray.getRow(3);

            // Row 0 starts with the bin values. They are copied to rows 1 and 2 before row 0 is
            // zeroed to hold counts.
            for (int i = 0; i < binCount; i++) {
                // Sort a copy of the original bins.
                sortedBins[i].m_nNumber = sortedCounts[i].m_nNumber;
                // Keep a backup copy of original order.
                originalBins[i].m_nNumber = sortedCounts[i].m_nNumber;
                sortedCounts[i].m_nNumber = 0.0;
                resultCounts[i].m_nNumber = 0.0;
            }
            // The extra slot counts the values above the largest bin.
            sortedCounts[binCount].m_nNumber = 0.0;
            resultCounts[binCount].m_nNumber = 0.0;

            // Result array stays in order set by user.
            // Sort bins only.
            FunctionInfo.sortValues(bins.m_rwArray.getRow(1), binCount, false);
            calc.iterate(this, 1, m_iCount);
        }
    }

    void init() {
        count = 0;
    }

    void enumerate(double number) {
        count++;
        int i;
        for (i = 0; i < binCount; i++) {
            // A value counts in the first sorted bin it does not exceed. With bins 2, 4, 5, value
            // 3 goes to bin 4 and value 6 to the trailing slot.
            if (number <= sortedBins[i].m_nNumber) {
                sortedCounts[i].m_nNumber++;
                break;
            }
        }
        // If not found, in trailing bin.
        if (i == binCount) {
            sortedCounts[i].m_nNumber++;
        }
    }

    void finish(StackValue v) {
        if (!v.isError()) {
            // No data values yields error 6.
            if (count <= 0) {
                v.setError((short) 6);
            } else {
                for (int i = 0; i < binCount; i++) {
                    if (sortedCounts[i].m_nNumber <= 0.0) {
                        continue;
                    }
                    double val = sortedBins[i].m_nNumber;
                    // For this value, add value to appropriate bin.
                    for (int j = 0; j < binCount; j++) {
                        // Counts map back by bin value. With duplicate bins, only the first
                        // original position receives the count.
                        if (originalBins[j].m_nNumber == val) {
                            resultCounts[j].m_nNumber = sortedCounts[i].m_nNumber;
                            break;
                        }
                    }
                }
                resultCounts[binCount].m_nNumber = sortedCounts[binCount].m_nNumber;

                // Result has vertical result matrix of counts.
                v.makeRWArray(binCount + 1, 1);
                for (int i = 0; i <= binCount; i++) {
                    v.m_rwArray.getValue(i, 0).setValue(resultCounts[i].m_nNumber);
                }
            }
        }
    }

    ArgumentHelper argHelper = new ArgumentHelper();
    CellValue[] sortedCounts;// Counts after entry into bin i.
    CellValue[] sortedBins;// Bin e.g. (2, 4, 5).
    CellValue[] originalBins;
    CellValue[] resultCounts;// Counts for bin i.
    StackValue bins;            	// Bins (second operand).
    StackValue data;                    // The data (not accessed here):  to count up for given bins.
    int count;                        // Number of evaluated values.
    int binCount;                        // Number of bins.
}
