/*
 * Receives copyDatabase's progress as each new whole percent, within 0 to 100.
 */
package unnamed;

public interface UnzipProgressListener {
    void onProgress(int progress);
}
