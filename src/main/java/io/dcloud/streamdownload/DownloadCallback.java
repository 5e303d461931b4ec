package io.dcloud.streamdownload;

/**
 * Result of one download: the workers call onDownloadFinished(url, filePath, label, status, code)
 * with status 1 (done), 2 (failed) or 3 (not found) and the worker's raw result code. Subclasses
 * override whichever of the names below they use; each one hands on to the next.
 */
public abstract class DownloadCallback {

    public void onDownloadFinished(String url, String filePath, String label, int status, int code) {
        onDownloadFinish(url, filePath, label, status, code);
    }

    public void onDownloadFinish(String url, String filePath, String label, int status, int code) {
        onResult(url, filePath, label, status, code);
    }

    public void onResult(String url, String filePath, String label, int status, int code) {
        onCallback(url, filePath, label, status, code);
    }

    public void onCallback(String url, String filePath, String label, int status, int code) {
    }
}
