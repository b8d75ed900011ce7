/*
 * Tests local jobs with no portal, each starting from empty working and home folders. It covers
 * local login against the config made on first start, saving and reloading the config with
 * encrypted passwords, and the single-instance lock seen from a second JVM. It also covers the
 * command-line warning when no config exists, packing logs for upload, and rotating and pruning
 * logs by age.
 */
package com.torvoria.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvoria.client.Ambiente;
import com.torvoria.client.util.ConfigFile;
import com.torvoria.client.util.Messages;
import com.torvoria.client.util.Zipper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Os trabalhos locais: login, configuracao, trava de instancia unica e logs. */
public class LocalJobsTest {

	/**
	 * One day in milliseconds is 86,400,000. It is a long so that multiples of it stay in long
	 * arithmetic.
	 */
	private static final long DIA = 24L * 60 * 60 * 1000;

	@Before
	public void limpa() throws Exception {
		Ambiente.limpa();
	}

	@Test
	public void loginLocalContraOArquivoCriadoNoPrimeiroInicio() throws Exception {
		assertFalse(Controller.checkForConfigFile());
		new ConfigFile(); // o primeiro inicio cria o arquivo com os valores padrao
		assertTrue(Controller.checkForConfigFile());
		assertTrue(Controller.loginLocal("apus", "apus"));
		assertFalse(Controller.loginLocal("apus", "errada"));
		// The default local login is apus/apus; a wrong password or a wrong user both fail.
		assertFalse(Controller.loginLocal("outro", "apus"));
		String cfg = new String(Files.readAllBytes(new File(Ambiente.TRABALHO, "apusclient.cfg").toPath()), "ISO-8859-1");
		assertTrue(cfg.contains("LUser=apus"));
		// The user is saved in plain text, but the password is not.
		assertFalse(cfg.contains("LPass=apus"));
	}

	@Test
	public void configuracaoGravadaComSenhasCifradasEVoltaNaLeitura() throws Exception {
		ConfigFile conf = new ConfigFile();
		conf.setLocalUser("maria");
		conf.setLocalPass("segredoLocal");
		conf.setRemoteUser("alice");
		conf.setRemotePass("segredoRemoto");
		conf.setProxyHost("proxy.local");
		conf.setProxyPort("3128");
		conf.setProxyUser("px");
		conf.setProxyPass("segredoProxy");
		conf.setProxyNTLMHost("estacao");
		conf.setProxyNTLMDomain("DOMINIO");
		conf.setUseNTLMAuth(true);
		conf.setDebugEnabled(true);
		conf.setBkpDays("12");
		conf.setCommSoTimeout("45");
		Controller.writeConfData(conf);

		String cfg = new String(Files.readAllBytes(new File(Ambiente.TRABALHO, "apusclient.cfg").toPath()), "ISO-8859-1");
		// Every password contains segredo, so this one search shows that none is saved as plain
		// text.
		assertFalse(cfg.contains("segredo"));

		ConfigFile lido = new ConfigFile();
		assertEquals("maria", lido.getLocalUser());
		assertEquals("segredoLocal", lido.getLocalPass());
		assertEquals("alice", lido.getRemoteUser());
		assertEquals("segredoRemoto", lido.getRemotePass());
		assertEquals("segredoProxy", lido.getProxyPass());
		assertEquals("proxy.local", lido.getProxyHost());
		assertEquals("3128", lido.getProxyPort());
		assertEquals("px", lido.getProxyUser());
		assertEquals("estacao", lido.getProxyNTLMHost());
		assertEquals("DOMINIO", lido.getProxyNTLMDomain());
		assertTrue(lido.getUseNTLMAuth());
		assertTrue(lido.getDebugEnabled());
		assertEquals("12", lido.getBkpDays());
		// CommSoTimeout is saved as text but read back as an int.
		assertEquals(45, lido.getCommSoTimeout());
		assertTrue(Controller.loginLocal("maria", "segredoLocal"));
	}

	@Test
	public void segundaInstanciaRecusadaAteALiberacaoDaTrava() throws Exception {
		Ambiente.configura("alice", "alice1");
		String jaRodando = Messages.getMessage("CMDLINE.ALREADY.RUNNING");

		// Per the assertions, this check leaves the lock held in this JVM. A second -sync process
		// therefore reports that it is already running until releaseLock frees the lock.
		assertFalse(Controller.isAlreadyRunning());
		assertTrue(Ambiente.rodaOutroProcesso("-sync").contains(jaRodando));

		assertTrue(Controller.releaseLock());
		assertFalse(Ambiente.rodaOutroProcesso("-sync").contains(jaRodando));
	}

	@Test
	public void semConfiguracaoASincronizacaoDeLinhaDeComandoAvisa() throws Exception {
		assertTrue(Ambiente.rodaOutroProcesso("-sync").contains(Messages.getMessage("CMDLINE.NO.CONFIG.FILE")));
		// Without apusclient.cfg, the command-line sync warns and does not create the file.
		assertFalse(new File(Ambiente.TRABALHO, "apusclient.cfg").exists());
	}

	@Test
	public void logsEmpacotadosParaEnvio() throws Exception {
		File logDir = new File(Ambiente.TRABALHO, "log");
		assertFalse(Controller.checkForLogFiles());
		Files.write(new File(logDir, "apusclient.log").toPath(), "linha de log".getBytes());
		assertTrue(Controller.checkForLogFiles());

		assertTrue(Controller.prepareLogToSend());

		File pacote = new File(logDir, "upload.zip");
		File destino = new File(Ambiente.TRABALHO, "aberto");
		destino.mkdirs();
		Vector nomes = Zipper.unzip(pacote.getPath(), destino.getPath());
		// upload.zip holds two entries: descriptor.xml and a nested apusclient.logs.zip carrying
		// the log itself.
		assertEquals(2, nomes.size());
		assertTrue(new File(destino, "descriptor.xml").exists());
		Vector logs = Zipper.unzip(new File(destino, "apusclient.logs.zip").getPath(), destino.getPath());
		assertEquals(1, logs.size());
		assertEquals("linha de log", new String(Files.readAllBytes(new File(destino, "apusclient.log").toPath())));
	}

	@Test
	public void rotacaoELimpezaDosLogs() throws Exception {
		Controller.checkForConfigFile(); // BkpDays padrao: 5
		File logDir = new File(Ambiente.TRABALHO, "log");
		logDir.mkdirs();
		File atual = new File(logDir, "apusclient.log");
		File velho = new File(logDir, "apusclient2000.01.01.log");
		File recente = new File(logDir, "apusclient.outro.log");
		Files.write(atual.toPath(), "ontem".getBytes());
		Files.write(velho.toPath(), "velho".getBytes());
		Files.write(recente.toPath(), "recente".getBytes());
		// With BkpDays at 5, the two-day-old files fall inside the limit and the ten-day-old dated
		// log is over it.
		long anteontem = System.currentTimeMillis() - 2 * DIA;
		atual.setLastModified(anteontem);
		velho.setLastModified(System.currentTimeMillis() - 10 * DIA);
		recente.setLastModified(anteontem);

		assertTrue(Controller.rotateAndClearLogs());

		assertFalse(velho.exists());
		assertFalse(atual.exists());
		// The current log is renamed with a date and the other file is left as is, while the old
		// dated log is deleted.
		assertTrue(recente.exists());
		// The rotated name uses the log's last-modified date in yyyy.MM.dd form, here two days ago
		// rather than today.
		String nome = "apusclient" + new SimpleDateFormat("yyyy.MM.dd").format(new Date(anteontem)) + ".log";
		assertEquals("ontem", new String(Files.readAllBytes(new File(logDir, nome).toPath())));
	}
}
