/*
 * Checks how the shared ModuleMgr singleton reads module descriptors. It covers lookups by name
 * and by context, the parsed head elements, URL rules and add-on, and the listener instance. It
 * also covers reloading through the MBean start and stop operations, and a descriptor that becomes
 * visible only after the modules were first read.
 */
package br.com.meldaria.modulemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meldaria.util.ObjectSerializer;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The module descriptor jobs and the MBean service, through ModuleMgr as a web module calls it.
 */
public class ModuleMgrTest {
	/**
	 * Tests share this singleton, so a test that changes its modules must put them back, as
	 * descritorPosterior does with stop.
	 */
	private ModuleMgr mgr = ModuleMgr.getSingleton();

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void moduloPorNome() throws Exception {
		MGEModule modulo = mgr.getModule("financeiro");
		assertEquals("Financeiro", modulo.getDescription());
		assertEquals("/fin/detalhe.jsp", modulo.getJspDetalhe());
		assertEquals("fin.png", modulo.getIcone());
		assertEquals("/fin/inicio.jsp", modulo.getPaginaInicial());
		assertEquals("/ModuleMgrApp", modulo.getContextName());
		assertEquals(ModuleListenerTeste.class.getName(), modulo.getModuleListenerClassName());
		assertTrue(modulo.isVisible());
		// The sample descriptor's agua module is expected to be hidden, and an unknown name yields
		// null rather than an exception.
		assertFalse(mgr.getModule("agua").isVisible());
		assertNull(mgr.getModule("inexistente"));

		Collection head = modulo.getHeaderElements();
		assertEquals(1, head.size());
		Element script = (Element) head.iterator().next();
		assertEquals("script", script.getName());
		assertEquals(2, script.getAttributes().size());
		assertEquals("fin.js", script.getAttributeValue("src"));
		assertEquals("text/javascript", script.getAttributeValue("type"));
		// Clearing the returned collection must leave the module untouched, so each call hands out
		// its own collection.
		head.clear();
		assertEquals(1, modulo.getHeaderElements().size());

		UrlConfig.HttpUrl http = (UrlConfig.HttpUrl) modulo.getUrlConfig().getHttpUrls().iterator().next();
		assertEquals(1, modulo.getUrlConfig().getHttpUrls().size());
		assertEquals("/fin/relatorio", http.getPath());
		assertTrue(http.isAuthRequired());
		UrlConfig.AjaxUrl ajax = (UrlConfig.AjaxUrl) modulo.getUrlConfig().getAjaxUrls().iterator().next();
		assertEquals("/fin/ajax", ajax.getPath());
		assertFalse(ajax.isAuthRequired());
		// Commands are collected as name=flag strings so their order and auth flags are checked in
		// one assertion.
		List<String> comandos = new ArrayList<String>();
		for (Object comando : ajax.getDwfCommands()) {
			UrlConfig.AjaxDwfCommand dwf = (UrlConfig.AjaxDwfCommand) comando;
			comandos.add(dwf.getName() + "=" + dwf.isAuthRequired());
		}
		assertEquals(Arrays.asList("salvar=true", "listar=false"), comandos);
		// The round trip through Java serialization checks that the URL configuration and its
		// nested AJAX URLs survive it.
		UrlConfig copia = (UrlConfig) ObjectSerializer.deSerializeObject(ObjectSerializer.serializeObject(modulo.getUrlConfig()));
		assertEquals(1, copia.getAjaxUrls().size());

		assertEquals("fin", modulo.getHeaderAddOn().getChild("div").getAttributeValue("class"));
	}

	@Test
	public void moduloPorContexto() {
		assertSame(mgr.getModuleByContext("/ModuleMgrApp"), mgr.getModule("financeiro"));
	}

	@Test
	public void servicoPorJmx() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName nome = new ObjectName("br.com.meldaria:service=ModuleMgr");
		// The platform server is shared by the whole JVM, so the name is unregistered in the
		// finally block to let a later registration succeed.
		server.registerMBean(mgr, nome);
		try {
			List<String> ordem = Arrays.asList("agua", "financeiro");
			server.invoke(nome, "start", null, null);
			// Module keys come back in the order agua, financeiro, and that order must be the same
			// after a second start.
			assertEquals(ordem, new ArrayList<Object>(mgr.getModules().keySet()));
			server.invoke(nome, "stop", null, null);
			assertTrue(mgr.getModules().isEmpty());
			server.invoke(nome, "start", null, null);
			assertEquals(ordem, new ArrayList<Object>(mgr.getModules().keySet()));
		}
		finally {
			server.unregisterMBean(nome);
		}
	}

	@Test
	public void descritorPosterior() throws Exception {
		// Reads the sample modules first, so estoque can only be found by a later read of the
		// classpath.
		assertNotNull(mgr.getModule("financeiro"));
		Files.write(pasta.newFolder("META-INF").toPath().resolve("mgemodule-cfg.xml"),
				"<modulos><modulo nome=\"estoque\" descricao=\"Estoque\"/></modulos>".getBytes("UTF-8"));
		Files.write(pasta.newFolder("WEB-INF").toPath().resolve("jboss-web.xml"),
				"<jboss-web><context-root>Estoque</context-root></jboss-web>".getBytes("UTF-8"));
		Thread thread = Thread.currentThread();
		ClassLoader original = thread.getContextClassLoader();
		// The temporary folder becomes a classpath root holding both files, and the original
		// loader stays the parent so the sample descriptor remains visible.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { pasta.getRoot().toURI().toURL() }, original));
		try {
			// The context name is the jboss-web context-root, Estoque, with a leading slash added.
			assertEquals("/Estoque", mgr.getModule("estoque").getContextName());
		}
		finally {
			// Restored in finally so later tests never see the temporary folder, even when the
			// assertion fails.
			thread.setContextClassLoader(original);
			// Forgets the extra module, so the other tests see the sample descriptor alone.
			mgr.stop();
		}
	}

	@Test
	public void listener() {
		MGEModule modulo = mgr.getModule("financeiro");
		ModuleListener listener = modulo.getModuleListener();
		assertTrue(listener instanceof ModuleListenerTeste);
		// The same listener instance must come back on a second call.
		assertSame(listener, modulo.getModuleListener());
		// A module with no listener class yields null.
		assertNull(mgr.getModule("agua").getModuleListener());

		MGEModule semClasse = new MGEModule();
		semClasse.setModuleListenerClassName("br.com.meldaria.modulemgr.Inexistente");
		try {
			// A listener class that cannot be loaded is expected to surface as an
			// IllegalStateException.
			semClasse.getModuleListener();
			fail();
		}
		catch (IllegalStateException e) {
		}
	}
}
