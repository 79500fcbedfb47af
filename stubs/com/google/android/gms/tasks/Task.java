// Stand-in for Play services' Task (served only as an AAR): the result of a finished call.
package com.google.android.gms.tasks;

public abstract class Task<T> {
    public abstract boolean isComplete();

    public abstract T getResult();
}
