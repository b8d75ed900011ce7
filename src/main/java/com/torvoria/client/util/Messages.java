package com.torvoria.client.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Classe utilizada para extrair mensagens do arquivo de properties de internacionalização.
 * 
 */
public class Messages {
	
	/**
	 * Pega a mensagem conforme a chave e a localidade do sistema
	 * @param key chave da mensagem
	 * @return mensagem no idioma em questao
	 */
	public static String getMessage(String key) {
		// Missing keys return the key itself, so callers always get a non-null string.
		ResourceBundle msgs;
	  msgs = ResourceBundle.getBundle("apusclient", Locale.getDefault());
	  String tempMsg = null;
	    try {
	    	tempMsg = msgs.getString(key);
	    } catch (MissingResourceException mrE){
	    	tempMsg = key;
	    }
    return tempMsg;
  }
}
