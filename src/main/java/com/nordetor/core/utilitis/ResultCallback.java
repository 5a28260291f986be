package com.nordetor.core.utilitis;

/**
 * Callback that receives the outcome of an operation.
 */
public interface ResultCallback {
    /**
     * Called when the result of an operation is available.
     *
     * @param result The result of the operation, represented by a {@link Result} object.
     */
    void onResult(Result result);
}
