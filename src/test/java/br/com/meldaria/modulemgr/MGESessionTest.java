/*
 * Exercises session bookkeeping on the shared ModuleMgr singleton: a parent HTTP session is
 * registered with its front facade, child sessions resolve to the parent's entry and facade, and
 * tearing down the parent invalidates its children and clears every lookup by id.
 */
package br.com.meldaria.modulemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.modelcore.facades.MGEFrontFacade;

import java.util.Collections;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * The session jobs, through ModuleMgr and MGESession as a web module calls them.
 */
public class MGESessionTest {
	/**
	 * The singleton keeps its sessions across tests, so each test uses its own session ids to stay
	 * independent of run order.
	 */
	private ModuleMgr mgr = ModuleMgr.getSingleton();

	@Test
	public void registraSessao() throws Exception {
		try {
			// A null facade must be refused with an exception, and nothing may stay registered
			// under that id.
			mgr.addMgeSession(new MockHttpSession(null, "registro-nulo"), null);
			fail();
		}
		catch (Exception e) {
		}
		assertNull(mgr.getMgeSession("registro-nulo"));

		MockHttpSession session = new MockHttpSession(null, "registro");
		MGEFrontFacade facade = () -> {};
		mgr.addMgeSession(session, facade);
		// Registering the same session again must keep the first facade, as the assertion two
		// lines below checks.
		mgr.addMgeSession(session, () -> {});
		assertSame(session, mgr.getMgeSession("registro").getMgeSession());
		assertSame(facade, mgr.getFrontFacadeSession("registro"));
	}

	@Test
	public void sessoesFilhas() throws Exception {
		MockHttpSession pai = new MockHttpSession(null, "filhas-pai");
		MockHttpSession filha = new MockHttpSession(null, "filhas-1");
		MGEFrontFacade facade = () -> {};
		mgr.addMgeSession(pai, facade);
		MGESession mgeSession = mgr.getMgeSession("filhas-pai");
		mgeSession.addSessaoFilha(filha);
		mgeSession.addSessaoFilha(new MockHttpSession(null, "filhas-2"));

		assertSame(pai, MGESession.getSessaoPai(filha));
		// A child id resolves to the parent's MGESession and, on the next line, to the parent's
		// facade.
		assertSame(mgeSession, mgr.getMgeSession("filhas-1"));
		assertSame(facade, mgr.getFrontFacadeSession("filhas-2"));
		mgr.removeSessionFilha("filhas-pai", "filhas-1");
		assertEquals(Collections.singleton("filhas-2"), mgeSession.getSessoesFilhas().keySet());
	}

	@Test
	public void finalizaSessaoPai() throws Exception {
		MockHttpSession pai = new MockHttpSession(null, "fim-pai");
		MockHttpSession filha1 = new MockHttpSession(null, "fim-1");
		MockHttpSession filha2 = new MockHttpSession(null, "fim-2");
		boolean[] removida = { false };
		// The one-element array lets the lambda record that remove() ran.
		mgr.addMgeSession(pai, () -> removida[0] = true);
		mgr.getMgeSession("fim-pai").addSessaoFilha(filha1);
		mgr.getMgeSession("fim-pai").addSessaoFilha(filha2);

		mgr.removeSessionPai(pai);
		assertTrue(filha1.isInvalid() && filha2.isInvalid());
		assertNull(mgr.getMgeSession("fim-pai"));
		assertNull(mgr.getMgeSession("fim-1"));
		assertNull(mgr.getMgeSession("fim-2"));
		assertTrue(removida[0]);

		MockHttpSession comErro = new MockHttpSession(null, "fim-erro");
		// A facade whose remove() throws must not stop the teardown or escape it, since the call
		// below is not guarded.
		mgr.addMgeSession(comErro, () -> { throw new IllegalStateException("falha"); });
		mgr.removeSessionPai(comErro);
		assertNull(mgr.getMgeSession("fim-erro"));

		// Removing a session that was never registered is expected to pass without an exception.
		mgr.removeSessionPai(new MockHttpSession(null, "fim-nunca-registrada"));
	}
}
