package org.cytato.common.ghn.client;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Client container configuration.
 * 
 */
@XmlRootElement(name="services")
public class ContainerConfiguration {
	
	/**
	 * Lax: elements whose root class is known to the JAXB context become service objects, and the
	 * rest stay DOM elements for the adapter.
	 */
	@XmlAnyElement(lax = true)
	List<ClientService> services;

	ContainerConfiguration() {}
	
	/**
	 * Constructs a configuration with given services.
	 * 
	 * @param services the services
	 */
	public ContainerConfiguration(ClientService ... services) {
		
		// Fixed-size list backed by the given array.
		this.services = Arrays.asList(services);
		
	}
	
	/**
	 * Returns the services.
	 * 
	 * @return the services
	 */
	public List<ClientService> services() {
		
		return services;
		
	}
	
	

}
