/*
 * Callback interface with one method that receives a result of type T.
 */
package com.lordalin.truco.utils;

public interface Callback<T>{
	 public void onCallback(T result);
}
