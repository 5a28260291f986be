package com.nordetor.core.utilitis;

/**
 * The outcome of an operation, handed to a ResultCallback.
 */
public class Result {
}
