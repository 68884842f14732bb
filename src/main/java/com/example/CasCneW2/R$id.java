package com.example.CasCneW2;

public abstract class R$id {
    /**
     * Non-final, so callers read the value at run time instead of inlining it.
     */
    public static int webView = 2131231234;
}
