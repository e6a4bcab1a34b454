/*
 * Empty class that declares no fields or methods.
 */
package com.telnero.ecard.model.event;

public class Marker2 {
}
