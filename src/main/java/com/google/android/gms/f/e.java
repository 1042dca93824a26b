/*
 * Holds a single outcome: a result or exception is stored under the lock and flag c is set, then d
 * passes this object to its queued elements outside the lock. Both a setters first run a(), which
 * hands the not-yet-complete condition to an external check, while b(Exception) simply returns
 * false when an outcome already exists.
 */
package com.google.android.gms.f;

final class e<TResult>
    extends a<TResult>
{
    private boolean c;
    private Exception e;
    private final Object a;
    private final d<TResult> b;
    private TResult d;
    
    public e()
    {
        a = new Object();
        b = new d<TResult>();
    }

    private void a()
    {
        com.google.android.gms.common.internal.c.a(!c, "Task is already complete");
    }
    
    public void a(Exception type) {
        com.google.android.gms.common.internal.c.a(type, "Exception must not be null");
        synchronized (this.a) {
            a();
            this.c = true;
            this.e = type;
        }
        this.b.a(this);
    }
    
    public void a(TResult type) {
        synchronized (this.a) {
            a();
            this.c = true;
            this.d = type;
        }
        this.b.a(this);
    }
    
    public boolean b(Exception type) {
        com.google.android.gms.common.internal.c.a(type, "Exception must not be null");
        synchronized (this.a) {
            if (this.c)
            {
                return false;
            }
            this.c = true;
            this.e = type;
        }
        this.b.a(this);
        return true;
    }
}
