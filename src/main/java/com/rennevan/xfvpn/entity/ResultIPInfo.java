/*
 * Serializable type with no fields or methods, so it carries no data.
 */
package com.rennevan.xfvpn.entity;

import java.io.Serializable;

public class ResultIPInfo implements Serializable {
}
