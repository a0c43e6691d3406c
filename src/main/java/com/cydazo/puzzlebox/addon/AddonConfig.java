/*
 * Subclasses supply the key string that getAdWhirlKey returns.
 */
package com.cydazo.puzzlebox.addon;

public abstract class AddonConfig
{
    public abstract String getAdWhirlKey();
}
