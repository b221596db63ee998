/*
 * Stand-in for the status-bar library com.gyf.barlibrary (not served by a registry reachable here):
 * the bars that ImmersionBar can hide.
 */
package com.gyf.barlibrary;

public enum BarHide {
    FLAG_HIDE_STATUS_BAR
}
