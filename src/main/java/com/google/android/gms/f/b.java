/*
 * Completes a privately owned e by forwarding a result or exception to it; b reports whether e
 * accepted the exception.
 */
package com.google.android.gms.f;

public class b<TResult>
{
    private final e<TResult> a;
    
    public b()
    {
        a = new e<TResult>();
    }

    public void a(Exception exception)
    {
        a.a(exception);
    }

    public void a(TResult obj)
    {
        a.a(obj);
    }

    public boolean b(Exception exception)
    {
        return a.b(exception);
    }
}
