// Stand-in for Play services' Task (not served by any registry): the base class gms/f/e.java extends.
package com.google.android.gms.f;

public abstract class a<TResult> {
}
