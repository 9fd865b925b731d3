/*
 * A checked failure whose message is an error key that callers and tests compare exactly. The
 * second constructor keeps the underlying cause.
 */
package de.solnotor.inubit.plugins.m365;

/**
 * Failure of an action; the message is an error key such as Error.Missing.GraphClient.
 */
public class Microsoft365Exception extends Exception {

    public Microsoft365Exception(String aMessageKey) {
        super(aMessageKey);
    }

    public Microsoft365Exception(String aMessageKey, Throwable aCause) {
        super(aMessageKey, aCause);
    }
}
