/*
 * Offers a static check that throws ClassCastException for any non-null argument and returns
 * normally for null.
 */
package com.ellelor.communication.manager;

public abstract class ObjectChecks
{

    public ObjectChecks()
    {
    }

    public static void requireNull(Object obj)
    {
        if (obj != null)
        {
            throw new ClassCastException();
        } else
        {
            return;
        }
    }
}
