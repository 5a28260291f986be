package com.nordetor.core.utilitis;

/**
 * A simple interface for notifying when something has changed.
 */
public interface Notifier {
    /**
     * Called when a change has occurred that needs to be communicated.
     */
    void notifyChanged();
}
