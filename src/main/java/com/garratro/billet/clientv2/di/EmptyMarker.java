/*
 * Declares no methods, so implementing it only marks a type.
 */
package com.garratro.billet.clientv2.di;

public interface EmptyMarker {
}
