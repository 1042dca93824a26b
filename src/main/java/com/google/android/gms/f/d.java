/*
 * Hands a task to each queued c element in turn, polling one at a time under the lock; flag c lets
 * only one caller drain the queue at once, and a null queue means nothing runs.
 */
package com.google.android.gms.f;

import java.util.Queue;

class d<TResult>
{
    private final Object a = new Object();
    private Queue<c<TResult>> b;
    private boolean c;

    public void a(a<TResult> task)
    {
        synchronized (a)
        {
            if (b == null || c)
            {
                return;
            }
            c = true;
        }
        while (true)
        {
            c<TResult> listener;
            synchronized (a) {
                listener = b.poll();

                if (listener == null) {
                    c = false;
                    return;
                }
            }
            listener.a(task);
        }
    }
}
