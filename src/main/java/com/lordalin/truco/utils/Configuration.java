package com.lordalin.truco.utils;

import com.lordalin.truco.enums.Provider;

public class Configuration {
	
	//si se activa este boolean, todo el testing de la UI sobre el ESTADO gameplay se realiza.
	//es decir testing sobre los elementos y acciones de la UI en la pantalla que dibuja la mesa realizada con la libgdx
	public static Boolean testMode = false;

	//proveedor
	public static Provider provider = Provider.GOOGLE_PLAY;


	/**
	 * version full (desde el lobby al menos)
	 */
	public static boolean isFullVersion = false;

}
