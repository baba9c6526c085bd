/*
 * Turns each element read into a service slot of the configuration into a ClientService. With lax
 * any-element binding, an element whose class is known to the JAXB context arrives as an instance
 * and passes through as is. Any other element arrives as a DOM element and becomes a placeholder
 * that only warns on start. Writing configuration back is not supported.
 */
package org.cytato.common.ghn.client;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Adapter used to bind service implementations to configuration.
 * 
 */
public class ClientServiceAdapter extends XmlAdapter<Object, ClientService> {

	static class UnavailableService implements ClientService {

		private static Logger log = LoggerFactory.getLogger(UnavailableService.class);

		private final String name;

		public UnavailableService(String name) {
			this.name = name;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String name() {
			return name;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void start() {
			log.warn("service " + name() + " is not installed");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void stop() {}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object marshal(ClientService service) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClientService unmarshal(Object service) throws Exception {

		if (service instanceof ClientService) 
			return (ClientService) service;
		
		// The element's local name, without prefix, names the placeholder, so the warning on start
		// names the missing service.
		return new UnavailableService(((Element) service).getLocalName());

	}

}
