package com.dorbevel.util;

/**
 *	Ein Filter, der entscheidet, ob ein Objekt angenommen wird.
 */
public interface ObjectFilter
{
  boolean implies (Object o);
}
