/*
 * Keeps one process-wide instance, created on first use. Modules come from every
 * META-INF/mgemodule-cfg.xml the context class loader can see. For each, the sibling
 * WEB-INF/jboss-web.xml supplies the context root, and every "modulo" element becomes an MGEModule
 * indexed by name and by context. A lookup miss triggers a rescan, which skips descriptor URLs
 * already read. For sessions, addMgeSession creates an MGESession per HTTP session id, MGESession
 * adds its children to the same cache, and removeSessionPai removes them together.
 */
package br.com.meldaria.modulemgr;

import br.com.meldaria.modelcore.facades.MGEFrontFacade;

import com.meldaria.util.MapUtils;
import com.meldaria.util.SimpleCollator;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Process-wide registry of modules, loaded from classpath descriptors at start or lazily, and of MGE sessions
 * keyed by HTTP session id.
 */
public class ModuleMgr implements ModuleMgrMBean {
    private Map<String,MGESession> mgeSessionCache;//Sessões MGE indexadas pelo id da sessão HTTP
    /**
     * Module name to MGEModule; the first module read under a name wins.
     */
    private Map modules = new HashMap();
    /**
     * Context root to MGEModule; all modules of one descriptor share a context, so the last one
     * read replaces earlier ones here.
     */
    private Map modulesContext = new HashMap();
    /**
     * Volatile because getSingleton reads it without a lock; it is assigned as the constructor's
     * last step, after the maps exist.
     */
    private static volatile ModuleMgr singleton;
    /**
     * Descriptor URLs already read, as strings, so rescans skip them.
     */
    private Set<String> modulesAlreadyLoaded;

    private ModuleMgr() {
    	mgeSessionCache = Collections.synchronizedMap(new HashMap<String,MGESession>());
    	modulesAlreadyLoaded = new HashSet<String>();
        singleton = this;
    }
    
    /**
     * Fast path without a lock; initialize re-checks under the class lock, so only one instance is
     * ever created.
     */
    public static ModuleMgr getSingleton() {
    	if (singleton == null) {
    		initialize();
    	}
    	return singleton;
    }
   
    
    private static synchronized void initialize() {
    	try {
	    	if (singleton != null) {
	    		return;
	    	}
        	// The constructor assigns singleton itself, so the result of the new expression is not
        	// kept.
        	new ModuleMgr();
        }
    	catch (Exception e) {
			IllegalStateException error = new IllegalStateException("Erro ao iniciar ModuleMgr");
			error.initCause(e);
			throw error;
        	
        }
    }
    
    /**
     * Synchronized so concurrent lookups do not parse the same descriptor twice.
     */
    private synchronized void loadModulesByClassPath() throws Exception {

	    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Returns one URL per match across every jar or web module on the classpath.
		Enumeration<URL> urls = classLoader.getResources("META-INF/mgemodule-cfg.xml");
		while(urls.hasMoreElements()) {
			URL	url = urls.nextElement() ;
			if( modulesAlreadyLoaded.contains(url.toString()) ) {
				continue;
			}
			
			log("Lendo descritor de '" + url + "'");
			// Swaps the path suffix: ".../app.war/META-INF/mgemodule-cfg.xml" becomes
			// ".../app.war/WEB-INF/jboss-web.xml". If that file cannot be read, the exception
			// aborts the whole scan, this URL stays unmarked and is retried on the next scan.
			URL jbossWeb = new URL(url.toString().replace("META-INF/mgemodule-cfg.xml", "WEB-INF/jboss-web.xml"));
			SAXBuilder saxBuilder = new SAXBuilder();
			Document jboss = saxBuilder.build(jbossWeb.openStream());
			// "ModuleMgrApp" becomes "/ModuleMgrApp"; with no context-root element getChildText
			// gives null and the result is "/null".
			String context = "/" + jboss.getRootElement().getChildText("context-root");
			Document mgemoduleCFG = saxBuilder.build(url.openStream());

			List modulos = mgemoduleCFG.getRootElement().getChildren("modulo");
			Iterator iter = modulos.iterator();
			while(iter.hasNext()){
				Element moduleElement = (Element)iter.next();

				String nome = moduleElement.getAttributeValue("nome");
				// A name already registered skips the whole element, so neither index gets an
				// entry for the duplicate.
				if(	modules.containsKey(nome) ) continue;

				String descri = moduleElement.getAttributeValue("descricao");
				String jsp = moduleElement.getAttributeValue("jsp-detalhe");
				String icone =  moduleElement.getAttributeValue("icone");
				String inicio = moduleElement.getAttributeValue("pagina-inicial");
				String visible = moduleElement.getAttributeValue("visible");
				String listenerName = moduleElement.getAttributeValue("listener");

				MGEModule mgeModule = new MGEModule();
				mgeModule.setName( nome );
				mgeModule.setDescription( descri );
				mgeModule.setJspDetalhe( jsp );
				mgeModule.setIcone( icone );
				mgeModule.setPaginaInicial( inicio );
				mgeModule.setContextName( context );
				// Missing means visible; any other value than "true" in any case, such as "yes",
				// means hidden.
				mgeModule.setVisible( visible == null ? true : "true".equalsIgnoreCase(visible) );
				mgeModule.setModuleListenerClassName(listenerName);
				addHeadersElements( moduleElement, mgeModule );
				addUrlElements( moduleElement, mgeModule );
				headerAddOnElements( moduleElement, mgeModule );

				modules.put( nome, mgeModule );
				modulesContext.put( context, mgeModule );

			}

			// Marked only after all its modules were read, so a failure mid-file leaves the URL to
			// be scanned again.
			modulesAlreadyLoaded.add( url.toString() );
			log("Modulos carregados '" + context + "'");
		}
	}

    /**
     * Each child of head-elements with a "name" attribute becomes a new element named by that
     * value, carrying the child's other attributes. Only attributes are copied, not child content.
     * For example, a child with name="script" and src="a.js" becomes a script element with
     * src="a.js"; children without "name" are skipped.
     */
    private void addHeadersElements(Element moduleElement, MGEModule mgeModule) {
		Element headElement = moduleElement.getChild("head-elements");
		if( headElement == null ) return;

		List headers = headElement.getChildren();
		Iterator iterator = headers.iterator();
		while (iterator.hasNext()) {
			Element elemHead = (Element)iterator.next();
			Attribute nameAttribute = elemHead.getAttribute("name");
			if(nameAttribute==null) continue;

			// Removed first so "name" is not copied along with the remaining attributes.
			elemHead.removeAttribute(nameAttribute);
			br.com.meldaria.commons.xml.Element newElement = new br.com.meldaria.commons.xml.Element(nameAttribute.getValue());
			Iterator iter = elemHead.getAttributes().iterator();
			while (iter.hasNext()) {
				Attribute elemAttribute = (Attribute) iter.next();
				newElement.setAttribute(new Attribute(elemAttribute.getName(), elemAttribute.getValue()));
			}

			mgeModule.addElement(newElement);
		}

	}

	/**
	 * Children lacking "path" or "type" are skipped; type "http" in any case makes a plain URL,
	 * any other type an Ajax URL whose child elements are its commands.
	 */
	private void addUrlElements(Element moduleElement, MGEModule mgeModule) {
		Element urlConfig = moduleElement.getChild("url-config");
		if( urlConfig == null ) return;

		List urls = urlConfig.getChildren();
		Iterator iterator = urls.iterator();
		while (iterator.hasNext()) {
			Element elemUrl = (Element)iterator.next();

			Attribute path = elemUrl.getAttribute("path");
			Attribute type = elemUrl.getAttribute("type");
			Attribute auth = elemUrl.getAttribute("auth-required");
			if(path==null || type==null) continue;
			boolean isAuth = auth!=null && "true".equalsIgnoreCase( auth.getValue() );
			boolean isHttp = "http".equalsIgnoreCase( type.getValue() );
			if(!isHttp){
				List commands = elemUrl.getChildren();
				mgeModule.addAjaxUrl( path.getValue(), isAuth, commands );
			}
			else{
				mgeModule.addHttpUrl(path.getValue(), isAuth);
			}
		}
	}

	private void headerAddOnElements(Element moduleElement, MGEModule mgeModule) {
		Element headerElement = moduleElement.getChild("header-add-on");
		if( headerElement == null ) return;
		// Detached because a JDOM element may have only one parent; this removes it from the
		// descriptor tree.
		mgeModule.setHeaderAddOn( (Element) headerElement.detach() );
	}

    /**
     * Errors are only printed, so start never fails; later lookup misses rescan anyway.
     */
    public void start() {
        try {
        	loadModulesByClassPath();
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Clearing the loaded-URL set lets the next lookup miss reread every descriptor; the session
     * cache is left as it is.
     */
    public synchronized void stop() {
        modules.clear();
        modulesContext.clear();
        modulesAlreadyLoaded.clear();
    }

    /**
     * Precondition: a session is cached under this id.
     */
    public Object getFrontFacadeSession( String sessionId ) {
        return getMgeSession(sessionId).getMgeFrontFacade();
    }

    public MGESession getMgeSession( String sessionId ) {
    	return this.mgeSessionCache.get(sessionId);
    }

    /**
     * On a miss it rescans once and returns null if the name is still unknown or the scan failed.
     */
    public synchronized MGEModule getModule( String name ) {
        MGEModule module = (MGEModule) modules.get( name );
        
        try {
        	if (module != null) return module;
        	loadModulesByClassPath();
        	module = (MGEModule) modules.get( name );
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        return module;
    }

    /**
     * Same lookup and rescan as getModule, keyed by context root such as "/ModuleMgrApp".
     */
    public synchronized MGEModule getModuleByContext( String context ) {
        MGEModule module = (MGEModule) modulesContext.get( context );
        try {
        	if (module != null) return module;
        	loadModulesByClassPath();
        	module = (MGEModule) modulesContext.get( context );
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        return module;
    }

    public synchronized Map getModules() {
         return sortByDescription();
    }

    /**
     * A null facade is rejected before locking; the first registration for an id wins and later
     * calls leave it unchanged.
     */
    public void addMgeSession( HttpSession session, MGEFrontFacade facade ) throws Exception {
        if (facade == null) throw new Exception("MGEFrontFacade inválido.");
        synchronized (this.mgeSessionCache) {
        	if(!this.mgeSessionCache.containsKey(session.getId())) {
        		MGESession m = new MGESession(session);
        		m.setMgeFrontFacade(facade);
        		this.mgeSessionCache.put( session.getId(), m );
        	}
		}
    }

    /**
     * Called by MGESession.addSessaoFilha to map a child session id to its parent's MGESession; an
     * existing entry is kept.
     */
    public void addMgeSessionOnCache(String sessionID, MGESession mgeSession ) {
        synchronized (this.mgeSessionCache) {
            if(!this.mgeSessionCache.containsKey(sessionID)) {
            	this.mgeSessionCache.put( sessionID, mgeSession );
            }
        }
    }

    /**
     * Precondition: mgeSessionId names a cached parent session.
     */
    public void removeSessionFilha( String mgeSessionId, String filhaId ) {
        MGESession mgeSession = this.mgeSessionCache.get( mgeSessionId );
        mgeSession.removeFilha(filhaId);
    }
    
    /**
     * Unknown sessions are only reported. Otherwise the parent id and every child id in the child
     * map are removed from the cache under one lock. The children are then invalidated and the
     * facade removed outside that lock.
     */
    public void removeSessionPai( HttpSession session ) {
        MGESession mgeSession = this.mgeSessionCache.get( session.getId() );
        if (mgeSession == null) {
        	System.out.println("Não existia MGESession no ModuleMgr quando a sessão foi finalizada.");
        	return;
        }
        synchronized (this.mgeSessionCache) {
        	this.mgeSessionCache.remove(session.getId());
            for( String sessaoFilhaID : mgeSession.getSessoesFilhas().keySet()){
            	this.mgeSessionCache.remove(sessaoFilhaID);
            }
        }
        mgeSession.finalizaFilhas();
        mgeSession.removeMGEFrontFacade();

    }
    
    private void log(String msg){
    	System.out.println("[ModuleMgr] " + msg);
    }
    
    /**
     * Orders the modules through MapUtils.sortByValue with the comparator below; a new collator is
     * built on each call.
     */
    private Map sortByDescription(){
		SimpleCollator simpleCollator = new SimpleCollator();
        return MapUtils.sortByValue(modules, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				
				if(o1 instanceof MGEModule && o2 instanceof MGEModule){
					String s1 = ((MGEModule)o1).getDescription();
					String s2 = ((MGEModule)o2).getDescription();
					
					// Compares descriptions upper-cased, with null treated as ""; for example
					// "beta" and "Alpha" compare as "BETA" and "ALPHA", so Alpha comes first.
					return simpleCollator.compare(s1 == null ? "" : s1.toUpperCase(), s2 == null ? "" : s2.toUpperCase());
				}
				
				// Any pair that is not two MGEModules reports the first as greater.
				return 1000;
			}
		});
    }

}
