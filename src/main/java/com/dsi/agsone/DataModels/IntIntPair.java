/*
 * Holds two Integer values, both null until assigned.
 */
package com.dsi.agsone.DataModels;

public class IntIntPair {
    public Integer nValue;
    public Integer nValueOption;
}
