// Plain stand-in for the real task library's class of the same name.
package com.google.android.gms.tasks;

/** An already finished asynchronous result. */
public class Task<TResult> {

    final TResult result;

    Task(TResult result) {
        this.result = result;
    }
}
