package com.torvoria.client;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base dos testes que falam com o portal substituto: uma copia de stubs/example em target/portal,
 * iniciada antes da classe e parada depois; pasta de trabalho e home limpas antes de cada teste.
 */
public abstract class ComPortal {

	/**
	 * The data lives under target in the project root given by basedir.
	 */
	protected static final File DADOS = new File(System.getProperty("basedir"), "target/portal");
	/**
	 * Shared by every test in the class. SessionJobsTest replaces it after restarting the stub.
	 */
	protected static Process portal;

	@BeforeClass
	public static void iniciaPortal() throws Exception {
		portal = Ambiente.iniciaPortal(DADOS);
	}

	@AfterClass
	public static void paraPortal() throws Exception {
		Ambiente.paraPortal(portal);
	}

	/**
	 * Only the working and home folders are cleaned, so stub data accumulates across the tests of
	 * one class.
	 */
	@Before
	public void limpa() throws Exception {
		Ambiente.limpa();
	}

	/** Grava o texto em nome, relativo a pasta de trabalho, criando as pastas. */
	protected static File arquivo(String nome, String texto) throws Exception {
		File f = new File(Ambiente.TRABALHO, nome);
		f.getParentFile().mkdirs();
		// ISO-8859-1 maps each char to one byte, matching le.
		Files.write(f.toPath(), texto.getBytes("ISO-8859-1"));
		return f;
	}

	protected static String le(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}
}
