/*
 * Exercises ClientRules.applyRules. The one-argument form fills %SEQn% with the first n-digit
 * number whose file is absent and returns an absolute path. The two-argument form fills the name,
 * extension and date tags from the given file name.
 */
package com.torvoria.client.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvoria.client.Ambiente;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/** As regras de nome usadas no recebimento e no backup do envio. */
public class ClientRulesTest {

	private File dir;

	@Before
	public void pasta() throws Exception {
		Ambiente.limpa();
		dir = new File(Ambiente.TRABALHO, "regras");
		dir.mkdirs();
	}

	@Test
	public void sequenciaPulaOsArquivosQueJaExistem() throws Exception {
		new File(dir, "teste01.txt").createNewFile();
		new File(dir, "teste02.txt").createNewFile();
		// teste01 and teste02 exist, so %SEQ2% gives 03. With no match, %SEQ3% starts at 001, even
		// in a folder not yet created.
		assertEquals(new File(dir, "teste03.txt").getAbsolutePath(), ClientRules.applyRules(dir.getPath() + "/teste%SEQ2%.txt"));
		assertEquals(new File(dir, "001").getAbsolutePath() + ".txt", ClientRules.applyRules(dir.getPath() + "/%SEQ3%.txt"));
		assertEquals(new File(dir, "nova/r1.txt").getAbsolutePath(), ClientRules.applyRules(dir.getPath() + "/nova/r%SEQ1%.txt"));
	}

	@Test
	public void nomeEExtensaoDoArquivoOriginal() {
		assertEquals("dir/x_relatorio.txt", ClientRules.applyRules("dir/x_%FN%.%FE%", "relatorio.txt"));
		// A name without a dot gives all of itself to %FN% and nothing to %FE%.
		assertEquals("dir/dados_", ClientRules.applyRules("dir/%FN%_%FE%", "dados"));
	}

	@Test
	public void etiquetaDeData() {
		String hoje = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals("dir/r" + hoje + ".txt", ClientRules.applyRules("dir/r%YYYYMMDD%.txt", "r.txt"));
	}

	@Test
	public void etiquetaDesconhecidaDaNulo() {
		assertNull(ClientRules.applyRules("dir/%XX%.txt", "r.txt"));
	}
}
