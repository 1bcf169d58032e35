/*
 * Outcome holder with a success flag, error text and trace log.
 */
package com.cytalin.imagetool.model;

public class Result {
    public boolean isOk;
    public String error;
    public String log;
}
