/*
 * Accumulates timing statistics for one named task over repeated start/stop pairs. start stamps
 * the beginning, and stop turns the elapsed milliseconds into a sample and updates count, min,
 * max, sum, sum of squares and the change from the previous sample. The getters derive mean,
 * sample standard deviation and mean change from those sums. The constructor already calls start,
 * so the first stop measures from construction.
 */
package com.torvoria.client.util;

import java.util.Date;

/**Classe com o objetivo de rastrear e totalizar informações sobre o tempo de processamento de uma tarefa<br/>
 * Utilização deve ser start-stop-... start-stop-...<br/>
 * delta é a diferença entre a duração atual e a anterior<br/>
 * 
 */
public class Tempos {

	private long tempoInicio = 0, tempoFim = 0, ultima = 0, hits = 0,maior = 0,menor = 0, primeiroAcesso = 0, ultimoAcesso = 0, delta = 0;
	private double total = 0, somaDosQuadrados = 0, deltaTotal = 0;
	private String tarefa;
	
	public Tempos (String tarefaExecutada) {
		tarefa = tarefaExecutada;
		start();
	}
	
	public long getDelta() {
		return delta;
	}
	
	public synchronized double getDeltaMedio() {
		if (hits < 2) {
			return 0;
		} else {
			// Deltas exist only from the second stop on, so there are hits-1 of them; samples 10,
			// 20 and 40 ms give deltas 10 and 20, mean 15.
			return deltaTotal/(hits-1) ;
		}
	}
	
	public double getDeltaTotal() {
		return deltaTotal;
	}
	
	public synchronized double getDesvioPadrao() {
		double desvioPadrao = 0;
		if (hits!=0) {
			double sumOfX = total;
			double n = hits;
			double nMinus1 = n <= 1 ? 1:n -1; 
			// Uses sum of squares minus squared sum over n; for 10, 20, 40 that is 2100 - 4900/3 ≈
			// 466.7, over n-1 = 2, giving about 15.3. A single sample gives 0.
			double numerador = somaDosQuadrados - ((sumOfX*sumOfX)/n);
			// Este é o desvio padrão de uma amostra
			desvioPadrao = java.lang.Math.sqrt(numerador/nMinus1);
		}
		return desvioPadrao;
	}
	
	public long getHits(){
		return hits;
	}
	
	public long getMaior() {
		return maior;
	}
	
	public synchronized double getMedia() {
		if (hits==0) {
			return 0;
		} else {
			return total/hits;
		}
	}

	public long getMenor() {
		return menor;
	}
	
	public Date getPrimeiroAcesso() {
		return new Date(primeiroAcesso);
	}
	
	public String getTarefa() {
		return tarefa;
	}
	
	public double getTotal() {
		return total;
	}
	
	public long getUltima() {
		return ultima;
	}
	
	public Date getUltimoAcesso() {
		return new Date(ultimoAcesso);
	}
	
	/**
	 * tempoInicio is cleared too, so start must be called before the next stop, or the sample
	 * would span from the epoch.
	 */
	public synchronized void reset() {
		tempoInicio = 0;
		tempoFim = 0;
		ultima = 0;
		hits = 0;
		maior = 0;
		menor = 0;
		total = 0;
		primeiroAcesso = 0;
		ultimoAcesso = 0;
		somaDosQuadrados = 0;
		delta = 0;
		deltaTotal = 0;
	}

	/** Método para retornar uma string com a diferença de tempos
	 * (Util para chamadas realizadas dentro da mesma execução )
	 * @return String com a diferença de tempos calculado
	 */
	public String retornaDiferencaTempos() {
		// Reads the elapsed time since the last start without recording a sample or touching the
		// tempoFim field.
		long tempoFim = System.currentTimeMillis();
		long dif =  (tempoFim - tempoInicio);
		StringBuffer sb  = new StringBuffer();
		sb.append("|");
		sb.append(tarefa);
		sb.append("|");
		sb.append(dif);
		return sb.toString();
	}
	
	public synchronized void start() {
		tempoInicio = System.currentTimeMillis();
	}
	
	public synchronized void stop() {
		long atual;
		
		tempoFim = System.currentTimeMillis();
		ultimoAcesso = tempoFim;
		
		// The first sample fixes primeiroAcesso at its start time and seeds maior and menor with
		// its own duration.
		if (hits==0)
			primeiroAcesso = tempoInicio;
			
		hits++;

		atual = tempoFim - tempoInicio;
		
		if (hits > 1) {
			delta = atual - ultima;
			deltaTotal += delta;
			
			if (atual > maior)
				maior = atual;

			if (atual < menor)
				menor = atual;
		} else {
			maior = atual;
			menor = atual;
		}
		
		ultima = atual;
		total += atual;
		somaDosQuadrados += (atual*atual);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("|*TEMPOS|");
		sb.append(tarefa);
		sb.append('|');
		sb.append("qtd"); sb.append('|'); sb.append(getHits());
		sb.append('|');
		sb.append("ultima"); sb.append('|'); sb.append(getUltima());
		sb.append('|');
		sb.append("maior"); sb.append('|'); sb.append(getMaior());
		sb.append('|');
		sb.append("menor"); sb.append('|'); sb.append(getMenor());
		sb.append('|');
		sb.append("total"); sb.append('|'); sb.append(getTotal());
		sb.append('|');
		sb.append("media"); sb.append('|'); sb.append(getMedia());
		sb.append('|');
		sb.append('|');
		sb.append("desvio padrao"); sb.append('|'); sb.append(getDesvioPadrao());
		sb.append('|');
		sb.append(getPrimeiroAcesso());
		sb.append('|');
		sb.append(getUltimoAcesso());
		sb.append('|');

		return sb.toString();
	}
}
