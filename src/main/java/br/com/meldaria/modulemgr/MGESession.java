/*
 * Links a parent HTTP session and its front facade to any number of child HTTP sessions.
 * addSessaoFilha tags each child with the parent's id and registers the child id in ModuleMgr's
 * cache. That lets getSessaoPai find the parent from any child. Children are tracked twice: a list
 * that finalizaFilhas walks to invalidate them, and an id-keyed map used for lookup and removal.
 * ModuleMgr.removeSessionPai drives teardown by clearing cache entries, then ending the children
 * and the facade.
 */
package br.com.meldaria.modulemgr;

import br.com.meldaria.modelcore.facades.MGEFrontFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class MGESession implements Serializable{
	/**
	 * Attribute name under which each child session stores its parent's session id.
	 */
	public static final String ID_SESSAO_PAI = "br.com.meldaria.modulemgr.MGESession.id";
	private static final long serialVersionUID = 1L;
	private HttpSession mgeSession;
	private MGEFrontFacade mgeFrontFacade;
	private Map<String,HttpSession> sessoesFilhas;
	/**
	 * removeFilha edits only the map, so a child removed that way stays in this list until
	 * finalizaFilhas runs.
	 */
	private Collection<HttpSession> collectionSessoesFilhas = Collections.synchronizedList(new ArrayList<HttpSession>());
	private String mgeSessionId;

	public MGESession(HttpSession httpSession){
		sessoesFilhas = Collections.synchronizedMap(new HashMap<String, HttpSession>());
		this.mgeSession = httpSession;
		// Captured once here; setMgeSession does not refresh it.
		this.mgeSessionId = httpSession.getId();
	}
	public  void removeMGEFrontFacade() {
			// Any exception from remove is swallowed, including when no facade was set, so that
			// removeSessionPai finishes its teardown.
			try {
				this.mgeFrontFacade.remove();
			}
			catch (Exception e) {
			}
	}

	public void setMgeFrontFacade(MGEFrontFacade frontFacade) {
		this.mgeFrontFacade = frontFacade;
	}

	public MGEFrontFacade getMgeFrontFacade(){
		return this.mgeFrontFacade;
	}

	public void setMgeSession(HttpSession mgeSession) {
		this.mgeSession = mgeSession;
	}

	public HttpSession getMgeSession(){
		return mgeSession;
	} 

	public void setMgeSessionId(String mgeSessionId) {
		this.mgeSessionId = mgeSessionId;
	}

	public String getMgeSessionId(){
		return this.mgeSessionId;
	}

	public Map<String,HttpSession> getSessoesFilhas(){
		return sessoesFilhas;
	}

	public void addSessaoFilha(HttpSession httpSession) {
		this.collectionSessoesFilhas.add(httpSession);
		// The parent id is written onto the child so getSessaoPai can go from child to parent.
		httpSession.setAttribute(ID_SESSAO_PAI, this.mgeSessionId);
		this.sessoesFilhas.put(httpSession.getId(), httpSession);
		// Maps the child id to this MGESession; the cache keeps an existing entry for that id.
		ModuleMgr.getSingleton().addMgeSessionOnCache(httpSession.getId(), this);
	}

	public void finalizaFilhas(){
		// Iterating a synchronized list needs a manual lock on it; an invalidate failure is
		// printed and the loop carries on with the next child.
		synchronized (this.collectionSessoesFilhas) {
			Iterator<HttpSession> ite = this.collectionSessoesFilhas.iterator();
			while(ite.hasNext()){
				HttpSession filha = ite.next();
				try {
					filha.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.removeFilha(filha.getId());
			}
			this.collectionSessoesFilhas.clear();
		}
	}

	public void removeFilha(String sessionIdFilha) {
		synchronized (this.sessoesFilhas) {
			this.sessoesFilhas.remove(sessionIdFilha);
		}
	} 
	
	/**
	 * Precondition: the child was registered via addSessaoFilha and its parent is still in
	 * ModuleMgr's cache, otherwise the lookup yields null.
	 */
	public static HttpSession getSessaoPai(HttpSession sessaoFilha){
		String sessaoPaiId = (String)sessaoFilha.getAttribute(MGESession.ID_SESSAO_PAI);
		MGESession sessaoPai = ModuleMgr.getSingleton().getMgeSession(sessaoPaiId);
		return sessaoPai.mgeSession;
	}
}
