package com.zalvitro.androidreader.callbacks;

/**
 * Runs a named action of the web viewer with arguments that are already JavaScript literals.
 */
public interface ViewerActionCallback {

    /**
     * Nothing here quotes or escapes args, so string values must arrive already quoted.
     */
    public void runViewerAction(String action, String... args);
}
