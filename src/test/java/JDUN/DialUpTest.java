/*
 * Checks that a dial-up sync fails with the connection error and moves nothing when the native
 * library cannot load, and that setting protocols keeps the unrelated flag bits.
 */
package JDUN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvoria.client.Ambiente;
import com.torvoria.client.controller.Controller;
import com.torvoria.client.util.ConfigFile;
import com.torvoria.client.util.Messages;

import org.junit.Test;

/** Discagem: fora do Windows a biblioteca nao carrega; as propriedades da entrada sao Java puro. */
public class DialUpTest {

	@Test
	public void sincronizacaoComDiscagemParaSemABiblioteca() throws Exception {
		Ambiente.limpa();
		ConfigFile conf = Ambiente.configura("alice", "alice1");
		conf.setUseDialUp(true);
		Controller.writeConfData(conf);
		Ambiente.Handler handler = new Ambiente.Handler();

		Controller.synchronize(handler);

		assertTrue(handler.chaves.contains(Messages.getMessage("DIALUP.ERROR.CONNECTING")));
		// A sum of zero shows the sync stopped before any file was sent or received.
		assertEquals(0, handler.enviados + handler.recebidos);
	}

	@Test
	public void protocolosNaoApagamOsOutrosBitsDaPalavraDeFlags() {
		DialUpEntryProperties prop = new DialUpEntryProperties();
		// Bits 4, 8 and 20 are set. After setProtocols(3) the word must come back unchanged, with
		// NetBEUI and IPX on and TCP/IP off.
		long flags = (1L << 8) | (1L << 20) | (1L << 4);
		prop.setFlags(flags);
		prop.setProtocols(3);
		assertEquals(flags, prop.getFlags());
		assertTrue(prop.getUseProtocolNetBEUI() && prop.getUseProtocolIPX() && !prop.getUseProtocolTCPIP());
	}
}
