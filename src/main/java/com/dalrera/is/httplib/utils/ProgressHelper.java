/*
 * Turns a stream of processed byte counts into whole-number progress out of maxProgress. It
 * notifies the output adapter only after enough bytes have passed and only when the value has
 * changed. The step size is chosen once, from the total length given to the constructor.
 */
package com.dalrera.is.httplib.utils;

public class ProgressHelper {

    public static interface ProgressOutputAdapter {
        public void onProgress(int processedLength, int allLength);
    }
    public static interface ProgressInputAdapter {
        public void onChunkProccessed(long processedLength);
    }

    private int maxProgress = 100;
    private long allFilesProcessedLength = 0;
    private long mAllFilesLenght;
    private ProgressOutputAdapter mOutputAdapter;

    private int progress = 0;

    long progressLengthBoundary = 600 * 1024; // default out progress
    long boundaryLengthChunk = 0;

    public ProgressHelper(long allFilesLenght) {
        mAllFilesLenght = allFilesLenght;
        setupBoundary(mAllFilesLenght);
    }

    public ProgressHelper(long allFilesLenght, ProgressOutputAdapter outputAdapter) {
        mAllFilesLenght = allFilesLenght;
        mOutputAdapter = outputAdapter;
        setupBoundary(mAllFilesLenght);
    }

    /**
     * Smaller totals get smaller steps; for example, 2 MB (2097152 bytes) is below 3 MB and uses a
     * 100 KB step.
     */
    private void setupBoundary(long allFilesLenght) {
        if (allFilesLenght < 100 * 1024)
            progressLengthBoundary = 3 * 1024;
        else if (allFilesLenght < 1024 * 1024)
            progressLengthBoundary = 30 * 1024;
        else if (allFilesLenght < 3 * 1024 * 1024)
            progressLengthBoundary = 100 * 1024;
        else
            progressLengthBoundary = 600 * 1024;
    }

    public int getProgress() {
        // The division is done in float, so a zero total gives NaN or infinity, which the cast
        // turns into 0 or Integer.MAX_VALUE.
        return (int)((float)allFilesProcessedLength / (float)mAllFilesLenght * (float) maxProgress);
    }

    public void progress(long processedLength) {
        boundaryLengthChunk += processedLength;
        allFilesProcessedLength += processedLength;

        // The test is strictly greater, and bytes past the step are dropped from the chunk but
        // kept in the total. With a 2 MB total, the first report comes after 110 KB (112640 bytes)
        // and is 5 of 100.
        if (boundaryLengthChunk > progressLengthBoundary) {
            boundaryLengthChunk = 0;
            int progress = getProgress();
            if (progress != this.progress) {
                this.progress = progress;

                if (mOutputAdapter != null)
                    mOutputAdapter.onProgress(this.progress, maxProgress);
            }
        }
    }

    public int getMaxProgress() {
        return maxProgress;
    }
}
