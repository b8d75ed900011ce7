package com.torvoria.client.comm;

/**
 * Classe que tem a função de prover mecanismos para que todas as classes relacionadas 
 * a comunicação possam enviar suas mensagens de erro ou informação para uma outra 
 * classe, tipicamente situada em uma camada onde se está completamente desacoplado 
 * da camada de comunicação.
 * 
 */

public interface RuntimeEventHandler {

	/**
	 * método para indicar uma mensagem.
	 */
	public void addMessage(int id, String struct);

	/**
	 * método para indicar uma mensagem.
	 */
	public void addMessage(int id, String struct, Exception e);

	/**
	 * método para indicar uma mensagem.
	 * 
	 * @param parm array contendo os parâmetros a serem substituídos dentro 
	 * da mensagem
	 */
	public void addMessage(int id, String message, Object parm[]);

	/**
	 * método para indicar uma mensagem.
	 * 
	 * @param parm array contendo os parâmetros a serem substituídos dentro 
	 * da mensagem
	 */
	public void addMessage(int id, String message, Exception e, Object parm[]);

	/**
	 * Message levels for the id argument of addMessage, with 1 as the most severe.
	 */
	public final static int ERROR = 1;

	public final static int WARNING = 2;

	public final static int INFO = 3;

	public final static int DEBUG = 4;
	
	/**
	 * Counter identifiers accepted by counterAdd. They share numeric values with ERROR and
	 * WARNING, so the two sets must not be mixed.
	 */
	public final static int RECV_COUNTER = 1;
	public final static int SND_COUNTER = 2;
	

	/**
	 * método para incrementar alguns dos contadores de atividades, 
	 * previamente codificados. 
	 * 
	 * @param idCounter identificador do contador que se deseja incrementar, pode
	 * conter um dos seguintes valores:<br>
	 * 1 - RECV_COUNTER (recebimento).<br>
	 * 2 - SND_COUNTER (envio).
	 */
	public void counterAdd (int idCounter);	
	
}
