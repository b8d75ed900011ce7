package com.torvoria.client;

import com.torvoria.client.controller.Controller;
import com.torvoria.client.gui.simple.CommandLineExecRuntimeEventHandler;
import com.torvoria.client.util.ConfigFile;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Apoio aos testes: pasta de trabalho e home limpas, configuracao do cliente, o portal substituto
 * de stubs/ e um event handler de linha de comando que guarda as chaves recebidas.
 */
public class Ambiente {

	/**
	 * limpa deletes everything inside both folders, so tests must run with user.dir and user.home
	 * pointing at scratch folders.
	 */
	public static final File TRABALHO = new File(System.getProperty("user.dir"));
	public static final File HOME = new File(System.getProperty("user.home"));

	/** O handler de linha de comando do programa, guardando as chaves e os contadores. */
	public static class Handler extends CommandLineExecRuntimeEventHandler {
		public final List<String> chaves = new ArrayList<String>();
		public int recebidos = 0;
		public int enviados = 0;

		/**
		 * The key is recorded before the parent handles it, so subclasses reacting to it already
		 * find it in chaves.
		 */
		public void addMessage(int type, String message, Exception err, Object[] values) {
			chaves.add(message);
			super.addMessage(type, message, err, values);
		}

		public void counterAdd(int counter) {
			// Every counter other than RECV_COUNTER counts as sent.
			if (counter == RECV_COUNTER)
				recebidos++;
			else
				enviados++;
		}
	}

	public static void limpa() throws IOException {
		for (File dir : new File[] { TRABALHO, HOME }) {
			dir.mkdirs();
			for (File f : dir.listFiles())
				apaga(f.toPath());
		}
	}

	public static void apaga(Path path) throws IOException {
		if (!Files.exists(path))
			return;
		try (Stream<Path> s = Files.walk(path)) {
			// Reverse order puts children before their parents, so each folder is empty when it is
			// deleted. Failed deletes are ignored.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** Grava apusclient.cfg para o usuario remoto, apontando para o portal local (commEnv editado a mao). */
	public static ConfigFile configura(String usuario, String senha) throws Exception {
		ConfigFile conf = new ConfigFile();
		conf.setRemoteUser(usuario);
		conf.setRemotePass(senha);
		conf.write();
		File cfg = new File(TRABALHO, "apusclient.cfg");
		String texto = new String(Files.readAllBytes(cfg.toPath()), "ISO-8859-1");
		// ISO-8859-1 round-trips every byte unchanged. Only the commEnv line is rewritten, so the
		// client talks to the local stub.
		Files.write(cfg.toPath(), texto.replaceAll("commEnv=.*", "commEnv=LOCAL-HTTP").getBytes("ISO-8859-1"));
		Controller.checkForConfigFile();
		// A new ConfigFile rereads the edited file, so the returned object carries LOCAL-HTTP.
		return new ConfigFile();
	}

	/** Inicia stubs/PortalStub.java com uma copia de stubs/example e espera a porta 7001. */
	public static Process iniciaPortal(File dados) throws Exception {
		// A successful connect means something already listens there and the stub could not bind.
		// The empty catch means the port is free.
		try (Socket s = new Socket("localhost", 7001)) {
			throw new IllegalStateException("a porta 7001 ja esta em uso");
		} catch (IOException livre) {
		}
		// The data folder is rebuilt from the example on each start, so users, queues and logs
		// from earlier runs are gone.
		apaga(dados.toPath());
		Path exemplo = new File(System.getProperty("basedir"), "stubs/example").toPath();
		try (Stream<Path> s = Files.walk(exemplo)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path destino = dados.toPath().resolve(exemplo.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(destino);
				else
					Files.copy(p, destino);
			}
		}
		// The java launcher runs the source file directly, without a separate compile step.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				new File(System.getProperty("basedir"), "stubs/PortalStub.java").getPath(), dados.getPath());
		pb.redirectErrorStream(true);
		// The output goes to a .log file beside the data folder, which SessionJobsTest reads to
		// inspect requests.
		pb.redirectOutput(new File(dados.getParentFile(), dados.getName() + ".log"));
		Process portal = pb.start();
		// Up to 300 tries 100 ms apart, about 30 seconds, before giving up.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("localhost", 7001)) {
				return portal;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		portal.destroy();
		throw new IllegalStateException("o portal substituto nao respondeu na porta 7001");
	}

	public static void paraPortal(Process portal) throws InterruptedException {
		if (portal != null) {
			portal.destroy();
			// Waits for the process to end so a restart does not find the old one still holding
			// the port.
			portal.waitFor();
		}
	}

	/** Roda Run (-sync e outros argumentos) noutro processo, na pasta de trabalho; devolve a saida. */
	public static String rodaOutroProcesso(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// The encoding is fixed because the output below is decoded as UTF-8 and compared with
		// message texts.
		cmd.add("-Dfile.encoding=UTF-8");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("com.torvoria.client.gui.simple.Run");
		for (String a : args)
			cmd.add(a);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(TRABALHO).redirectErrorStream(true);
		Process p = pb.start();
		// All output is read before waitFor so a full pipe cannot block the child. The exit code
		// is ignored.
		String saida = new String(p.getInputStream().readAllBytes(), "UTF-8");
		p.waitFor();
		return saida;
	}
}
