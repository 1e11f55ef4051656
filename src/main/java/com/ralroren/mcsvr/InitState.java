/*
 * Three initialization outcomes: not yet set, succeeded, or failed.
 */
package com.ralroren.mcsvr;

public enum InitState {
    emInitNull,
    emInitOk,
    emInitFailed
}
