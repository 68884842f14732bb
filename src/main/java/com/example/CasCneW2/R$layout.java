package com.example.CasCneW2;

public abstract class R$layout {
    /**
     * Non-final, so callers read the value at run time instead of inlining it.
     */
    public static int activity_main = 2131427356;
}
