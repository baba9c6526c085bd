/*
 * Reads the container configuration from a stream with JAXB. Each call builds a new context from
 * every ClientService subtype found under classpath roots that hold the service marker file, plus
 * ContainerConfiguration. Configured elements for those services therefore become instances, and
 * the rest stay DOM elements. Scan and parse failures both surface as RuntimeException.
 */
package org.cytato.common.ghn.client;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ConfigurationBuilder;
import org.scannotation.ClasspathUrlFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds client container configuration.
 * 
 */
class ConfigurationBinder {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationBinder.class);

	ContainerConfiguration bind(InputStream stream) throws RuntimeException {

		// Scanning runs before the stream is touched, so a classpath with no marker file fails
		// without reading any configuration.
		Class<?>[] classes = scanForServices();

		try {

			JAXBContext ctx = JAXBContext.newInstance(classes);
			return (ContainerConfiguration) ctx.createUnmarshaller().unmarshal(stream);

		} catch (JAXBException e) {
			throw new RuntimeException("invalid configuration", e);
		}

	}

	Class<?>[] scanForServices() throws RuntimeException {

		Set<Class<?>> bindings = new HashSet<Class<?>>();

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL[] archives = ClasspathUrlFinder.findResourceBases(Constants.service_marker_file, loader);
		
		if (archives.length == 0)
			throw new RuntimeException("no client service is available on the classpath");
		
		ConfigurationBuilder b = new ConfigurationBuilder().addUrls(archives).addScanners(new SubTypesScanner());
		Reflections r = new Reflections(b);

		bindings.addAll(r.getSubTypesOf(ClientService.class));

		if (bindings.size() > 0)
			log.debug("found the following client services: {}", bindings);
		else 
			log.debug("found no client service");

		// The root type is added whatever the scan found, so the context can still be built when
		// no service subtype exists.
		bindings.add(ContainerConfiguration.class);

		return bindings.toArray(new Class<?>[] {});

	}
}
