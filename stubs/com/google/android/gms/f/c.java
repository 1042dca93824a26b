// Stand-in for Play services' internal task completion listener (not served by any registry), as used by gms/f/d.java.
package com.google.android.gms.f;

interface c<TResult> {
    void a(a<TResult> task);
}
