/*
 * Runs session jobs as alice against the local portal: the connection test made directly, through
 * the portal acting as its own proxy, and with the portal stopped; uploading the packaged logs;
 * resuming an upload recorded in lastFile.dat; and reading partnerships from the local XML cache
 * until it times out.
 */
package com.torvoria.client.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvoria.client.Ambiente;
import com.torvoria.client.ComPortal;
import com.torvoria.client.controller.Controller;
import com.torvoria.client.util.ConfigFile;
import com.torvoria.client.util.MD5Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/** Teste de conexao, envio dos logs, envio interrompido e cache das parcerias, com o portal substituto. */
public class SessionJobsTest extends ComPortal {

	@Before
	public void alice() throws Exception {
		Ambiente.configura("alice", "alice1");
	}

	@Test
	public void testeDeConexaoDiretoPeloProxyEComOPortalFora() throws Exception {
		// Empty fields mean no proxy. A proxy on localhost port 1 is expected to refuse the
		// connection.
		assertTrue(Controller.testConn("", "", "", "", "", "", false));
		assertFalse(Controller.testConn("localhost", "1", "", "", "", "", false));
		// o substituto atende tambem como proxy de si mesmo: a requisicao chega com a URL inteira
		assertTrue(Controller.testConn("localhost", "7001", "", "", "", "", false));
		String log = le(new File(DADOS.getParentFile(), DADOS.getName() + ".log"));
		// The absolute URL in the portal log shows that the request went through the proxy path.
		assertTrue(log.contains("GET http://localhost:7001/appweb/ "));

		Ambiente.paraPortal(portal);
		try {
			assertFalse(Controller.testConn("", "", "", "", "", "", false));
		} finally {
			// Restarting in finally leaves the portal up for later tests and for @AfterClass;
			// iniciaPortal copies the example data afresh.
			portal = Ambiente.iniciaPortal(DADOS);
		}
	}

	@Test
	public void logsEmpacotadosSaoEnviadosNaSincronizacao() throws Exception {
		arquivo("log/antigo.log", "linha antiga");
		assertTrue(Controller.prepareLogToSend());
		File pacote = new File(Ambiente.TRABALHO, "log/upload.zip");
		assertTrue(pacote.exists());

		Ambiente.Handler h = new Ambiente.Handler();
		Controller.synchronize(h);
		assertTrue(h.chaves.contains("SNDLOG.OK"));
		// The sync uploads upload.zip and deletes it, and the portal stores one file for alice.
		assertFalse(pacote.exists());
		assertEquals(1, new File(DADOS, "logs/alice").list().length);
	}

	/**
	 * Writes the record of an unfinished upload that the next sync reads: the source path, the
	 * backup path and the source's MD5.
	 */
	static void ultimoEnvio(File arquivo, File backup, String md5) throws Exception {
		backup.getParentFile().mkdirs(); // criada pelo envio antes de registrar o arquivo
		File home = new File(Ambiente.HOME, "ApusWeb2/alice");
		home.mkdirs();
		Properties props = new Properties();
		props.put("last", arquivo.getAbsolutePath());
		props.put("bkp", backup.getAbsolutePath());
		props.put("md5", md5);
		try (FileOutputStream out = new FileOutputStream(new File(home, "lastFile.dat"))) {
			props.store(out, null);
		}
	}

	@Test
	public void envioInterrompidoJaProcessadoVaiParaOBackup() throws Exception {
		File arquivo = arquivo("enviar/relatorio.txt", "ja processado\n");
		String md5 = MD5Helper.calculate(arquivo);
		// Lists alice's MD5 in the portal's processed.txt, so the portal already holds this file.
		Files.write(new File(DADOS, "processed.txt").toPath(), ("alice " + md5 + "\n").getBytes());
		File backup = new File(Ambiente.TRABALHO, "enviados/relatorio_bkp.txt");
		ultimoEnvio(arquivo, backup, md5);

		Ambiente.Handler h = new Ambiente.Handler();
		Controller.synchronize(h);
		assertTrue(h.chaves.contains("BROKENFILE.FILE.SUBMITED"));
		assertFalse(arquivo.exists());
		assertEquals("ja processado\n", le(backup));
		assertEquals(0, h.enviados);
		// The source moves to the recorded backup with no upload, and the record is deleted.
		assertFalse(new File(Ambiente.HOME, "ApusWeb2/alice/lastFile.dat").exists());
	}

	@Test
	public void envioInterrompidoNaoProcessadoEEnviadoDeNovo() throws Exception {
		File arquivo = arquivo("enviar/outro.txt", "nunca chegou\n");
		// processed.txt has no entry for this file, so it counts as never delivered. It goes out
		// as a normal upload with a _001 backup, not to the recorded backup path.
		ultimoEnvio(arquivo, new File(Ambiente.TRABALHO, "enviados/outro_bkp.txt"), "00000000000000000000000000000000");

		Ambiente.Handler h = new Ambiente.Handler();
		Controller.synchronize(h);
		assertEquals(1, h.enviados);
		assertEquals("nunca chegou\n", le(new File(Ambiente.TRABALHO, "enviados/outro_001.txt")));
		assertFalse(new File(Ambiente.HOME, "ApusWeb2/alice/lastFile.dat").exists());
	}

	@Test
	public void parceriasGuardadasSaoLidasAteOPrazo() throws Exception {
		ConfigFile conf = new ConfigFile();
		conf.setUsePartnershipXml(true);
		// Turns on the partnership cache with a timeout of 24; the first sync writes
		// alice_partnerships.xml.
		conf.setTimeOutPartnershipXml("24");
		Controller.writeConfData(conf);
		Controller.synchronize(new Ambiente.Handler());
		File cache = new File(Ambiente.TRABALHO, "alice_partnerships.xml");
		assertTrue(cache.exists());

		// sem a parceria no portal, o envio so acontece pela copia local
		Ambiente.apaga(new File(DADOS, "send/alice").toPath());
		arquivo("enviar/r.txt", "r\n");
		Ambiente.Handler h = new Ambiente.Handler();
		Controller.synchronize(h);
		// While the cache is in date, no partnership request is made, so deleting the portal's
		// copy changes nothing.
		assertFalse(h.chaves.contains("PARTNERSHIPS.STARTING.OPERATION"));
		assertEquals(1, h.enviados);

		// A timeout of 0 makes the cache count as expired, so the portal is asked again. It no
		// longer has alice's partnership: nothing is sent, and the rewritten cache holds no
		// partnership.
		conf.setTimeOutPartnershipXml("0");
		Controller.writeConfData(conf);
		arquivo("enviar/s.txt", "s\n");
		Ambiente.Handler vencido = new Ambiente.Handler();
		Controller.synchronize(vencido);
		assertTrue(vencido.chaves.contains("PARTNERSHIPS.STARTING.OPERATION"));
		assertEquals(0, vencido.enviados);
		assertFalse(le(cache).contains("<partnership>"));
	}
}
