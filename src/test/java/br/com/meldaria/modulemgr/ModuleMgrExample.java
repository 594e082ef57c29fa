/*
 * Shows the host's sequence against the ModuleMgr singleton. It registers the singleton as an
 * MBean and starts it through JMX so the module descriptors are read. It then prints each module
 * and the financeiro module's head elements, URL rules, add-on and listener. Finally it tears down
 * a parent session with two children and stops the service, which empties the module map.
 */
package br.com.meldaria.modulemgr;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.springframework.mock.web.MockHttpSession;

/**
 * Example of the host's part: registers ModuleMgr as an MBean, reads the modules, runs a session
 * with two children through its teardown, and stops the service. MockHttpSession stands for the
 * web container's sessions.
 */
public class ModuleMgrExample {
	public static void main(String[] args) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName nome = new ObjectName("br.com.meldaria:service=ModuleMgr");
		ModuleMgr mgr = ModuleMgr.getSingleton();
		server.registerMBean(mgr, nome);
		// Start is invoked through the MBean server by operation name, with no arguments, as a
		// management client would call it.
		server.invoke(nome, "start", null, null);

		System.out.println("Modulos por descricao:");
		for (Object valor : mgr.getModules().values()) {
			MGEModule modulo = (MGEModule) valor;
			System.out.println("  " + modulo.getName() + ": " + modulo + " (" + modulo.getContextName() + ", visivel=" + modulo.isVisible() + ")");
		}

		MGEModule modulo = mgr.getModule("financeiro");
		// Prints true when the lookup by context name returns the same instance as the lookup by
		// name.
		System.out.println("Modulo " + modulo.getName() + ", o mesmo por contexto: " + (modulo == mgr.getModuleByContext(modulo.getContextName())));
		XMLOutputter saida = new XMLOutputter();
		for (Object elemento : modulo.getHeaderElements()) {
			System.out.println("  head: " + saida.outputString((Element) elemento));
		}
		for (Object url : modulo.getUrlConfig().getHttpUrls()) {
			UrlConfig.HttpUrl http = (UrlConfig.HttpUrl) url;
			System.out.println("  http: " + http.getPath() + " auth=" + http.isAuthRequired());
		}
		for (Object url : modulo.getUrlConfig().getAjaxUrls()) {
			UrlConfig.AjaxUrl ajax = (UrlConfig.AjaxUrl) url;
			System.out.println("  ajax: " + ajax.getPath() + " auth=" + ajax.isAuthRequired());
			for (Object comando : ajax.getDwfCommands()) {
				UrlConfig.AjaxDwfCommand dwf = (UrlConfig.AjaxDwfCommand) comando;
				System.out.println("    comando: " + dwf.getName() + " auth=" + dwf.isAuthRequired());
			}
		}
		// getHeaderAddOn returns a single element, so it is printed whole rather than iterated.
		System.out.println("  header-add-on: " + saida.outputString(modulo.getHeaderAddOn()));
		ModuleListener listener = modulo.getModuleListener();
		System.out.println("  listener.canRenderAddOns(): " + listener.canRenderAddOns());
		listener.afterLoad();

		// The no-argument MockHttpSession gives each session its own generated id, which serves
		// below as the lookup key.
		MockHttpSession pai = new MockHttpSession();
		MockHttpSession filha1 = new MockHttpSession();
		MockHttpSession filha2 = new MockHttpSession();
		mgr.addMgeSession(pai, () -> System.out.println("Fachada da sessao " + pai.getId() + " removida"));
		mgr.getMgeSession(pai.getId()).addSessaoFilha(filha1);
		mgr.getMgeSession(pai.getId()).addSessaoFilha(filha2);
		System.out.println("Sessao pai da filha " + filha1.getId() + ": " + MGESession.getSessaoPai(filha1).getId());
		// Tearing down the parent invalidates both children and runs the facade's remove(), whose
		// message prints here.
		mgr.removeSessionPai(pai);
		System.out.println("Filhas invalidadas: " + filha1.isInvalid() + ", " + filha2.isInvalid());

		server.invoke(nome, "stop", null, null);
		// Prints 0 once stop has cleared the modules, as ModuleMgrTest also checks.
		System.out.println("Modulos depois do stop: " + mgr.getModules().size());
	}
}
