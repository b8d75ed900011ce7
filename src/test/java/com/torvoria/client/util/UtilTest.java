/*
 * Exercises the client's file utilities through their public calls: wildcard masks with
 * WildcardFileFilter, zip and unzip with Zipper, and a file's MD5 with MD5Helper. Each test works
 * in a util folder under Ambiente.TRABALHO, which the @Before method makes after calling
 * Ambiente.limpa().
 */
package com.torvoria.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvoria.client.Ambiente;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Mascaras de arquivo, zip e MD5, de que dependem o envio e o recebimento. */
public class UtilTest {

	private File dir;

	@Before
	public void pasta() throws Exception {
		Ambiente.limpa();
		dir = new File(Ambiente.TRABALHO, "util");
		dir.mkdirs();
	}

	@Test
	public void mascarasDeArquivo() {
		WildcardFileFilter filtro = new WildcardFileFilter();
		filtro.setFilter("*.txt");
		// Matching ignores case, so "*.txt" accepts ".TXT", and the mask must cover the whole
		// name, so ".txt.bak" is refused.
		assertTrue(filtro.accept(dir, "relatorio.TXT"));
		assertFalse(filtro.accept(dir, "relatorio.txt.bak"));
		filtro.setFilter("nf?_*.ctl.*");
		// "?" stands for exactly one character: "nf1_" matches, but "nf12_" has two characters
		// before the underscore and fails.
		assertTrue(filtro.accept(dir, "nf1_2026.ctl.xml"));
		assertFalse(filtro.accept(dir, "nf12_2026.ctl.xml"));
	}

	@Test
	public void zipIdaEVolta() throws Exception {
		File a = new File(dir, "a.txt");
		File b = new File(dir, "b.dat");
		Files.write(a.toPath(), "conteudo a".getBytes());
		// 5000 zero bytes give a binary entry, which is checked afterwards only by its length.
		Files.write(b.toPath(), new byte[5000]);
		Vector nomes = new Vector(Arrays.asList(a.getPath(), b.getPath()));
		File zip = new File(dir, "par.zip");
		Zipper.zip(nomes, zip.getPath());

		File saida = new File(dir, "saida");
		saida.mkdirs();
		// The zip was given full paths, yet the files are looked up directly under saida, so
		// entries must be stored by bare file name.
		Vector abertos = Zipper.unzip(zip.getPath(), saida.getPath());
		assertEquals(2, abertos.size());
		assertEquals("conteudo a", new String(Files.readAllBytes(new File(saida, "a.txt").toPath())));
		assertEquals(5000, new File(saida, "b.dat").length());
	}

	@Test
	public void zipComEntradaForaDaPastaERecusado() throws Exception {
		File zip = new File(dir, "mau.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// Written as named, this entry would land in dir, the parent of saida; unzip must
			// throw IOException and leave no fora.txt there.
			zos.putNextEntry(new ZipEntry("../fora.txt"));
			zos.write("x".getBytes());
		}
		File saida = new File(dir, "saida");
		saida.mkdirs();
		try {
			Zipper.unzip(zip.getPath(), saida.getPath());
			fail("entrada fora da pasta aceita");
		} catch (IOException e) {
			assertFalse(new File(dir, "fora.txt").exists());
		}
	}

	@Test
	public void zipComPastasCriaAsPastas() throws Exception {
		File zip = new File(dir, "pastas.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("sub/"));
			// The directory entry "sub/" must not be counted among the opened files, and the
			// folder "funda", which has no entry of its own, must still be created.
			zos.putNextEntry(new ZipEntry("sub/funda/x.txt"));
			zos.write("x".getBytes());
		}
		File saida = new File(dir, "saida");
		saida.mkdirs();
		Vector abertos = Zipper.unzip(zip.getPath(), saida.getPath());
		assertEquals(1, abertos.size());
		assertEquals("x", new String(Files.readAllBytes(new File(saida, "sub/funda/x.txt").toPath())));
	}

	@Test
	public void zipQueNaoAbreOuNaoSeCriaDaErroDeEntradaESaida() throws Exception {
		try {
			// Opening a zip that does not exist must raise IOException rather than be swallowed.
			Zipper.unzip(new File(dir, "nao-existe.zip").getPath(), dir.getPath());
			fail("zip inexistente aberto");
		} catch (IOException e) {
		}
		try {
			// Even with an empty name list, creating the zip in a folder that does not exist must
			// fail with IOException.
			Zipper.zip(new Vector(), new File(dir, "sem-pasta/x.zip").getPath());
			fail("zip criado numa pasta que nao existe");
		} catch (IOException e) {
		}
	}

	@Test
	public void md5DeArquivoQueNaoEMultiploDoBuffer() throws Exception {
		File f = new File(dir, "tres-mil.txt");
		byte[] dados = new byte[3000];
		Arrays.fill(dados, (byte) 'a');
		Files.write(f.toPath(), dados);
		// The test name says 3000 bytes is not a multiple of MD5Helper's buffer, so the last short
		// read must be hashed only up to the count actually read. The digest is expected as 32
		// lowercase hex digits.
		assertEquals("6ca003d00c9bb4569a4a27d751db7a89", MD5Helper.calculate(f));
	}
}
