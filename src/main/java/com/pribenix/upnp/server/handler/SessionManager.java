/*
 * Tracks sessions with their responses in a HashMap keyed by session, so that they can be pruned
 * or force-closed later. Every method locks the map, and addSession re-enters that lock through
 * clearClosedSessions, which Java monitors allow. Pruning before each insert stops the map from
 * growing with finished connections. closeAllSessions closes every f() that is still open and then
 * empties the map.
 */
package com.pribenix.upnp.server.handler;

import com.pribenix.upnp.log.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SessionManager {
	
	private final String logTag = LogUtil.getTag(this.getClass());
	
	class SessionEntry {
		private a.a.a.a_2.f session = null;
		private a.a.a.a_2.h response = null;
		
		public SessionEntry(a.a.a.a_2.f session, a.a.a.a_2.h response) {
			this.session = session;
			this.response = response;
		}
		
		public String getResponseMessage() {
			return (response != null) ? response.a() : null;
		}
		
		public boolean isSessionClosed() {
			// A null session counts as closed, so such an entry is removed at the next prune.
			return (session != null) ? session.f().isClosed() : true;
		}
	}
	
	private final HashMap<a.a.a.a_2.f, SessionEntry> sessions = new HashMap<a.a.a.a_2.f, SessionEntry>();
	
	public void closeAllSessions() {
		synchronized (sessions) {
			if (LogUtil.isEnabled()) {
				LogUtil.error(logTag, "## forceCloseAllSessions", "Close All Sessions (" + sessions.size() + ")");
			}
			for (a.a.a.a_2.f socket : sessions.keySet()) {
				if (!socket.f().isClosed()) {
					try {
						// An IOException on one close is printed and the loop continues; clear()
						// then drops every entry, closed or not.
						socket.f().close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
			sessions.clear();
		}
	}
	
	/**
	 * socket is stored both as the key and as the entry's session, and session as its response; an
	 * entry already present under an equal key is replaced.
	 */
	public void addSession(a.a.a.a_2.f socket, a.a.a.a_2.h session) {
		synchronized (sessions) {
			clearClosedSessions();
			
			sessions.put(socket, new SessionEntry(socket, session));
		}
	}
	
	public void clearClosedSessions() {
		synchronized (sessions) {
			if (LogUtil.isEnabled()) {
				LogUtil.info(logTag, "## clearClosedSessions", ">>>>> Start Session Count : " + sessions.size());
			}
			Iterator<Map.Entry<a.a.a.a_2.f, SessionEntry>> iterator = sessions.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<a.a.a.a_2.f, SessionEntry> entry = iterator.next();
				a.a.a.a_2.f socket = entry.getKey();
				SessionEntry session = entry.getValue();
				String responseMessage = session.getResponseMessage();
				if (session.isSessionClosed()) {
					if (LogUtil.isEnabled()) {
						LogUtil.error(logTag, "## clearClosedSessions", "Remove closed socket for - " + responseMessage + "\n" + socket.f().toString());
					}
					// Removing through the iterator keeps the HashMap from throwing
					// ConcurrentModificationException mid-loop.
					iterator.remove();
				}
			}
			if (LogUtil.isEnabled()) {
				LogUtil.info(logTag, "## clearClosedSessions", "<<<<< End Session Count : " + sessions.size());
				if (sessions.size() > 0) {
					Iterator<SessionEntry> sessionIterator = sessions.values().iterator();
					while (sessionIterator.hasNext()) {
						SessionEntry session = sessionIterator.next();
						LogUtil.verbose(logTag, "## clearClosedSessions", "<<<<< " + session.getResponseMessage());
					}
				}
			}
		}
	}
}
