/*
 * Runs whole client sessions against the local portal process that ComPortal starts: files sent by
 * one user and received by another, password changes, rejected and expired logins, an MD5
 * mismatch, and a cancel between stages. Extra users and partnerships are added by writing the
 * portal's data files, then Ambiente.configura points the client at a user. Assertions read the
 * handler's message keys and counters and the files left on both sides.
 */
package com.torvoria.client.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvoria.client.Ambiente;
import com.torvoria.client.ComPortal;
import com.torvoria.client.controller.Controller;
import com.torvoria.client.util.ConfigFile;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** Troca de arquivos entre dois usuarios pelo portal substituto, troca de senha e seus erros. */
public class ExchangeTest extends ComPortal {

	/** Cadastra no portal um usuario e uma parceria de envio com os campos dados (chave, valor...). */
	static void usuario(String usuario, String senha, String... parceria) throws Exception {
		// Append mode keeps the users already in the portal data and adds one user=password line.
		try (FileWriter fw = new FileWriter(new File(DADOS, "users.properties"), true)) {
			fw.write(usuario + "=" + senha + "\n");
		}
		File dir = new File(DADOS, "send/" + usuario);
		dir.mkdirs();
		try (FileWriter fw = new FileWriter(new File(dir, "p.properties"))) {
			// Fields must come as key, value pairs: i steps by 2 and reads i + 1.
			for (int i = 0; i < parceria.length; i += 2)
				fw.write(parceria[i] + "=" + parceria[i + 1] + "\n");
		}
	}

	@Test
	public void envioERecebimentoComAppend() throws Exception {
		Ambiente.configura("alice", "alice1");
		File enviar = arquivo("enviar/relatorio.txt", "primeira linha\n");
		Ambiente.Handler h = new Ambiente.Handler();
		Controller.synchronize(h);
		assertEquals(1, h.enviados);
		assertFalse(enviar.exists());
		// A sent file leaves enviar, and its backup takes the next free number: _001 here, _002 on
		// the second send.
		assertEquals("primeira linha\n", le(new File(Ambiente.TRABALHO, "enviados/relatorio_001.txt")));

		arquivo("enviar/relatorio.txt", "segunda linha\n");
		Controller.synchronize(h);
		assertEquals(2, h.enviados);
		assertTrue(new File(Ambiente.TRABALHO, "enviados/relatorio_002.txt").exists());

		Ambiente.configura("bob", "bob1");
		Ambiente.Handler hb = new Ambiente.Handler();
		Controller.synchronize(hb);
		// bob gets both uploads, the second appended to recebidos/relatorio.txt, and his portal
		// queue ends empty.
		assertEquals(2, hb.recebidos);
		assertEquals("primeira linha\nsegunda linha\n", le(new File(Ambiente.TRABALHO, "recebidos/relatorio.txt")));
		assertEquals(0, new File(DADOS, "queue/bob").list().length);
		// There is one tab-separated dispatch line per delivered file. It starts with the receiver
		// and names the sender, receiver, file and destination.
		List<String> despacho = Files.readAllLines(new File(DADOS, "dispatch.txt").toPath());
		assertEquals(2, despacho.size());
		assertTrue(despacho.get(0).startsWith("bob\t"));
		assertTrue(despacho.get(0).contains("\talice\tbob\trelatorio.txt\trecebidos/relatorio.txt\t"));
	}

	@Test
	public void trocaDeSenhaGuardadaCifrada() throws Exception {
		usuario("edu", "edu1");
		Ambiente.configura("edu", "edu1");
		Ambiente.Handler h = new Ambiente.Handler();
		Controller.changePass(h, "edu2");
		assertTrue(h.chaves.contains("CHANGEPASS.OK"));
		assertEquals("edu2", new ConfigFile().getRemotePass());
		// The new password reads back through ConfigFile, yet it never appears as plain text in
		// apusclient.cfg.
		assertFalse(le(new File(Ambiente.TRABALHO, "apusclient.cfg")).contains("edu2"));
		assertTrue(le(new File(DADOS, "users.properties")).contains("edu=edu2"));
	}

	@Test
	public void senhaRemotaErradaRecusada() throws Exception {
		Ambiente.configura("alice", "errada");
		Ambiente.Handler h = new Ambiente.Handler();
		Controller.synchronize(h);
		assertTrue(h.chaves.contains("LOGIN.INVALID.USER.PASS"));
		assertFalse(h.chaves.contains("PARTNERSHIPS.STARTING.OPERATION"));
	}

	@Test
	public void senhaVencidaSoPermiteATroca() throws Exception {
		Ambiente.configura("carol", "carol1");
		Ambiente.Handler h = new Ambiente.Handler();
		Controller.synchronize(h);
		assertTrue(h.chaves.contains("LOGIN.CHANGE.PASS.NEEDED"));
		assertFalse(h.chaves.contains("PARTNERSHIPS.STARTING.OPERATION"));

		Controller.changePass(h, "carol2");
		assertTrue(h.chaves.contains("CHANGEPASS.OK"));
		Ambiente.Handler depois = new Ambiente.Handler();
		Controller.synchronize(depois);
		// Once the password has been changed, a fresh sync gets through the partnership step.
		assertTrue(depois.chaves.contains("GETANDPROCCESSPARTNERSHIPS.OK"));
	}

	@Test
	public void md5QueNaoConfereERecusado() throws Exception {
		// o pos-processamento altera o arquivo depois do upload, antes do calculo do MD5
		File script = arquivo("altera.sh", "#!/bin/sh\necho alterado >> \"$1\"\n");
		script.setExecutable(true);
		// dave sends *.txt to bob with backups in bkp-dave and runs the script after upload. The
		// script changes the file, so its MD5 no longer matches the uploaded bytes.
		usuario("dave", "dave1", "nomeDir", "enviar-dave", "mascaraEnvio", "*.txt", "destinatario", "bob",
				"backupDir", "bkp-dave", "senderPosAS", script.getAbsolutePath());
		Ambiente.configura("dave", "dave1");
		File arquivo = arquivo("enviar-dave/nota.txt", "nota\n");
		Ambiente.Handler h = new Ambiente.Handler();
		Controller.synchronize(h);
		assertTrue(h.chaves.contains("PROCSENTFILE.SERVER.ERROR"));
		assertEquals(0, h.enviados);
		assertTrue(arquivo.exists());
		// When the server refuses, nothing counts as sent, the source stays, and no backup is
		// made.
		assertEquals(0, new File(Ambiente.TRABALHO, "bkp-dave").list().length);
	}

	@Test
	public void cancelarParaEntreAsEtapas() throws Exception {
		usuario("eva", "eva1", "nomeDir", "enviar-eva", "mascaraEnvio", "*", "destinatario", "eva", "backupDir", "bkp-eva");
		Ambiente.configura("eva", "eva1");
		arquivo("enviar-eva/a.txt", "a\n");
		Ambiente.Handler h = new Ambiente.Handler() {
			public void addMessage(int type, String message, Exception err, Object[] values) {
				super.addMessage(type, message, err, values);
				// Cancel is requested as soon as the first file is submitted.
				if ("PROCSENTFILE.FILE.SUBMITED".equals(message))
					Controller.setCancelState();
			}
		};
		Controller.synchronize(h);
		assertEquals(1, h.enviados);
		assertTrue(h.chaves.contains("CANCEL.REQUESTED"));
		assertFalse(h.chaves.contains("FILESTORECEIVE.STARTING.OPERATION"));
		assertTrue(h.chaves.contains("LOGOFF.OK"));
		// The finished upload still counts and stays in eva's queue. The receive stage never
		// starts, but logoff still runs.
		assertEquals(1, new File(DADOS, "queue/eva").list().length);
	}
}
