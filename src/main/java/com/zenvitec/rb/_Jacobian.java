package com.zenvitec.rb;

/**
 * Four float fields xx, xy, yx, yy, each zero until assigned.
 */
final class _Jacobian
{
    public float xx;
    public float xy;
    public float yx;
    public float yy;
}
